/*
 * Tests the video player through bridge messages: startVideo shows and plays the given URI, and
 * stopVideo, the end of playback or, only when isTouchStoppable was set, a tap hides it and fires
 * VideoPlayer_stopped exactly once.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	/**
	 * Posts startVideo and returns the player's single VideoView, which stays the same view across
	 * starts.
	 */
	static VideoView start(Host host, boolean isTouchStoppable) throws Exception {
		host.post("{\"module\":\"VideoPlayer\",\"name\":\"startVideo\",\"uri\":\"file:///sdcard/clip.mp4\",\"isTouchStoppable\":" + isTouchStoppable + "}");
		host.run(50);
		return VideoPlayer.getInstance().videoView;
	}

	@Test
	public void startVideoShowsAndPlaysTheUriAndStopVideoHidesIt() throws Exception {
		Host host = new Host();
		VideoView video = start(host, false);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals("file:///sdcard/clip.mp4", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());

		host.post("{\"module\":\"VideoPlayer\",\"name\":\"stopVideo\"}");
		host.run(50);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertFalse(video.isPlaying());
		assertEquals(1, Host.fired("VideoPlayer_stopped"));
	}

	@Test
	public void completionHidesTheVideoAndFiresStopped() throws Exception {
		Host host = new Host();
		VideoView video = start(host, false);
		// Robolectric does not play video, so the end of playback is simulated by calling the
		// completion listener the player registered.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		host.run(50);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertEquals(1, Host.fired("VideoPlayer_stopped"));
	}

	@Test
	public void aTouchStopsTheVideoOnlyWhenItIsTouchStoppable() throws Exception {
		Host host = new Host();
		VideoView video = start(host, false);
		// With isTouchStoppable false the tap must leave the video playing and fire no event.
		host.tap();
		host.run(50);
		assertTrue(video.isPlaying());
		assertEquals(0, Host.fired("VideoPlayer_stopped"));

		// The second start reuses the view held in video, so the assertions below apply to it.
		start(host, true);
		host.tap();
		host.run(50);
		assertEquals(View.INVISIBLE, video.getVisibility());
		assertFalse(video.isPlaying());
		assertEquals(1, Host.fired("VideoPlayer_stopped"));
	}
}
