/*
 * Tells the page when the soft keyboard has closed, by probing with synthetic touches. A worker
 * thread sends an ACTION_DOWN near the bottom-left corner of the content view through
 * Instrumentation. When the injection throws SecurityException, the code treats that as the
 * keyboard covering the point and retries every 500 ms. The first probe that succeeds ends the
 * loop and fires "SoftKeyboardDetector_closed" into the web view. Only one probing thread runs at
 * a time, and a request made while one is pending is ignored.
 */
package de.albetia.apps.fahrschulapp;

import android.app.Instrumentation;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;

public class SoftKeyboardDetector {
	private static SoftKeyboardDetector instance;
	
    public Instrumentation instrumentation; 
    public View mainScreenView;
    public int softkeyboard_height = 0;
    public Boolean waitingForClose = false;
	
	public SoftKeyboardDetector() {
		instance = this;
    	this.instrumentation = new Instrumentation();
        // Needs MainActivity.instance set and its content view already in place; the probe point
        // is later taken from this view's height.
        this.mainScreenView =  MainActivity.instance.findViewById(android.R.id.content);        
	}
	
	public static SoftKeyboardDetector getInstance() {
		if (instance==null) {
			instance = new SoftKeyboardDetector();
		}
		return instance;
	}

	public void invoke(JSONObject myJson, JSONObject response) {
		try {
			if (myJson.has("name") && myJson.getString("name").equals("waitForSoftKeyboardClose")) {
				waitForSoftKeyboardClose(); 
			}
		}
		catch(Exception e) {
			Log.d("SoftKeyboardDetector",e.getMessage());
		}
	}
	
	public boolean calculated_keyboard_height;

	/**
	 * The first probe is sent 1.5 s after the request, then one every 500 ms while the keyboard
	 * seems present.
	 */
	public void waitForSoftKeyboardClose() {
		synchronized(waitingForClose) {
			if (waitingForClose)
				return;
			waitingForClose = true;
		}
		Thread thread = new Thread() {
	        @Override
	        public void run() {
	        	// The point is 10 px from the left edge and 10 px above the bottom of the content
	        	// view; for a height of 1000 it is (10, 990).
	        	int x = 10, y = mainScreenView.getHeight() - 10;	        	
	            Boolean datatouched = true;

	            try {
					Thread.sleep(1500);
	            } catch (InterruptedException e1) {
	            }
	            
	            while (datatouched) {
	            	datatouched = false;
	            	Log.i("SoftKeyboardDetector", "iteration");
	            	//simulate touch down (softkeyboard only active as long the user touches)
		            long downTime = SystemClock.uptimeMillis();
		            long eventTime = SystemClock.uptimeMillis() ;
		            int metaState = 1;
		            MotionEvent event = MotionEvent.obtain(
		               downTime, eventTime, 
		               MotionEvent.ACTION_DOWN, x, y, metaState);
		            MotionEvent.obtain(
			               SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), 
			               MotionEvent.ACTION_UP, x, y, metaState);
		            
		            Boolean failed = true;
		            try {
		            	// sendPointerSync may not be called from the main thread, which is why
		            	// probing runs on its own thread. A probe that succeeds delivers a real
		            	// touch-down to the app at that point.
		            	instrumentation.sendPointerSync(event);
		            	failed = false;
		            }
		            catch(SecurityException e) {
		            	failed = true;
		            }
		            
		            if (failed) {
		            	Log.i("SoftKeyboardDetector", "Pointer on SoftKeyboard");
		            	datatouched = true;
			            try {
			                Thread.sleep(500);
			            } catch (InterruptedException e) {
			            }
		            }
		            else {
		                Log.i("SoftKeyboardDetector", "Pointer NOT on SoftKeyboard");		            	
		            }
	            }

				// Cleared before the event fires, so the page can ask again as soon as it receives
				// the event.
				synchronized (waitingForClose) {
		        	waitingForClose = false;
				}	            
	            // Sent with force true, so the event reaches the page even when the web view is
	            // not shown.
	            MainActivity.instance.fireDocumentEventInXWalkWebView("SoftKeyboardDetector_closed", null, true);	            
	        }
	    };
	    thread.start();
	}
}
