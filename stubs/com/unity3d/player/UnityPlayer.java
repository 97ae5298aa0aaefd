package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * A plain stand-in for Unity's player, which the Unity app ships in its own classes.jar; the
 * engine is not rebuilt here. It holds no settings, and each call only logs itself with its
 * arguments under the tag "UnityPlayer", so that a run shows what reached the engine. It is
 * compiled beside the plug-in and left out of the packaged jar.
 */
public class UnityPlayer {

	private static final String TAG = "UnityPlayer";

	public UnityPlayer(Context context)
	{
		Log.i(TAG, "new UnityPlayer " + context);
	}

	public Bundle getSettings()
	{
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor)
	{
		Log.i(TAG, "init " + glesMode + " " + trueColor);
	}

	public void configurationChanged(Configuration newConfig)
	{
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void resume()
	{
		Log.i(TAG, "resume");
	}

	public void pause()
	{
		Log.i(TAG, "pause");
	}

	public void lowMemory()
	{
		Log.i(TAG, "lowMemory");
	}

	public void displayChanged(int index, Surface surface)
	{
		Log.i(TAG, "displayChanged " + index + " " + surface);
	}

	public void windowFocusChanged(boolean hasFocus)
	{
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	public void onTouchEvent(MotionEvent event)
	{
		Log.i(TAG, "onTouchEvent " + MotionEvent.actionToString(event.getActionMasked()) + " " + event.getX() + "," + event.getY());
	}

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i(TAG, "UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
