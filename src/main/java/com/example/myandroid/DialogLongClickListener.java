/*
 * A long press shows the tracker's dialog if it is not already showing, and consumes the event.
 */
package com.example.myandroid;

import android.view.View;

final class DialogLongClickListener implements View.OnLongClickListener {
	final CellTracker tracker;
	DialogLongClickListener (CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final boolean onLongClick(View v) {
		if (!tracker.dialog.isShowing())
			tracker.dialog.show();
		return true;
	}
}
