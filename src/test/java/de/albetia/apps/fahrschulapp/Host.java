package de.albetia.apps.fahrschulapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

// Robolectric as the app's Android host: it launches MainActivity, answers the permission
// request as the user would, gives the device's free space and hands the page's messages on.
class Host {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	final HandlerThread bridge = new HandlerThread("JavaBridge");

	Host() throws Exception {
		bridge.start();
		launch();
	}

	// a new process: the app's static singletons are gone, its files stay
	void launch() throws Exception {
		if (activity != null) {
			// The old activity is destroyed before a new one is built over the same files.
			controller.pause().stop().destroy();
		}
		BundleDownloaderService service = (BundleDownloaderService) instance(BundleDownloaderService.class).get(null);
		if (service != null) {
			// Stops the old service's repeating work so it cannot run on into the new launch.
			service.iterationHandler.removeCallbacks(service.iterationRunnable);
		}
		LoadScreen loadScreen = (LoadScreen) instance(LoadScreen.class).get(null);
		if (loadScreen != null && loadScreen.timer != null) {
			loadScreen.timer.cancel();
		}
		for (Class<?> module : Arrays.asList(BundleDownloaderService.class, VideoPlayer.class, LoadScreen.class, URLOpener.class, SoftKeyboardDetector.class, PersistentStore.class, MainActivity.class)) {
			// Each listed class must declare a static field named instance, or getDeclaredField
			// throws NoSuchFieldException.
			instance(module).set(null, null);
		}
		// scripts is static, so it is cleared here to make counts refer to this launch only.
		RecordingWebView.scripts.clear();
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		// registerStats takes ints, hence the cap: 2^31 blocks of 4096 bytes are 8 TiB. Set before
		// setup so start-up already sees it.
		setFreeSpace(Math.min(Integer.MAX_VALUE, activity.getFilesDir().getUsableSpace() / 4096));
		controller.setup();
		// Grants whatever the activity asked for, as a user tapping allow would.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request != null) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
			int[] granted = new int[request.requestedPermissions.length];
			Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
			activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		}
		run(100);
		// Drains the intents started during launch, so later reads see only new ones.
		startedIntents();
	}

	// a module's static singleton
	static Field instance(Class<?> module) throws Exception {
		Field instance = module.getDeclaredField("instance");
		instance.setAccessible(true);
		return instance;
	}

	// StatFs knows no space unless told; Robolectric counts in blocks of 4096 bytes
	void setFreeSpace(long blocks) {
		// The same count serves as total, free and available blocks.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) blocks, (int) blocks, (int) blocks);
	}

	WebView webView() {
		FrameLayout frame = activity.findViewById(R.id.frameLayout);
		return (WebView) frame.getChildAt(0);
	}

	ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	// the web view calls the bridge on its own looper thread, JavaBridge
	String post(final String message) throws Exception {
		// Written on the bridge thread. countDown before await makes the answer visible here.
		final String[] response = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(bridge.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				response[0] = activity.postMessage(message);
				done.countDown();
			}
		});
		// Waits without a timeout, so a call that never returns hangs the test.
		done.await();
		return response[0];
	}

	// lets the main looper and the background work run for a while, with the clock following
	void run(long millis) throws InterruptedException {
		// Each pass moves the looper clock 20 ms and sleeps 20 ms so background threads progress.
		// Even 0 ms runs one pass.
		long end = System.nanoTime() + millis * 1000000L;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		} while (System.nanoTime() < end);
	}

	List<String> startedIntents() {
		List<String> intents = new ArrayList<String>();
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			intents.add(intent.toUri(0));
		}
		return intents;
	}

	// a tap of the user's on the middle of the screen
	void tap() {
		View decor = activity.getWindow().getDecorView();
		float x = decor.getWidth() / 2f, y = decor.getHeight() / 2f;
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	// runs until the condition holds, for at most the given time
	boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.nanoTime() + millis * 1000000L;
		// The condition is checked before the deadline, so one that holds at once gives true even
		// for 0 ms.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				return false;
			}
			run(20);
		}
		return true;
	}

	// how often the app fired the document event in the web view
	static int fired(String event) {
		// The closing quote keeps "pause" from also matching an event such as "pause_x".
		return evaluated("new CustomEvent(\"" + event + "\"");
	}

	// how many scripts the app evaluated in the web view hold all the given parts
	static int evaluated(String... parts) {
		int count = 0;
		// A synchronized list must be locked by hand while it is iterated.
		synchronized (RecordingWebView.scripts) {
			for (String script : RecordingWebView.scripts) {
				boolean all = true;
				for (String part : parts) {
					// The parts may appear anywhere in the script, in any order.
					all &= script.contains(part);
				}
				if (all) {
					count++;
				}
			}
		}
		return count;
	}
}
