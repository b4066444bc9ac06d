/*
 * Lets a Crosswalk view report resource events to the app: SSL errors are accepted or refused by a
 * single flag that starts out false, link navigations are passed to URLOpener, and load starts are
 * only logged.
 */
package de.albetia.apps.fahrschulapp;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.ValueCallback;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class CertificatesResourceClient extends XWalkResourceClient {
	public static final String LOG_TAG = "CWViewClient";

	private boolean allowUntrusted = false;

	public CertificatesResourceClient(XWalkView view) {
		super(view);
	}

	public boolean isAllowUntrusted() {
		return allowUntrusted;
	}

	public void setAllowUntrusted(boolean allowUntrusted) {
		this.allowUntrusted = allowUntrusted;
	}

	@Override
	public void onReceivedSslError (XWalkView view, ValueCallback<Boolean> callback, SslError error)
	 {
		Log.d(LOG_TAG, "Received SSL Error :: " + error.toString());
		// The callback must get an answer: true lets the page go on despite the certificate error,
		// false cancels the load.
		if (isAllowUntrusted())
		{
			callback.onReceiveValue(true); // proceed
		}
		else
		{
			callback.onReceiveValue(false); // cancel
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		// Returning true stops Crosswalk from loading the url itself; only file urls come back
		// false and load in place.
		return URLOpener.getInstance().openUnlessLocal(url);
	}

	@Override
    public void onLoadStarted(XWalkView view, String url) {
        Log.d(LOG_TAG, "onLoadStarted");
    }
}
