/*
 * Stand-in for Crosswalk's XWalkActivity (org.xwalk.core), a web engine that no registry serves.
 * There is no engine to load here: onXWalkReady() is called once, at the first onResume, after
 * onCreate has run.
 */
package org.xwalk.core;

import android.app.Activity;

public abstract class XWalkActivity extends Activity {
	private boolean xWalkReadyCalled = false;

	protected abstract void onXWalkReady();

	@Override
	protected void onResume() {
		super.onResume();
		if (!xWalkReadyCalled) {
			xWalkReadyCalled = true;
			onXWalkReady();
		}
	}
}
