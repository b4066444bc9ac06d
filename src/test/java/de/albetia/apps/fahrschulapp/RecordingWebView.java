/*
 * Robolectric shadow that records every script the app evaluates in a WebView in a static list,
 * which Host and the tests read to count events and results.
 */
package de.albetia.apps.fahrschulapp;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

// Robolectric's WebView keeps only the last script; this keeps every script the app evaluates.
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
	/**
	 * Synchronized because scripts are added on the looper threads while tests read them; readers
	 * that iterate over it lock it, as Host.evaluated does.
	 */
	static final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void evaluateJavascript(String script, ValueCallback<String> callback) {
		scripts.add(script);
		// Calling the parent keeps Robolectric's own record of the last script, which other shadow
		// methods still report.
		super.evaluateJavascript(script, callback);
	}
}
