/*
 * Stand-in for Play Core's OnSuccessListener (com.google.android.play.core.tasks), part of an app-store service
 * that no registry serves in this form.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
	void onSuccess(ResultT result);
}
