/*
 * Runs one Unity player as an Android live wallpaper and turns touch gestures or launcher page
 * offsets into AlpsUnityInterface.scrollPosition, telling the Unity object "ALPS" through
 * onScrollChanged after each change. onCreate builds the gesture listener, the Scroller and a
 * player kept in a static field, and every AlpsEngine draws through that one player. In scroll
 * mode 0, drags move the position directly, and flings drive a Scroller that a Choreographer frame
 * callback drains each frame. With wrapFlag set, the same callback also keeps a constant auto
 * scroll running. In mode 1, launcher offsets set the position instead. The timing fields are
 * shared by the callback, the listener and the engine, so each restart resets them before posting
 * the callback.
 */
package com.pritavan.android.unityplugin.alps;

import android.content.res.Configuration;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.widget.Scroller;

import com.unity3d.player.UnityPlayer;

public class AlpsWallpaperService extends WallpaperService  {

	private UnityPlayer unityPlayer;
	private Surface activeSurface;
	private GestureDetector gestureDetector;
	private SimpleOnGestureListener gestureListener;
    private Scroller scroller;
	private float lastScrollX;
	
	private float scrollStep = 0.02f;
	private long animStartTime, lastFrameTime, animDuration;
	
	private float pixelScale;

    Handler handler;
	
	/**
	 * Static, so a player built once per process is reused when the service is created again;
	 * onCreate only builds one while this is null.
	 */
	private static UnityPlayer sharedPlayer = null;
	
