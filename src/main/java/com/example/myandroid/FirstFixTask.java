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
		tracker.mapView.setSatellite(tracker.satelliteView);
		// Assumes myLocation already has a fix; this task runs when the first fix arrives.
		tracker.mapController.animateTo(tracker.myLocationOverlay.getMyLocation());
		// Remembers the zoom the map is actually at, so setZoom is called only when it differs.
		tracker.currentZoom = tracker.mapView.getZoomLevel();
		if (CellTracker.DEBUG)
			Log.w("onFirstFix", "mZoomOld "+tracker.currentZoom+" mZoom "+tracker.savedZoom);
		if (tracker.currentZoom != tracker.savedZoom) {
			tracker.mapController.setZoom(tracker.savedZoom);
			if (CellTracker.DEBUG)
				Log.w("onFirstFix", "adjusting zoom "+tracker.currentZoom+" -> "+tracker.savedZoom);
			// Keeps currentZoom in step with the zoom just applied.
			tracker.currentZoom = tracker.savedZoom;
		}
		// Done last so tiles load for the final centre and zoom.
		tracker.mapView.preLoad();  // load the tiles around the actual position
	}
}
