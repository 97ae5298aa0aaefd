package com.pritavan.android.unityplugin.alps;

/**
 * The bridge between the wallpaper and the Unity scene. The scene's scripts read and set these
 * fields by name, and reach the running service, e.g. its restartScrollAnimation(), through
 * wallpaperService.
 */
public class AlpsUnityInterface {

	/** 0: free-form drag, fling and wrap auto-scroll; 1: follows the home-screen offsets. */
	public static int scrollMode = 0;
	/** In scrollMode 0, keeps scrolling on its own once the finger lifts. */
	public static boolean wrapFlag = false;
	/** With wrapFlag, the auto-scroll follows the direction of the last fling. */
	public static boolean wrapY = false;
	/** The scroll position that the scene shows, sent on with onScrollChanged. */
	public static float scrollPosition = 0;
	public static float freeformSpeedX = 1;
	public static float autoScrollSpeed = 1;
	public static float homescreenSpeedX = 0;
	public static float homescreenSpeedY = 1;

	public static AlpsWallpaperService wallpaperService = null;

	public static void setWallpaperService(AlpsWallpaperService service)
	{
		wallpaperService = service;
	}
}
