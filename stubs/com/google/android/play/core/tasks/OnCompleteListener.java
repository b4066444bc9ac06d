/*
 * Stand-in for Play Core's OnCompleteListener (com.google.android.play.core.tasks), part of an app-store service
 * that no registry serves in this form.
 */
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
	void onComplete(Task<ResultT> task);
}
