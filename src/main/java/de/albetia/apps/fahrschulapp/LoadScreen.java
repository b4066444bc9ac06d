/*
 * Draws a load screen over the activity: a full-screen picture with a spinner image on top, both
 * taken from the app's assets. A timer ticks every 20 ms and posts animate to the UI thread, which
 * turns the spinner and moves each view's alpha one step toward shown or hidden. hide only flips
 * the two flags, so the overlay then fades out, and the timer stops once both views are fully
 * transparent. invoke is the entry for bridge calls from the page; it handles "hide" and
 * "requestReview", and the page learns that a review ended through a "Review_complete" document
 * event.
 */
package de.albetia.apps.fahrschulapp;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LoadScreen {
	/**
	 * Set by the constructor as well, so the most recently built LoadScreen is the one bridge
	 * calls reach; getInstance builds one only when none exists yet.
	 */
	private static LoadScreen instance;
	public Boolean showLoadie;
	public Boolean showLoadPic;

	public int counter=0;
    
	public float loadieRotation = 0;
	public Timer timer;
	public ImageView loadieView;
	public ImageView loadPicView;

	public static LoadScreen getInstance() {
		if (instance==null) {
			instance = new LoadScreen();
		}
		return instance;
	}
	
	/**
	 * Needs MainActivity.instance to be set and must run on the UI thread, because it creates
	 * views and adds them to the activity.
	 */
	public LoadScreen() {
		instance=this;
		showLoadPic = showLoadie = true;

		loadPicView = new ImageView(MainActivity.instance);
		loadPicView.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
                );
        params2.topMargin=0;
        params2.bottomMargin=0;
        params2.leftMargin=0;
        params2.rightMargin=0;
        loadPicView.setLayoutParams(params2);
        loadPicView.bringToFront();
        loadPicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // If an asset cannot be opened, the constructor returns before that view is added, so no
        // overlay appears and no timer starts.
        try
		{
			InputStream ims = MainActivity.instance.getAssets().open("images/loadPic.jpg");
	        Drawable d = Drawable.createFromStream(ims, null);
	        loadPicView.setImageDrawable(d);
	        ims.close();
		}
		catch(IOException ex)
		{
			return;
		}
		MainActivity.instance.addContentView(loadPicView, params2);
		
		
		loadieView = new ImageView(MainActivity.instance);
        loadieView.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
                );
        // The spinner is 80 dp square; with a density of 2.0 it becomes 160 by 160 pixels.
        float pxlsize=80;
        float scale = MainActivity.instance.getResources().getDisplayMetrics().density;
        float pixels = pxlsize * scale;
        params.width=Math.round(pixels);
        params.height=Math.round(pixels);
        loadieView.setLayoutParams(params);
        loadieView.bringToFront();
		try
		{
			InputStream ims = MainActivity.instance.getAssets().open("images/loading.png");
	        Drawable d = Drawable.createFromStream(ims, null);
	        loadieView.setImageDrawable(d);
	        ims.close();
		}
		catch(IOException ex)
		{
			return;
		}
		MainActivity.instance.addContentView(loadieView, params);

		// Timer runs on its own thread, so each tick posts animate to the UI thread, since views
		// may only be changed there. It starts at once with no delay.
		timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
            	MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadScreen.this.animate();
					}                		
            	});                
            }
        }, 0, 20);
	}
 
	/**
	 * Called from MainActivity.postMessage with the parsed request; nothing is written to
	 * response. A request without a known name does nothing.
	 */
	public void invoke(final JSONObject request, JSONObject response) {
		try {
			if (request.has("name") && request.getString("name").equals("hide")) {
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						LoadScreen.this.hide();
					}                		
            	});                
			}
			// The page receives "Review_complete" in all three outcomes: the review request fails,
			// the review flow fails to launch, or it completes. The page can therefore always go
			// on waiting for that one event.
			if (request.has("name") && request.getString("name").equals("requestReview")) {
				final ReviewManager reviewManager = ReviewManagerFactory.create(MainActivity.instance);
				Task<ReviewInfo> reviewRequest = reviewManager.requestReviewFlow();
				reviewRequest.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
						@Override
						public void onComplete(@NonNull Task<ReviewInfo> reviewTask) {
							if (reviewTask.isSuccessful()) {
								ReviewInfo reviewInfo = reviewTask.getResult();
								Task<Void> flow = reviewManager.launchReviewFlow(MainActivity.instance, reviewInfo);
								flow.addOnFailureListener(new OnFailureListener() {
									@Override
									public void onFailure(Exception e) {
										MainActivity.instance.fireDocumentEventInXWalkWebView("Review_complete", null, true);
									}
								});
								flow.addOnSuccessListener(new OnSuccessListener<Void>() {
									@Override
									public void onSuccess(Void v) {
										MainActivity.instance.fireDocumentEventInXWalkWebView("Review_complete", null, true);
									}
								});
							}
							else {
								MainActivity.instance.fireDocumentEventInXWalkWebView("Review_complete", null, true);
							}
						}
					}
				);
			}
		}
		catch(Exception e) {
			// Any JSON or review error is only logged, and no event is fired.
			Log.d("VideoPlayer",e.getMessage());
		}
	}
	
	/**
	 * Each tick turns the spinner 4 degrees backwards, which is 200 degrees per second at 20 ms
	 * per tick. Each alpha moves by 0.01, so going from fully shown to fully hidden takes 100
	 * ticks, about 2 seconds.
	 */
	public void animate() {
		loadieRotation -= 4;
		loadieView.setRotation(loadieRotation);

		if (showLoadie) {
			float alpha1 = (float)(loadieView.getAlpha() + 0.01);
			if (alpha1 > 1.0f)
				alpha1 = 1.0f;
			loadieView.setAlpha(alpha1);
		}
		else {
			float alpha1 = (float)(loadieView.getAlpha() - 0.01);
			// The clamp makes alpha land on exactly 0 despite float rounding, and the stop test
			// below needs that exact value.
			if (alpha1 < 0.0f)
				alpha1 = 0.0f;
			loadieView.setAlpha(alpha1);			
		}		

		if (showLoadPic) {
			float alpha1 = (float)(loadPicView.getAlpha() + 0.01);
			if (alpha1 > 1.0f)
				alpha1 = 1.0f;
			loadPicView.setAlpha(alpha1);
		}
		else {
			float alpha1 = (float)(loadPicView.getAlpha() - 0.01);
			if (alpha1 < 0.0f)
				alpha1 = 0.0f;
			loadPicView.setAlpha(alpha1);			
		}		

		// The timer stops only when both views are fully transparent. The views stay attached, so
		// a later change to the flags would not show them again.
		if (loadieView.getAlpha()==0 && loadPicView.getAlpha()==0) {
			timer.cancel();
		}
		
		counter++;
	}
	
	/**
	 * Both flags are set at once, so the picture and the spinner fade out together over the
	 * following ticks.
	 */
	public void hide() {
		showLoadie = showLoadPic = false;
	}
}
