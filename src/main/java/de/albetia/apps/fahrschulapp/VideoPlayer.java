package de.albetia.apps.fahrschulapp;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.json.JSONObject;

/*
 * 
 * This is the connector (canvas js to java) for a native video player.
 * 
 * The player is controlled by java script events whose detail holds a "name":
 * 
 * startVideo - detail.uri contains the videos uri, detail.isTouchStoppable optionally allows stopping by touch
 * stopVideo - will stop the playback
 * VideoPlayer_stopped - event is auto-fired by the player, when playback has stopped
 */
public class VideoPlayer {
	private static VideoPlayer instance;
	public VideoView videoView;
	public Boolean isTouchStoppable = false;

	// --- singleton
	public VideoPlayer() {
		// The constructor overwrites the shared instance, so calling it directly replaces the
		// singleton and adds a second view.
		instance = this;

		// initialize the videoView
		videoView = new VideoView(MainActivity.instance);
		videoView.setVisibility(VideoView.INVISIBLE);
		// create a margin around
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		params.topMargin = 20;
		params.bottomMargin = 20;
		params.leftMargin = 20;
		params.rightMargin = 20;
		videoView.setLayoutParams(params);
		// Keeps the video surface above the web view that fills the rest of the screen.
		videoView.setZOrderOnTop(true);

		// The view is attached once here and then only hidden or shown, never removed.
		MainActivity.instance.addContentView(videoView, params);

		// register a callback for stopping the video
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				videoView.setVisibility(VideoView.INVISIBLE);
				videoView.stopPlayback(); // even it stopped on its own
				// All three stop paths fire the same event, so the page cannot tell completion
				// from touch or stopVideo.
				MainActivity.instance.fireDocumentEventInXWalkWebView("VideoPlayer_stopped", null, true);
			}
		});

		// register touch callback
		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so it still reaches other handlers
				// whether or not playback stops.
				if (isTouchStoppable == false) {
					return false;
				}

				videoView.setVisibility(VideoView.INVISIBLE);
				videoView.stopPlayback();
				Log.d("MainActivity", "video stopped by touch");
				MainActivity.instance.fireDocumentEventInXWalkWebView("VideoPlayer_stopped", null, true);
				return false;
			}
		});
		videoView.requestLayout();
	}

	public static VideoPlayer getInstance() {
		if (instance == null) {
			instance = new VideoPlayer();
		}
		return instance;
	}

	/**
	 * Dispatches a bridge event by detail "name"; any JSON error is caught and only logged, so a
	 * malformed event does nothing.
	 */
	public void invoke(JSONObject detail, JSONObject eventObject) {
		try {
			if (detail.has("name") == true) {
				if (detail.getString("name").equals("startVideo") == true) {
					// Reset per start so a previous video's setting does not carry over when the
					// flag is absent.
					isTouchStoppable = false;
					if (detail.has("isTouchStoppable")) {
						isTouchStoppable = detail.getBoolean("isTouchStoppable");
					}
					
					if (detail.has("uri") == true) {
						final String uriString = detail.getString("uri");
						// VideoView may only be touched on the UI thread; invoke can be called
						// from another thread.
						MainActivity.instance.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								videoView.setVisibility(VideoView.VISIBLE);
								videoView.setVideoURI(Uri.parse(uriString));
								videoView.start();
							}
						});
					}
				}
				
				if (detail.getString("name").equals("stopVideo") == true) {
					MainActivity.instance.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							videoView.setVisibility(VideoView.INVISIBLE);
							videoView.stopPlayback();
							Log.d("MainActivity", "video stopped programmatically");
							MainActivity.instance.fireDocumentEventInXWalkWebView("VideoPlayer_stopped", null, true);
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.d("VideoPlayer", ex.getMessage());
		}
	}
}
