/*
 * Drives AlpsWallpaperService through Robolectric the way the system would. setUp puts back the
 * scroll settings and the static sharedPlayer, pauses the Choreographer at 16 ms frames, creates
 * the service and attaches one non-preview engine through WallpaperStart. Each test then acts on
 * that engine through touches, offsets, visibility or lifecycle calls. It checks two results: the
 * scrollPosition static, and the calls that UnityPlayer logged under its tag, which player() reads
 * back in order. frames() moves the main looper one frame at a time, so an animation advances only
 * when a test asks.
 */
package com.pritavan.android.unityplugin.alps;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.service.wallpaper.IWallpaperEngine;
import android.service.wallpaper.WallpaperService;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** What the service does, driven as Android drives it; the Unity player is the stand-in's log. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pritavan.android.unityplugin.alps")
public class AlpsWallpaperServiceTest {

	/**
	 * Whole log line of a scroll notification; tests match it exactly with equals or contains, so
	 * the sent message carries nothing after the method name.
	 */
	private static final String SCROLLED = "UnitySendMessage ALPS onScrollChanged ";
	/** One frame of wrap auto-scroll at speed 1: 16 ms * 0.02 * 2. */
	private static final float WRAP_STEP = 0.00064f;

	private ServiceController<AlpsWallpaperService> controller;
	private AlpsWallpaperService service;
	/**
	 * The system's binder handle on the engine; touches go through it so they take the same
	 * dispatch path as real input.
	 */
	private IWallpaperEngine system;
	/**
	 * The framework Engine behind that handle, read from its mEngine field, so tests can call its
	 * callbacks such as onOffsetsChanged directly.
	 */
	private WallpaperService.Engine engine;
	/**
	 * Scroll units per pixel of drag, one dp in pixels divided by 200000; the drag assertions
	 * multiply it by distance and speeds.
	 */
	private float pixelScale;
	/**
	 * Shared by every event of one gesture, so the events after a down belong to the same gesture.
	 */
	private long downTime;

