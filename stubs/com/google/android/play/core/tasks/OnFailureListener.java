/*
 * Stand-in for Play Core's OnFailureListener (com.google.android.play.core.tasks), part of an app-store service
 * that no registry serves in this form.
 */
package com.google.android.play.core.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
