/*
 * Stand-in for Crosswalk's XWalkResourceClient (org.xwalk.core), a web engine that no registry
 * serves. XWalkView.setResourceClient calls it from its WebView's client.
 */
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
		callback.onReceiveValue(false);
	}
}
