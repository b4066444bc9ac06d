/*
 * Checks that two waitForSoftKeyboardClose calls posted back to back fire
 * SoftKeyboardDetector_closed once, and no second time within half a second more.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardDetectorTest {
	@Test
	public void waitForSoftKeyboardCloseFiresClosedOnceWhileACallWaits() throws Exception {
		Host host = new Host();
		host.post("{\"module\":\"SoftKeyboardDetector\",\"name\":\"waitForSoftKeyboardClose\"}");
		host.post("{\"module\":\"SoftKeyboardDetector\",\"name\":\"waitForSoftKeyboardClose\"}");
		assertTrue(host.runUntil(() -> Host.fired("SoftKeyboardDetector_closed") > 0, 5000));
		// Extra time for a second event from the second call, had it started its own wait.
		host.run(500);
		assertEquals(1, Host.fired("SoftKeyboardDetector_closed"));
	}
}