	/**
	 * doFrame reposts itself only while a fling runs or auto scroll is on, so removing the
	 * callback ends the loop.
	 */
	private Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        
        @Override
        public void doFrame(long frameTimeNanos)
        {
        	if(!scroller.isFinished() || (AlpsUnityInterface.scrollMode == 0 && AlpsUnityInterface.wrapFlag))
        	{
        		//scrolling
                if(AlpsUnityInterface.scrollMode == 0 && AlpsUnityInterface.wrapFlag){
                	
                	long millis = System.currentTimeMillis();
                	// A lastFrameTime of 0 marks the first frame after a restart, which only
                	// records the time because there is no earlier frame to measure from.
                	if(lastFrameTime != 0)
                	{
                		// t rises from 0 to 1 over the fling's duration; for example, 300 ms into
                		// a 1200 ms fling gives t = 0.25, which applies 75% of the fling step and
                		// 25% of the constant step.
                		float t = Math.min(1f, (millis - animStartTime) / (float)animDuration);
                    	float manualScroll = 0, fromSpeed = 0;
                    	// The scroller is read only while its fling is still in progress;
                    	// otherwise fromSpeed stays 0 and only the constant scroll applies.
                    	if(!scroller.isFinished() && scroller.timePassed() >= 0 && scroller.timePassed() < scroller.getDuration())
        				{
        					scroller.computeScrollOffset();
        					fromSpeed = (scroller.getCurrX() - lastScrollX) * pixelScale * AlpsUnityInterface.freeformSpeedX * 2;
                			lastScrollX = scroller.getCurrX();
        				}
                		// Elapsed seconds times the step: for a 16 ms frame with scrollStep 0.02
                		// and autoScrollSpeed 1, this gives 0.016 * 0.02 * 1 * 2 = 0.00064, and
                		// the sign of scrollStep sets the direction.
                		manualScroll = ((millis - lastFrameTime) / 1000f) * scrollStep * AlpsUnityInterface.autoScrollSpeed * 2;
                		//blend from the fling speed into the constant scroll over the fling duration
                		AlpsUnityInterface.scrollPosition += (1-t) * fromSpeed + t * manualScroll;
                    	UnityPlayer.UnitySendMessage("ALPS", "onScrollChanged", "");
                	}
                	lastFrameTime = millis;
                }else{
                	// Without auto scroll, only the fling's pixel delta since the last frame moves
                	// the position, and the loop stops once the scroller finishes.
                	scroller.computeScrollOffset();
                	AlpsUnityInterface.scrollPosition += (scroller.getCurrX() - lastScrollX) * pixelScale * AlpsUnityInterface.freeformSpeedX * 2;
                	lastScrollX = scroller.getCurrX();
                }
            	UnityPlayer.UnitySendMessage("ALPS", "onScrollChanged", "");
            	
                Choreographer.getInstance().postFrameCallback(this);
        	}
        }
    };
    
	/**
	 * Always drops the running callback, which also stops applying any fling in progress; the loop
	 * restarts only when auto scroll is on. Direction is kept when wrapY is set and reset to
	 * positive otherwise.
	 */
	public void restartScrollAnimation()
	{
		Choreographer.getInstance().removeFrameCallback(frameCallback);
		if(AlpsUnityInterface.scrollMode == 0 && AlpsUnityInterface.wrapFlag)
		{
			lastFrameTime = 0;
			animStartTime = System.currentTimeMillis();
			animDuration = scroller.getDuration();
			scrollStep = (AlpsUnityInterface.wrapY ? Math.signum(scrollStep) : 1) * 0.02f;
	    	Choreographer.getInstance().postFrameCallback(frameCallback);
		}
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		unityPlayer.configurationChanged(newConfig);
		unityPlayer.resume();
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		handler = new Handler();
		AlpsUnityInterface.setWallpaperService(this);
		
		// On a display where one dp is 2 px, this gives 0.00001 scroll units per pixel.
		pixelScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()) / 200000f;
    	
    	gestureListener = new SimpleOnGestureListener(){
    		
    		private float lastOffset;
    		private VelocityTracker velocityTracker;
    		{
    			velocityTracker = VelocityTracker.obtain();
    		}
    		
    		// Stops any fling or auto scroll as soon as the finger goes down. In mode 0 it also
    		// starts a fresh tracker and zeroes lastOffset, so the next fling's velocity comes
    		// only from this gesture.
    		public boolean onDown(MotionEvent e)
    		{
				Choreographer.getInstance().removeFrameCallback(frameCallback);
    			if(AlpsUnityInterface.scrollMode == 0)
    			{
        			if(velocityTracker != null)
        				velocityTracker.recycle();
        			velocityTracker = VelocityTracker.obtain();
    				lastOffset = 0;
    				lastFrameTime = 0;
    			}
    			return false;
    		}
    		
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
            {
            	if(AlpsUnityInterface.scrollMode == 0)
            	{
            		// Uses the tracker fed by onScroll with clamped positions, not the detector's
            		// velocityX, so the fling speed matches the clamped drag.
            		velocityTracker.computeCurrentVelocity(1000);
            		float velocity = velocityTracker.getXVelocity();
            		// A zero velocity keeps the previous auto scroll direction.
            		if(velocity != 0)
            		{
            			scrollStep = (AlpsUnityInterface.wrapY ? Math.signum(velocity) : 1) * 0.02f;
            		}
            		// The fling starts at 0 with no bounds, so only per-frame deltas from
            		// lastScrollX matter.
            		lastScrollX = 0;
            		scroller.abortAnimation();
            		scroller.fling(0, 0, (int)velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
            		animStartTime = System.currentTimeMillis();
            		animDuration = scroller.getDuration();
            		// The tracker is released here; onDown obtains a new one, and its null check
            		// there avoids releasing it twice.
            		velocityTracker.recycle();
            		velocityTracker = null;
					// Removing before posting keeps the callback from being queued twice.
					Choreographer.getInstance().removeFrameCallback(frameCallback);
					Choreographer.getInstance().postFrameCallback(frameCallback);
            	}
                return true;
            }
            
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
            {
            	if(AlpsUnityInterface.scrollMode == 0)
            	{
            		// Caps each scroll event at 0.0015 / pixelScale pixels; at pixelScale 0.00001
            		// that is 150 px, so a 400 px jump counts as 150 px in the same direction.
            		distanceX = Math.signum(distanceX) * Math.min(0.0015f / pixelScale, Math.abs(distanceX));
            		// For example, 150 px at freeformSpeedX 1 adds 0.00001 * 150 * 2 = 0.003.
            		AlpsUnityInterface.scrollPosition += pixelScale * distanceX * AlpsUnityInterface.freeformSpeedX * 2;
                	lastOffset += distanceX;
                	//feed the clamped position to the tracker so fling velocity matches the clamped scroll
                	//through a copy, since the player still gets the touch where it was
                	e2 = MotionEvent.obtain(e2);
    				// Moves x to lastOffset, the running total of clamped distances.
    				e2.offsetLocation(-e2.getX() + lastOffset, 0);
            		velocityTracker.addMovement(e2);
            		e2.recycle();
                	UnityPlayer.UnitySendMessage("ALPS", "onScrollChanged", "");
            	}
                return true;
            }
        };
        gestureDetector =  new GestureDetector(this, gestureListener);
        scroller = new Scroller(this);
		
        // gles_mode comes from the player's settings and falls back to 1 when there are no
        // settings.
        if (sharedPlayer == null)
        {
        	sharedPlayer = new UnityPlayer(getApplicationContext());
        	
        	int glesMode = sharedPlayer.getSettings() != null ? sharedPlayer.getSettings().getInt("gles_mode", 1) : 1;
        	sharedPlayer.init(glesMode, false);
        }
        unityPlayer = sharedPlayer;
	}

	@Override
	public Engine onCreateEngine()
	{
		return new AlpsEngine();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The shared player is only paused, not dropped, so a later onCreate reuses it.
		unityPlayer.pause();
		Choreographer.getInstance().removeFrameCallback(frameCallback);
		AlpsUnityInterface.wallpaperService = null;
	}
	
	@Override
	public void onLowMemory ()
	{
		super.onLowMemory();
		unityPlayer.lowMemory();
	}
	
	@Override
	public void onTrimMemory(int level)
	{
		super.onTrimMemory(level);
		// Only the running-critical level is passed on to the player.
		if(level == TRIM_MEMORY_RUNNING_CRITICAL)
			unityPlayer.lowMemory();
	}
	
	/**
	 * Several engines, such as a preview and the set wallpaper, share the one player;
	 * activeSurface records whose surface it draws to, and an engine drives the player only while
	 * its own surface is active.
	 */
	private class AlpsEngine extends Engine
	{

		private Surface engineSurface;
		
		public AlpsEngine()
		{
			super();
			// Android sends a wallpaper no touches until it asks for them.
			setTouchEventsEnabled(true);
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset)
		{
			if(AlpsUnityInterface.scrollMode == 1)
			{
				// Maps xOffset 0..1 onto homescreenSpeedX ± homescreenSpeedY / 2; for example,
				// speedX 0, speedY 1 and xOffset 0.75 give 0.25.
				AlpsUnityInterface.scrollPosition = AlpsUnityInterface.homescreenSpeedX + -AlpsUnityInterface.homescreenSpeedY / 2 + AlpsUnityInterface.homescreenSpeedY * xOffset ;
				UnityPlayer.UnitySendMessage("ALPS", "onScrollChanged", "");
			}
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			super.onSurfaceChanged(holder, format, width, height);
			if(activeSurface == engineSurface)
			{
				UnityPlayer.UnitySendMessage("ALPS", "onSizeChanged", width + ":" + height);
				//force size change on the surfacelistener
				unityPlayer.displayChanged(0, holder.getSurface());
				unityPlayer.resume();
			}
		}
		
		@Override
		public void onSurfaceCreated (SurfaceHolder holder)
		{
			super.onSurfaceCreated(holder);
			// A new surface becomes active at once, even before visibility changes.
			activeSurface = engineSurface = holder.getSurface();
			unityPlayer.displayChanged(0, holder.getSurface());
		}
		
		@Override
		public void onSurfaceDestroyed (SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
			// Clears the player's display only when the surface being destroyed is the one it
			// draws to.
			if(activeSurface == engineSurface)
				unityPlayer.displayChanged(0, null);
			engineSurface = null;
		}
		
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			gestureDetector.onTouchEvent(event);
			// This runs after the detector, so when this up event started a fling, animDuration
			// picks up that fling's duration; after a plain drag, auto scroll resumes.
			if(event.getActionMasked() == MotionEvent.ACTION_UP)
			{
				if(AlpsUnityInterface.scrollMode == 0 && AlpsUnityInterface.wrapFlag)
				{
					Choreographer.getInstance().removeFrameCallback(frameCallback);
					animStartTime = System.currentTimeMillis();
					animDuration = scroller.getDuration();
					lastFrameTime = 0;
			    	Choreographer.getInstance().postFrameCallback(frameCallback);
				}
			}
			if(activeSurface == engineSurface)
				unityPlayer.onTouchEvent(event);
		}
		
		@Override
		public void onVisibilityChanged (boolean visible)
		{
			super.onVisibilityChanged(visible);
			if(visible)
			{
				// Becoming visible hands the shared player to this engine's surface.
				activeSurface = engineSurface;
				unityPlayer.displayChanged(0, engineSurface);
				unityPlayer.windowFocusChanged(true);
				unityPlayer.resume();
				Choreographer.getInstance().removeFrameCallback(frameCallback);
				if(AlpsUnityInterface.scrollMode == 0 && AlpsUnityInterface.wrapFlag)
				{
					animStartTime = System.currentTimeMillis();
					animDuration = scroller.getDuration();
					lastFrameTime = 0;
			    	Choreographer.getInstance().postFrameCallback(frameCallback);
				}
			}
			else if(activeSurface == engineSurface && !isPreview())
			{
				// Pauses only when the hidden engine is the one being drawn and is not a preview,
				// so hiding a preview leaves the player running.
				unityPlayer.windowFocusChanged(false);
				unityPlayer.pause();
				Choreographer.getInstance().removeFrameCallback(frameCallback);
			}
		}
	}
}
