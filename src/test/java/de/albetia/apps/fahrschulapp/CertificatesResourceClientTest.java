/*
 * Checks that CertificatesResourceClient, set on an XWalkView, makes the Android WebView inside it
 * cancel a request on an SSL error by default and proceed once setAllowUntrusted(true) has been
 * called.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class CertificatesResourceClientTest {
	/**
	 * Records each decision taken on the handler; the calls are appended, so a handler that got
	 * both would read "cancelproceed" and fail either assertion.
	 */
	static class Decision extends SslErrorHandler {
		String made = "";

		@Override
		public void proceed() {
			made += "proceed";
		}

		@Override
		public void cancel() {
			made += "cancel";
		}
	}

	@Test
	public void anSslErrorIsCancelledUnlessUntrustedIsAllowed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XWalkView xWalkView = new XWalkView(activity, activity);
		CertificatesResourceClient client = new CertificatesResourceClient(xWalkView);
		xWalkView.setResourceClient(client);
		// The XWalkView here holds its Android WebView as its first child, whose client is the one
		// the resource client installs.
		WebView webView = (WebView) xWalkView.getChildAt(0);
		WebViewClient webViewClient = shadowOf(webView).getWebViewClient();
		// An untrusted-certificate error with a dummy certificate, sent to the same client twice,
		// before and after the switch.
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", new Date(), new Date()), "https://example.org/");

		Decision first = new Decision();
		webViewClient.onReceivedSslError(webView, first, error);
		assertEquals("cancel", first.made);

		client.setAllowUntrusted(true);
		Decision second = new Decision();
		webViewClient.onReceivedSslError(webView, second, error);
		assertEquals("proceed", second.made);
	}
}
