/*
 * Stand-in for Play Core's ReviewInfo (com.google.android.play.core.review), part of an app-store
 * service that no registry serves in this form.
 */
package com.google.android.play.core.review;

public class ReviewInfo {
}
