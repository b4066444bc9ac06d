/*
 * Tests the asset download service against the AssetBundleHandler stub server, which each test
 * gets freshly started over a temporary folder holding a short text file and a 40000-byte clip.
 * The system property set beside it gives the service that server's address. Each test builds a
 * Host, posts requireAssets messages through the bridge, and lets the loopers run until asset
 * files, evaluated scripts or saved bundle states show the outcome. Bundle states are read back
 * from the JSON files the service keeps in bundleInfos under the app's files folder.
 */
package de.albetia.apps.fahrschulapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import assetbundlehandler.AssetBundleHandler;

@RunWith(RobolectricTestRunner.class)
public class BundleDownloaderServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	/**
	 * The clip's bytes are compared byte for byte with the downloaded file, so a truncated or
	 * reordered download fails.
	 */
	byte[] clip = new byte[40000];

	@Before
	public void startHandler() throws Exception {
		File content = folder.newFolder("content");
		Files.write(new File(content, "a.med.txt").toPath(), "first".getBytes(StandardCharsets.UTF_8));
		new File(content, "videos").mkdir();
		// A fixed seed gives the same clip bytes on every run.
		new java.util.Random(7).nextBytes(clip);
		Files.write(new File(content, "videos/clip.med.mp4").toPath(), clip);
		// Port 0 lets the system pick a free port, so tests never clash over one; the URL below
		// names the port actually bound.
		server = AssetBundleHandler.start(0, content);
		// The stub serves every path under its single context "/", so only the host and port of
		// this URL matter to it.
		System.setProperty("assetBundleHandler", "http://127.0.0.1:" + server.getAddress().getPort() + "/dttwebservice/AssetBundleHandler");
	}

	@After
	public void stopHandler() {
		// Stopping the server and clearing the property lets the next test start its own server on
		// a new port.
		server.stop(0);
		System.clearProperty("assetBundleHandler");
	}

	/**
	 * Builds the bridge message, e.g. require("a.med.txt") gives
	 * {"module":"BundleDownloaderService","name":"requireAssets","assets":["a.med.txt"]}.
	 */
	static String require(String... names) {
		return "{\"module\":\"BundleDownloaderService\",\"name\":\"requireAssets\",\"assets\":" + new JSONArray(Arrays.asList(names)) + "}";
	}

	// the file names of each bundle state saved on disk
	static List<String> savedFileNames(Host host) {
		List<String> saved = new ArrayList<String>();
		// listFiles gives null while bundleInfos does not exist yet, which counts as no saved
		// states.
		File[] files = new File(host.activity.getFilesDir(), "bundleInfos").listFiles();
		try {
			for (File file : files == null ? new File[0] : files) {
				if (file.getName().endsWith(".json")) {
					// Each state's name list is kept as the array's JSON text, so names holding a
					// slash are matched in their escaped form, as the reload test expects.
					saved.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getJSONArray("fileNames").toString());
				}
			}
		} catch (Exception e) {
			// The checked exceptions are wrapped so the method can be called inside runUntil's
			// condition, which cannot throw them.
			throw new RuntimeException(e);
		}
		return saved;
	}

	@Test
	public void requiredAssetsArriveAndProgressReachesOne() throws Exception {
		final Host host = new Host();
		final List<Double> notified = new ArrayList<Double>();
		// Records every progress value the service reports, to check below that 1.0 was among
		// them.
		BundleDownloaderService.getInstance(host.activity).addNotificationReceiver(new BundleDownloaderService.NotificationReceiver() {
			@Override
			public void receiveNotification(Double progress, Double timeSinceLastProgress, long bytesDownloaded, long totalBytes) {
				notified.add(progress);
			}
		});
		// missing.png is not in the server's folder, so the stub leaves it out of the zip it
		// builds.
		host.post(require("a.med.txt", "videos/clip.med.mp4", "missing.png"));
		final File clipFile = new File(host.activity.getFilesDir(), "assets/videos/clip.med.mp4");
		// Waits up to 15 seconds for both the clip on disk and a progress event script carrying
		// progress 1 and quality "med".
		assertTrue(host.runUntil(() -> clipFile.exists() && Host.evaluated("new CustomEvent(\"BundleDownloaderService_progress\"", "\"progress\":1,", "\"qualityInfo\":\"med\"") > 0, 15000));
		assertArrayEquals(clip, Files.readAllBytes(clipFile.toPath()));
		assertEquals("first", new String(Files.readAllBytes(new File(host.activity.getFilesDir(), "assets/a.med.txt").toPath()), StandardCharsets.UTF_8));
		assertTrue(notified.contains(1.0));
		// the name missing from the zip is asked for again in a bundle of its own
		assertTrue(host.runUntil(() -> savedFileNames(host).contains("[\"missing.png\"]"), 5000));
	}

	@Test
	public void tooLittleFreeSpaceStartsNoDownload() throws Exception {
		Host host = new Host();
		// 10 blocks of 4096 bytes, 40960 bytes in all, as Host.setFreeSpace counts them.
		host.setFreeSpace(10);
		host.post(require("videos/clip.med.mp4"));
		assertTrue(host.runUntil(() -> Host.evaluated("\"downloadStoppedNoSpace\":1") > 0, 5000));
		assertFalse(new File(host.activity.getFilesDir(), "assets/videos/clip.med.mp4").exists());
		// No zip may be left in bundleInfos once the download has been refused.
		assertFalse(new File(host.activity.getFilesDir(), "bundleInfos").list((dir, name) -> name.endsWith(".zip")).length > 0);
	}

	@Test
	public void savedBundlesAreReloadedAndTheirNamesNotBundledAgain() throws Exception {
		Host host = new Host();
		File infos = new File(host.activity.getFilesDir(), "bundleInfos");
		infos.mkdirs();
		// A state as an earlier run would have left it: downloaded, unpacked and holding
		// a.med.txt.
		Files.write(new File(infos, "saved.json").toPath(), "{\"id\":\"saved\",\"serverHash\":\"x\",\"downloaded\":true,\"unpacked\":true,\"erroneous\":false,\"bytesDownloaded\":5,\"totalBytes\":5,\"fileNames\":[\"a.med.txt\"]}".getBytes(StandardCharsets.UTF_8));
		// A relaunch drops the service singleton, so the new instance has to read this state from
		// disk.
		host.launch();
		host.post(require("a.med.txt", "videos/clip.med.mp4"));
		host.run(200);
		List<String> saved = savedFileNames(host);
		// Two states: the saved one, and a new one naming only the clip, because a.med.txt is
		// already in the saved bundle.
		assertEquals(2, saved.size());
		assertTrue(saved.toString(), saved.contains("[\"videos\\/clip.med.mp4\"]"));
	}

	@Test
	public void unpackZipWritesNothingOutsideTheTarget() throws Exception {
		Host host = new Host();
		File zip = folder.newFile("bundle.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// "../outside.txt" would land in the temporary folder's root, the parent of the
			// target, if it were unpacked as named.
			for (String name : new String[] {"../outside.txt", "inside/b.txt"}) {
				out.putNextEntry(new ZipEntry(name));
				out.write(name.getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		File target = folder.newFolder("target");
		// unpackZip still reports success although one entry is not written.
		assertTrue(BundleDownloaderService.getInstance(host.activity).unpackZip(target.getPath(), zip.getPath()));
		assertTrue(new File(target, "inside/b.txt").exists());
		assertFalse(new File(folder.getRoot(), "outside.txt").exists());
	}

	@Test
	public void cancelDeletesBundleStateAndAssets() throws Exception {
		Host host = new Host();
		host.post(require("a.med.txt"));
		File asset = new File(host.activity.getFilesDir(), "assets/a.med.txt");
		assertTrue(host.runUntil(asset::exists, 10000));
		// cancel is called on the test thread, and its effects are checked at once, without
		// running the loopers.
		BundleDownloaderService.getInstance(host.activity).cancel();
		assertFalse(asset.exists());
		assertFalse(new File(host.activity.getFilesDir(), "bundleInfos").exists());
	}
}
