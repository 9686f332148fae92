/*
 * A long press dims the screen at once to brightness 0 while keeping it on, cancels the pending
 * timed dim and records the current time in lastDimMillis.
 */
package com.example.myandroid;

import android.util.Log;
import android.view.View;
import android.view.WindowManager;

final class ScreenDimLongClickListener implements View.OnLongClickListener {

	final CellTracker tracker;
	ScreenDimLongClickListener (CellTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public final boolean onLongClick(View v) {
		WindowManager.LayoutParams lp = tracker.getWindow().getAttributes();
		lp.flags|=WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.screenBrightness=0.0f;
		tracker.getWindow().setAttributes(lp);
		// Removing dimTask stops the timed dim from running later and resetting lastDimMillis to
		// 0.
		tracker.handler.removeCallbacks(tracker.dimTask);
		tracker.lastDimMillis =  System.currentTimeMillis();
		if (CellTracker.DEBUG)
			Log.w("mLongClickLastListener", "Screen Dimmed");
		return true;
	}

}
