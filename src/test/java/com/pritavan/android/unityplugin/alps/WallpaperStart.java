package com.pritavan.android.unityplugin.alps;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Binder;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperConnection;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.IWallpaperService;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: Android, played by Robolectric, runs the wallpaper. It does only the system's part
 * and prints what reached the Unity player's stand-in. Run it with mvn -q test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
public class WallpaperStart {

	@Test
	public void start() throws Exception
	{
		ServiceController<AlpsWallpaperService> controller = Robolectric.buildService(AlpsWallpaperService.class).create();
		IWallpaperEngine engine = attach(controller.get(), false);

		long down = SystemClock.uptimeMillis();
		touch(engine, down, down, MotionEvent.ACTION_DOWN, 300, 400);
		touch(engine, down, down + 100, MotionEvent.ACTION_MOVE, 260, 400);
		touch(engine, down, down + 200, MotionEvent.ACTION_MOVE, 220, 400);
		touch(engine, down, down + 800, MotionEvent.ACTION_UP, 220, 400);
		ReflectionHelpers.<WallpaperService.Engine>getField(engine, "mEngine").onOffsetsChanged(0.75f, 0, 0.25f, 0, -240, 0);
		controller.destroy();
		shadowOf(getMainLooper()).idle();

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			System.out.println(item.msg);
		System.out.println("scrollPosition " + AlpsUnityInterface.scrollPosition);
	}

	/**
	 * Binds the service and attaches an engine as the system does; the framework then creates
	 * the engine, its surface and its visibility. Returns the system's handle on the engine.
	 */
	static IWallpaperEngine attach(WallpaperService service, boolean preview) throws Exception
	{
		IWallpaperService wallpaper = IWallpaperService.Stub.asInterface(service.onBind(new Intent(WallpaperService.SERVICE_INTERFACE)));
		IWallpaperEngine[] attached = new IWallpaperEngine[1];
		IWallpaperConnection connection = (IWallpaperConnection) Proxy.newProxyInstance(IWallpaperConnection.class.getClassLoader(),
				new Class<?>[] {IWallpaperConnection.class}, (proxy, method, args) -> {
					if (method.getName().equals("attachEngine"))
						attached[0] = (IWallpaperEngine) args[0];
					return method.getName().equals("asBinder") ? new Binder() : null;
				});
		wallpaper.attach(connection, new Binder(), WindowManager.LayoutParams.TYPE_WALLPAPER, preview, 480, 800, new Rect(),
				Display.DEFAULT_DISPLAY, WallpaperManager.FLAG_SYSTEM, null);
		shadowOf(getMainLooper()).idle();
		return attached[0];
	}

	/** Sends one touch at x, y to the engine as the system does. */
	static void touch(IWallpaperEngine engine, long downTime, long eventTime, int action, float x, float y) throws Exception
	{
		engine.dispatchPointer(MotionEvent.obtain(downTime, eventTime, action, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}
}
