/*
 * Timed dim: sets window brightness to 0 while keeping the screen on, so the display stays awake
 * but dark.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.WindowManager;

final class ScreenDimTask implements Runnable {

	final CellTracker tracker;
	ScreenDimTask (CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final void run() {
		WindowManager.LayoutParams lp=tracker.getWindow().getAttributes();
		lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.screenBrightness=0.0f;
		// Changes to the fetched attributes take effect only once they are set back on the window.
		tracker.getWindow().setAttributes(lp);
		// Resets lastDimMillis to 0 after a timed dim.
		tracker.lastDimMillis = 0;
		if (CellTracker.DEBUG)
			Log.w("screenDimTask", "Screen dimmed");
	}

}