	@Before
	public void setUp() throws Exception
	{
		// The interface fields are static and outlive a single test, so the scroll settings are
		// set back before the service starts.
		AlpsUnityInterface.scrollMode = 0;
		AlpsUnityInterface.wrapFlag = false;
		AlpsUnityInterface.wrapY = false;
		AlpsUnityInterface.scrollPosition = 0;
		AlpsUnityInterface.freeformSpeedX = 1;
		AlpsUnityInterface.autoScrollSpeed = 1;
		// Without this the new service would find the player from an earlier test, and the test
		// that counts init lines would see none.
		ReflectionHelpers.setStaticField(AlpsWallpaperService.class, "sharedPlayer", null);
		// While paused, frame callbacks run only as the looper clock advances by the 16 ms delay,
		// so frames(n) gives exactly n animation frames.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		controller = Robolectric.buildService(AlpsWallpaperService.class).create();
		service = controller.get();
		// attach idles the main looper, so by here the engine has its surface and visibility and
		// the log holds the whole attach sequence.
		system = WallpaperStart.attach(service, false);
		engine = ReflectionHelpers.getField(system, "mEngine");
		pixelScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, service.getResources().getDisplayMetrics()) / 200000f;
	}

	private static List<String> player()
	{
		// ShadowLog.clear() empties this list, so a test can look only at what follows the clear.
		return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private static void frames(int count)
	{
		// Each idleFor moves the clock by the same 16 ms as the frame delay set in setUp, so one
		// pass runs one frame.
		for (int i = 0; i < count; i++)
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	private void touch(IWallpaperEngine target, int action, long time, float x, float y) throws Exception
	{
		// Only a down picks a new downTime; later events reuse it and are stamped time ms after
		// it, e.g. a move with time 100 lands at downTime + 100.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = SystemClock.uptimeMillis() + time;
		WallpaperStart.touch(target, downTime, downTime + time, action, x, y);
	}

	/** A quick swipe from x to toX, lifted at once, so that it ends in a fling. */
	private void fling(float x, float toX, float toY) throws Exception
	{
		// Moves 10 ms apart and a lift 10 ms later give the velocity tracker a fast swipe, e.g.
		// 200 px in 20 ms for fling(300, 100, 400).
		touch(system, MotionEvent.ACTION_DOWN, 0, x, 400);
		touch(system, MotionEvent.ACTION_MOVE, 10, (x + toX) / 2, (400 + toY) / 2);
		touch(system, MotionEvent.ACTION_MOVE, 20, toX, toY);
		touch(system, MotionEvent.ACTION_UP, 30, toX, toY);
	}

	@Test
	public void oneSharedPlayerIsInitialisedOnceAndShowsTheEngineSurface()
	{
		// Attaching must initialise the player exactly once, with the arguments 1 and false.
		assertEquals(1, player().stream().filter(msg -> msg.startsWith("init")).count());
		assertTrue(player().contains("init 1 false"));
		String surface = "displayChanged 0 " + engine.getSurfaceHolder().getSurface();
		int width = engine.getSurfaceHolder().getSurfaceFrame().width(), height = engine.getSurfaceHolder().getSurfaceFrame().height();
		// The whole sequence after init is compared, so any change in the order of surface, size,
		// resume, focus or pause calls fails here.
		List<String> attach = player().subList(player().indexOf("init 1 false") + 1, player().size());
		assertEquals(List.of(surface, "UnitySendMessage ALPS onSizeChanged " + width + ":" + height, surface, "resume",
				surface, "windowFocusChanged true", "resume", "windowFocusChanged false", "pause"), attach);

		// A second service reuses the static player, so no second init, yet it takes over the
		// interface's wallpaperService reference.
		AlpsWallpaperService second = Robolectric.buildService(AlpsWallpaperService.class).create().get();
		assertEquals(1, player().stream().filter(msg -> msg.startsWith("init")).count());
		assertSame(second, AlpsUnityInterface.wallpaperService);
	}

	@Test
	public void onlyTheEngineThatThePlayerDrawsToResizesOrDetachesIt() throws Exception
	{
		// Once a preview attaches, the player draws to the preview's surface, so the first
		// engine's surface changes below must log nothing.
		WallpaperService.Engine preview = ReflectionHelpers.getField(WallpaperStart.attach(service, true), "mEngine");
		ShadowLog.clear();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 100, 200);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		assertEquals(List.of(), player());

		preview.onSurfaceChanged(preview.getSurfaceHolder(), 0, 100, 200);
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		// The preview's size goes out as width:height, then its surface is shown and resumed;
		// destroying its surface hands the player a null surface.
		assertEquals(List.of("UnitySendMessage ALPS onSizeChanged 100:200", "displayChanged 0 " + preview.getSurfaceHolder().getSurface(),
				"resume", "displayChanged 0 null"), player());
	}

	@Test
	public void hidingAPreviewNeverPausesThePlayer() throws Exception
	{
		ShadowLog.clear();
		WallpaperService.Engine preview = ReflectionHelpers.getField(WallpaperStart.attach(service, true), "mEngine");
		assertTrue(preview.isPreview());
		// Attaching a preview gains focus but logs no pause, unlike the attach in setUp, which
		// ends in pause.
		assertTrue(player().contains("windowFocusChanged true"));
		assertFalse(player().contains("pause"));

		ShadowLog.clear();
		engine.onVisibilityChanged(true);
		engine.onVisibilityChanged(false);
		// The non-preview engine still pauses the player when it is hidden.
		assertEquals("pause", player().get(player().size() - 1));
	}

	@Test
	public void memoryConfigurationAndDestroyReachThePlayer()
	{
		ShadowLog.clear();
		Configuration config = new Configuration(service.getResources().getConfiguration());
		service.onConfigurationChanged(config);
		service.onLowMemory();
		service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		service.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		// The configuration change is followed by a resume, and only two of the three memory calls
		// reach the player.
		assertEquals(List.of("configurationChanged " + config, "resume", "lowMemory", "lowMemory"), player());

		ShadowLog.clear();
		controller.destroy();
		// Destroy pauses, detaches the surface and clears the interface's reference to the
		// service.
		assertEquals(List.of("pause", "displayChanged 0 null"), player());
		assertNull(AlpsUnityInterface.wallpaperService);
	}

	@Test
	public void homeScreenOffsetsSetTheScrollOnlyInScrollMode1()
	{
		AlpsUnityInterface.homescreenSpeedX = 2;
		AlpsUnityInterface.homescreenSpeedY = 4;
		// In scroll mode 0 the offsets are ignored: the position stays 0 and nothing is sent.
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		assertEquals(0, AlpsUnityInterface.scrollPosition, 0);
		assertFalse(player().contains(SCROLLED));

		AlpsUnityInterface.scrollMode = 1;
		engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -360, 0);
		// In mode 1 an x offset of 0.75 gives 3 and an offset of 0 gives 0, each sending one
		// scroll message, two in all.
		assertEquals(3, AlpsUnityInterface.scrollPosition, 1e-6);
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		assertEquals(0, AlpsUnityInterface.scrollPosition, 1e-6);
		assertEquals(2, player().stream().filter(SCROLLED::equals).count());
	}

	@Test
	public void dragsMoveTheScrollCappedPerStepOnlyInScrollMode0() throws Exception
	{
		AlpsUnityInterface.freeformSpeedX = 2;
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		touch(system, MotionEvent.ACTION_MOVE, 100, 260, 400);
		// A 40 px drag left raises the position by 40 * pixelScale times freeformSpeedX 2 and a
		// further factor of 2.
		assertEquals(pixelScale * 40 * 2 * 2, AlpsUnityInterface.scrollPosition, 1e-7);
		assertTrue(player().contains(SCROLLED));
		// A 740 px jump right is capped: the position falls by only 0.0015 * 2 * 2, a per-step
		// limit scaled by the same speed and factor.
		touch(system, MotionEvent.ACTION_MOVE, 200, 1000, 400);
		assertEquals(pixelScale * 40 * 2 * 2 - 0.0015f * 2 * 2, AlpsUnityInterface.scrollPosition, 1e-7);

		AlpsUnityInterface.scrollMode = 1;
		float before = AlpsUnityInterface.scrollPosition;
		touch(system, MotionEvent.ACTION_MOVE, 300, 100, 400);
		// In mode 1 drags leave the position untouched.
		assertEquals(before, AlpsUnityInterface.scrollPosition, 0);
	}

	@Test
	public void aFlingKeepsScrollingItsWayUntilTheScrollerFinishes() throws Exception
	{
		fling(300, 100, 400);
		float lifted = AlpsUnityInterface.scrollPosition;
		// After the lift the scroller keeps moving the position frame by frame; a leftward swipe
		// raises it.
		frames(1);
		assertTrue(AlpsUnityInterface.scrollPosition > lifted);
		// 500 frames, 8 s of clock, let the fling finish; the ten frames after it must change
		// nothing and send nothing.
		frames(500);
		float finished = AlpsUnityInterface.scrollPosition;
		ShadowLog.clear();
		frames(10);
		assertEquals(finished, AlpsUnityInterface.scrollPosition, 0);
		assertFalse(player().contains(SCROLLED));

		// A rightward fling lowers the position.
		fling(100, 300, 400);
		lifted = AlpsUnityInterface.scrollPosition;
		frames(500);
		assertTrue(AlpsUnityInterface.scrollPosition < lifted);
	}

	@Test
	public void wrapScrollRunsOnceLiftedUntilTheNextTouch() throws Exception
	{
		// Without wrapFlag, a tap leaves nothing scrolling.
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		touch(system, MotionEvent.ACTION_UP, 50, 300, 400);
		frames(2);
		assertEquals(0, AlpsUnityInterface.scrollPosition, 0);

		AlpsUnityInterface.wrapFlag = true;
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		touch(system, MotionEvent.ACTION_UP, 50, 300, 400);
		// Three frames after the lift add two WRAP_STEPs, so the first frame adds none.
		frames(3);
		assertEquals(2 * WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-7);

		// A new touch stops the auto-scroll, so three more frames leave it at two steps.
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		frames(3);
		assertEquals(2 * WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-7);
	}

	@Test
	public void withWrapYTheWrapScrollFollowsTheLastFling() throws Exception
	{
		AlpsUnityInterface.wrapFlag = true;
		AlpsUnityInterface.wrapY = true;
		// With wrapY, a rightward fling makes the settled auto-scroll run downward by one
		// WRAP_STEP a frame.
		fling(100, 300, 400);
		frames(500);
		float settled = AlpsUnityInterface.scrollPosition;
		frames(1);
		assertEquals(settled - WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-6);

		// An upward fling has no velocity across, so the direction stays.
		fling(300, 300, 100);
		frames(500);
		settled = AlpsUnityInterface.scrollPosition;
		frames(1);
		assertEquals(settled - WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-6);

		AlpsUnityInterface.wrapY = false;
		// With wrapY off, the same rightward fling is followed by the default upward step.
		fling(100, 300, 400);
		frames(500);
		settled = AlpsUnityInterface.scrollPosition;
		frames(1);
		assertEquals(settled + WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-6);
	}

	@Test
	public void turningVisibleAndRestartingStartTheWrapScroll()
	{
		// With wrapFlag off, neither a restart nor turning visible starts any scrolling.
		service.restartScrollAnimation();
		engine.onVisibilityChanged(true);
		frames(3);
		assertEquals(0, AlpsUnityInterface.scrollPosition, 0);

		AlpsUnityInterface.wrapFlag = true;
		engine.onVisibilityChanged(true);
		frames(3);
		// Turning visible starts the wrap scroll: two steps in three frames.
		assertEquals(2 * WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-7);

		AlpsUnityInterface.scrollPosition = 0;
		// The restart that scene scripts reach through the interface starts the scroll anew, again
		// two steps in three frames.
		AlpsUnityInterface.wallpaperService.restartScrollAnimation();
		frames(3);
		assertEquals(2 * WRAP_STEP, AlpsUnityInterface.scrollPosition, 1e-7);
	}

	@Test
	public void touchesReachThePlayerOnlyFromTheEngineItDrawsTo() throws Exception
	{
		// The window manager routes touches only to a wallpaper window that takes them.
		assertEquals(0, ReflectionHelpers.<WindowManager.LayoutParams>getField(engine, "mLayout").flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		ShadowLog.clear();
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		touch(system, MotionEvent.ACTION_MOVE, 100, 260, 410);
		// The move sends a scroll message before the player gets the move itself; the down sends
		// none.
		assertEquals(List.of("onTouchEvent ACTION_DOWN 300.0,400.0", SCROLLED, "onTouchEvent ACTION_MOVE 260.0,410.0"), player());

		IWallpaperEngine preview = WallpaperStart.attach(service, true);
		ShadowLog.clear();
		// Once a preview attaches, touches on the first engine are dropped and only the preview's
		// reach the player.
		touch(system, MotionEvent.ACTION_DOWN, 0, 300, 400);
		assertEquals(List.of(), player());
		touch(preview, MotionEvent.ACTION_DOWN, 0, 50, 60);
		assertEquals(List.of("onTouchEvent ACTION_DOWN 50.0,60.0"), player());
	}
}
