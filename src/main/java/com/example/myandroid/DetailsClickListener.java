package com.example.myandroid;

import android.content.DialogInterface;

/**
 * Sets CellTracker.showDetails to the flag fixed at creation, whichever button is given.
 */
final class DetailsClickListener implements DialogInterface.OnClickListener {
	final CellTracker tracker;
	final boolean show;
	DetailsClickListener (CellTracker tracker, boolean show) {
		this.tracker = tracker;
		this.show = show;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Lines 4, 5 and 6 add their details from the next update on.
		tracker.showDetails = show;
	}
}
