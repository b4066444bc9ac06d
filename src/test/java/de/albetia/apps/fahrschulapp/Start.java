package de.albetia.apps.fahrschulapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The app's start: MainActivity launched by Robolectric, then each line of the file named by
// -Dmessages handed to the bridge as the page would. Lines starting with @ are the host's or the
// user's: @wait SECONDS, @pause, @resume, @back, @link URL (a link followed on the page),
// @touch (a tap on the middle of the screen),
// @views (what the screen shows), @files (the app's files), @restart (a new launch on the same files).
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		System.out.println("loaded: " + shadowOf(host.webView()).getLastLoadedUrl());
		int seen = 0;
		// Each line is one message for the bridge or one @ command; blank lines are skipped.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
			if (line.trim().isEmpty()) {
				continue;
			}
			System.out.println("> " + line);
			if (line.equals("@restart")) {
				host.launch();
				// launch clears the recorded scripts, so printing starts again from the first.
				seen = 0;
				System.out.println("loaded: " + shadowOf(host.webView()).getLastLoadedUrl());
			} else if (line.startsWith("@wait")) {
				// "@wait 3" gives substring "3", which is 3000 ms. Only whole seconds parse.
				host.run(Long.parseLong(line.substring(5).trim()) * 1000);
			} else if (line.equals("@pause")) {
				host.controller.pause();
			} else if (line.equals("@resume")) {
				host.controller.resume();
			} else if (line.equals("@back")) {
				host.activity.onBackPressed();
			} else if (line.startsWith("@link")) {
				WebView webView = host.webView();
				shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, line.substring(5).trim());
				System.out.println("loaded: " + shadowOf(webView).getLastLoadedUrl());
			} else if (line.equals("@touch")) {
				host.tap();
			} else if (line.equals("@files")) {
				try (Stream<Path> files = Files.walk(host.activity.getFilesDir().toPath())) {
					// The cast lets the stream be walked with for-each; the try closes the walk.
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						System.out.println("file: " + host.activity.getFilesDir().toPath().relativize(file) + " " + Files.size(file) + " bytes");
					}
				}
			} else if (line.equals("@views")) {
				ViewGroup content = host.content();
				for (int i = 0; i < content.getChildCount(); i++) {
					View view = content.getChildAt(i);
					String shown = view.getVisibility() == View.VISIBLE ? "visible" : "hidden";
					String extra = view instanceof VideoView ? " uri=" + shadowOf((VideoView) view).getVideoURIString() + " playing=" + ((VideoView) view).isPlaying() : "";
					System.out.println("view: " + view.getClass().getSimpleName() + " " + shown + " alpha=" + view.getAlpha() + extra);
				}
			} else {
				System.out.println("< " + host.post(line));
			}
			// Every line, command or message, is followed by 1 s of running, so "@wait 2" takes 3
			// s in all.
			host.run(1000);
			List<String> scripts = RecordingWebView.scripts;
			synchronized (scripts) {
				// Prints only the scripts added since the last line.
				for (; seen < scripts.size(); seen++) {
					System.out.println("js: " + scripts.get(seen));
				}
			}
			for (String intent : host.startedIntents()) {
				System.out.println("intent: " + intent);
			}
		}
	}
}
