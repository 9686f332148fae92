/*
 * Receives NMEA sentences and, when NMEA writing is enabled and the GPS stream is open, writes
 * each one to it, prefixed with "NMEA" and its timestamp.
 */
package com.example.myandroid;

import android.location.GpsStatus;

final class NmeaReceiver implements GpsStatus.NmeaListener {
	final CellTracker tracker;
	NmeaReceiver (CellTracker tracker) {
		this.tracker = tracker;
	}
	@Override
	public final void onNmeaReceived(long timestamp, String nmea) {
		// Carriage returns are replaced by spaces before writing.
		final String NMEALine = "NMEA " + timestamp + " " + nmea;
		if (CellTracker.nmeaWriteEnabled && tracker.gpsStream != null)
			tracker.writeGpsRow(NMEALine.replace('\r',' '));
	}
}
