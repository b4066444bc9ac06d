/*
 * Drives LoadScreen through bridge messages: hide has to fade both of its views out gradually and
 * then stop the timer, and requestReview has to answer the page with a Review_complete event.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadScreenTest {
	@Test
	public void hideFadesBothViewsOutAndThenStopsTheTimer() throws Exception {
		Host host = new Host();
		final LoadScreen loadScreen = LoadScreen.getInstance();
		assertEquals(1f, loadScreen.loadPicView.getAlpha(), 0f);
		host.post("{\"module\":\"LoadScreen\",\"name\":\"hide\"}");
		host.run(1000);
		// After one second the fade is underway but not finished.
		assertTrue(loadScreen.loadPicView.getAlpha() > 0f && loadScreen.loadPicView.getAlpha() < 1f);
		assertTrue(host.runUntil(() -> loadScreen.loadPicView.getAlpha() == 0f && loadScreen.loadieView.getAlpha() == 0f, 3000));
		host.run(100);
		// An unchanged counter over 200 milliseconds shows the timer no longer ticks once both
		// views are transparent.
		int ticks = loadScreen.counter;
		host.run(200);
		assertEquals(ticks, loadScreen.counter);
	}

	@Test
	public void requestReviewFiresReviewComplete() throws Exception {
		Host host = new Host();
		host.post("{\"module\":\"LoadScreen\",\"name\":\"requestReview\"}");
		host.run(50);
		assertEquals(1, Host.fired("Review_complete"));
	}
}
