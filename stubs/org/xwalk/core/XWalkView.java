/*
 * Stand-in for Crosswalk's XWalkView (org.xwalk.core), a web engine that no registry serves.
 * It hands its calls on to a platform WebView inside it and gives its XWalkResourceClient the
 * page starts, links followed and SSL errors of that WebView.
 */
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {
	private final WebView webView;

	/**
	 * The activity argument is unused here, unlike Crosswalk's.
	 */
	public XWalkView(Context context, Activity activity) {
		super(context);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}

	public void evaluateJavascript(String script, ValueCallback<String> callback) {
		webView.evaluateJavascript(script, callback);
	}

	public void addJavascriptInterface(Object object, String name) {
		webView.addJavascriptInterface(object, name);
	}

	public void setResourceClient(final XWalkResourceClient client) {
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				client.onLoadStarted(XWalkView.this, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return client.shouldOverrideUrlLoading(XWalkView.this, url);
			}

			@Override
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				client.onReceivedSslError(XWalkView.this, new ValueCallback<Boolean>() {
					@Override
					public void onReceiveValue(Boolean proceed) {
						if (proceed) {
							handler.proceed();
						} else {
							handler.cancel();
						}
					}
				}, error);
			}
		});
	}
}
