package com.example.myandroid;

import android.util.Log;

/*
 * On the first GPS fix, centre the map on the actual position and
 * restore the configured zoom level.
 */

final class FirstFixTask implements Runnable {
	final CellTracker tracker;

	FirstFixTask(CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final void run() {
		tracker.mapView.setSatellite(tracker.satellite);
		// Assumes myLocation already has a fix; this task runs when the first fix arrives.
		tracker.mapController.animateTo(tracker.myLocation.getMyLocation());
		// Remembers the zoom the map is actually at, so setZoom is called only when it differs.
		tracker.zoomOld = tracker.mapView.getZoomLevel();
		if (CellTracker.verbose)
			Log.w("onFirstFix", "mZoomOld "+tracker.zoomOld+" mZoom "+tracker.zoom);
		if (tracker.zoomOld != tracker.zoom) {
			tracker.mapController.setZoom(tracker.zoom);
			if (CellTracker.verbose)
				Log.w("onFirstFix", "adjusting zoom "+tracker.zoomOld+" -> "+tracker.zoom);
			// Keeps zoomOld in step with the zoom just applied.
			tracker.zoomOld = tracker.zoom;
		}
		// Done last so tiles load for the final centre and zoom.
		tracker.mapView.preLoad();  // load the tiles around the actual position
	}
}
