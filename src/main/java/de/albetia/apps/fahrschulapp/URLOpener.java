package de.albetia.apps.fahrschulapp;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

/**
 * Hands urls to other apps through ACTION_VIEW.
 */
public class URLOpener {
	private static URLOpener instance;
	
	public static URLOpener getInstance() {
		if (instance==null) {
			instance = new URLOpener();
		}
		return instance;
	}
	
	public URLOpener() {
		instance = this;
	}
	
	public void invoke(final JSONObject request, JSONObject response) {
		try {
			if (request.has("name") && request.getString("name").equals("openURL")) {
				// startActivity is posted to the UI thread. A missing "url" or a failed start is
				// only logged.
				MainActivity.instance.runOnUiThread(new Runnable() {
					@Override
					public void run() {
	                    try {
							openURL(request.getString("url"));
						} catch (Exception e) {
							Log.d("URLOpener", "openURL failed: " + e.getMessage());
						}
					}
				});
			}
		}
		catch(Exception e) {
			Log.d("URLOpener",e.getMessage());
		}
	}
	
	
	// Links to anything but the app's own files open outside the app, away from the web view that
	// holds the bridge; returns whether the url was handed on so.
	public boolean openUnlessLocal(String url) {
		if (url.startsWith("file:"))
			return false;
		try {
			openURL(url);
		} catch (Exception e) {
			Log.d("URLOpener", "openURL failed: " + e.getMessage());
		}
		return true;
	}

	/**
	 * Throws ActivityNotFoundException when no app handles the url; both callers catch it.
	 */
	public void openURL(String url) {
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		MainActivity.instance.startActivity(browserIntent);
	}
}
