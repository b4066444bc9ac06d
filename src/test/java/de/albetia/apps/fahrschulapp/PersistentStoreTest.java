/*
 * Tests the key-value store reached through the bridge: values set are read back, the file dat.txt
 * holds them as scrambled JSON, and they survive a relaunch, even one after dat.txt has been
 * deleted.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistentStoreTest {
	/**
	 * Answers {"result":value} for a known key and {} for an unknown one.
	 */
	static String get(Host host, String key) throws Exception {
		return host.post("{\"module\":\"PersistentStore\",\"name\":\"getValue\",\"key\":\"" + key + "\"}");
	}

	@Test
	public void valuesAreKeptScrambledAndReadBackAfterARestart() throws Exception {
		Host host = new Host();
		host.post("{\"module\":\"PersistentStore\",\"name\":\"setValue\",\"key\":\"a\",\"value\":\"1\"}");
		host.post("{\"module\":\"PersistentStore\",\"name\":\"setValue\",\"key\":\"b\",\"value\":\"zwei\"}");
		assertEquals("{\"result\":\"1\"}", get(host, "a"));
		assertEquals("{\"result\":\"zwei\"}", get(host, "b"));
		assertEquals("{}", get(host, "c"));

		File dat = new File(host.activity.getFilesDir(), "dat.txt");
		String stored = new String(Files.readAllBytes(dat.toPath()), StandardCharsets.UTF_8);
		// The file holds all values as one JSON object, scrambled as a whole, in the order they
		// were set here.
		assertEquals(PersistentStore.scramble("{\"a\":\"1\",\"b\":\"zwei\"}"), stored);

		// After a relaunch, with singletons dropped, the value has to come back from storage.
		host.launch();
		assertEquals("{\"result\":\"zwei\"}", get(host, "b"));

		// With dat.txt deleted the value is still read back after a relaunch, so it is kept in
		// another place as well.
		assertTrue(dat.delete());
		host.launch();
		assertEquals("{\"result\":\"1\"}", get(host, "a"));
	}

	@Test
	public void unscrambleGivesTheStoredJsonBack() {
		// The last string holds umlauts and ß, so non-ASCII text has to survive the round trip.
		for (String json : new String[] {"{}", "{\"a\":\"1\"}", "{\"Fahrschüler\":\"Äußerst viele Fragen, Übungen und Prüfungen zum Führerschein\"}"}) {
			// Scrambling has to change the text, even the shortest JSON, "{}".
			assertNotEquals(json, PersistentStore.scramble(json));
			assertEquals(json, PersistentStore.unscramble(PersistentStore.scramble(json)));
		}
	}
}
