/*
 * Stand-in for Play Core's Task (com.google.android.play.core.tasks), part of an app-store service
 * that no registry serves in this form. The stand-in's tasks have succeeded when they are handed
 * out, so each listener that fits is called as it is added.
 */
package com.google.android.play.core.tasks;

public class Task<ResultT> {
	private final ResultT result;

	public Task(ResultT result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public ResultT getResult() {
		return result;
	}

	public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
		listener.onComplete(this);
		return this;
	}

	/**
	 * Never called here; Play Core tasks can fail.
	 */
	public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
		return this;
	}

	public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
		listener.onSuccess(result);
		return this;
	}
}
