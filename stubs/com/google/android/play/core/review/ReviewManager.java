/*
 * Stand-in for Play Core's ReviewManager (com.google.android.play.core.review), part of an
 * app-store service that no registry serves in this form. There is no store here: the request
 * answers with a ReviewInfo and the launch completes without showing anything.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
	public Task<ReviewInfo> requestReviewFlow() {
		return new Task<ReviewInfo>(new ReviewInfo());
	}

	/**
	 * Completes at once and shows nothing, unlike Play, which may show a review dialog.
	 */
	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new Task<Void>(null);
	}
}
