/*
 * Tests MainActivity as launched by Host: the permission request, the bridge and the page in the
 * web view, the load screen views, the answers to malformed messages, lifecycle events passed to
 * the page, and which links stay in the web view and which go to another app.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startLoadsThePageWithTheBridgeBehindTheLoadScreen() throws Exception {
		Host host = new Host();
		// Host has already answered this request as granted; the test checks only which
		// permissions were asked for.
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions);
		WebView webView = host.webView();
		// The page reaches the bridge under the name dttNativeFunctions, and the activity itself
		// is that object.
		assertSame(host.activity, shadowOf(webView).getJavascriptInterface("dttNativeFunctions"));
		assertEquals("file:///android_asset/www/app/index.html", shadowOf(webView).getLastLoadedUrl());
		// Both load screen views sit directly in the activity's content view, alongside the frame
		// that holds the web view.
		assertSame(host.content(), LoadScreen.getInstance().loadPicView.getParent());
		assertSame(host.content(), LoadScreen.getInstance().loadieView.getParent());
		// The first script evaluated tells the page where downloaded assets live: the assets
		// folder under the app's files folder, as a file URL.
		assertTrue(RecordingWebView.scripts.get(0).startsWith("window.assetPath=\"file://" + host.activity.getFilesDir() + "/assets\""));
	}

	@Test
	public void messagesThatNameNoModuleOrAreNoJsonAnswerEmpty() throws Exception {
		Host host = new Host();
		// Text that is not JSON, JSON without a module and an unknown module all get the same
		// empty answer.
		assertEquals("{}", host.post("not json"));
		assertEquals("{}", host.post("{\"name\":\"getValue\",\"key\":\"a\"}"));
		assertEquals("{}", host.post("{\"module\":\"Nobody\",\"name\":\"getValue\"}"));
	}

	@Test
	public void pauseResumeAndBackFireDocumentEvents() throws Exception {
		Host host = new Host();
		host.controller.pause();
		host.controller.resume();
		host.activity.onBackPressed();
		host.run(50);
		assertEquals(1, Host.fired("pause"));
		// Two resume events: one from the launch in Host, whose setup resumes the activity, and
		// one from the explicit resume here.
		assertEquals(2, Host.fired("resume"));
		assertEquals(1, Host.fired("backbutton"));
	}

	@Test
	public void openURLStartsAViewIntentForTheUrl() throws Exception {
		Host host = new Host();
		host.post("{\"module\":\"URLOpener\",\"name\":\"openURL\",\"url\":\"https://example.org/a?b=1\"}");
		host.run(50);
		Intent intent = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.org/a?b=1"), intent.getData());
	}

	@Test
	public void linksToRemotePagesOpenOutsideTheWebViewsThatHoldTheBridge() throws Exception {
		Host host = new Host();
		WebView webView = host.webView();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// True means the web view does not load the remote page itself: the last loaded URL stays
		// the index, and a view intent for the page is started instead.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/page"));
		assertEquals("file:///android_asset/www/app/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(Uri.parse("https://example.org/page"), shadowOf(host.activity).getNextStartedActivity().getData());
		// A local file URL under the app's assets is loaded in the same web view.
		client.shouldOverrideUrlLoading(webView, "file:///android_asset/www/app/other.html");
		assertEquals("file:///android_asset/www/app/other.html", shadowOf(webView).getLastLoadedUrl());

		XWalkView xWalkView = new XWalkView(host.activity, host.activity);
		xWalkView.setResourceClient(new CertificatesResourceClient(xWalkView));
		WebView inner = (WebView) xWalkView.getChildAt(0);
		// A web view created with CertificatesResourceClient also hands remote pages on, but
		// answers false for local ones, leaving the load to the WebView.
		assertTrue(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "https://example.org/page"));
		assertFalse(shadowOf(inner).getWebViewClient().shouldOverrideUrlLoading(inner, "file:///android_asset/www/app/other.html"));
	}
}
