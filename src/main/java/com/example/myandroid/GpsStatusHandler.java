package com.example.myandroid;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.util.Log;

final class GpsStatusHandler implements GpsStatus.Listener {

	final CellTracker tracker;
	
	GpsStatusHandler(CellTracker o) {
		tracker =o;
	}

	@Override
	public final void onGpsStatusChanged(int event) {
		// Called by the LocationManager service which handles the status.

		final GpsStatus gpsStatus = tracker.locationManager.getGpsStatus(null);
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
			tracker.satsVisible = tracker.satsInUse = 0;
			tracker.gpsState = tracker.readGpsState();
			if (CellTracker.LOG) Log.i("onGpsStatusChanged", "GPS SL STARTED");
			if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) tracker.writeGpsRow("GPS SL STARTED" + "\n");
			break;
		case GpsStatus.GPS_EVENT_STOPPED:
			tracker.satsVisible = tracker.satsInUse = 0;
			tracker.gpsState = tracker.readGpsState();
			if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null))  tracker.writeGpsRow("GPS SL STOPPED" + "\n");
			if (CellTracker.LOG) Log.w("onGpsStatusChanged", "GPS SL STOPPED");
			break;
		case GpsStatus.GPS_EVENT_FIRST_FIX: {
			// getTimeToFirstFix is in milliseconds, so 12345 is logged as 12.345 sec.
			final String s1 = "GPS SL TimetoFirstFix " + (gpsStatus.getTimeToFirstFix() / 1000.0) + " sec";
			if (CellTracker.LOG) Log.w("onGpsStatusChanged", s1);
			if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) tracker.writeGpsRow(s1 + "\n");
			break;
		}
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			final Iterable<GpsSatellite> slist = gpsStatus.getSatellites();

			// This pass only counts satellites; the detailed rows below iterate getSatellites a
			// second time.
			int iUsed = 0;
			int iTot = 0;
			for (GpsSatellite satellite : slist) {
				if (satellite.usedInFix()) {iUsed++;}
				satellite.hasAlmanac();
				satellite.hasEphemeris();
				iTot++;
			}
			tracker.satsVisible = iTot;
			tracker.satsInUse = iUsed;

			final String s = "GPS SL List of " + tracker.satsVisible + " satellites (" + iUsed + " used in fix):";
			if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) tracker.writeGpsRow(s + "\n");
			if (CellTracker.SATELLITE_LOG) {
				for (GpsSatellite satellite : gpsStatus.getSatellites()) 			{
					final int prn;

					float azi;
					float ele;

					prn = satellite.getPrn();

					final float snr = satellite.getSnr();

					azi = satellite.getAzimuth();
					ele = satellite.getElevation();

					final boolean used = satellite.usedInFix();

					final boolean alm = satellite.hasAlmanac();

					final boolean eph = satellite.hasEphemeris();

					final StringBuilder sb = new StringBuilder(128);
					sb.append("GPS PR ");
					// Fixed-width padding keeps the columns aligned: PRN 7 becomes " 7", an
					// azimuth of 5.0 gets two leading spaces and 45.0 gets one.
					if (prn < 10) sb.append(" ");
					sb.append(prn);
					sb.append(" A=");
					sb.append(alm ? "Y" : "N");
					sb.append(" E=");
					sb.append(eph ? "Y" : "N");
					sb.append(" U=");
					sb.append(used ? "Y" : "N");
					sb.append(" SNR ");
					// Whole SNR values print as integers, so 23.0 gives 23 and 7.0 gives " 7";
					// fractional values print in full float form.
					if (CellTracker.isWhole(snr)) {
						if (snr < 10.0f) sb.append(" ");
						sb.append((int) snr);
					}
					else {
						sb.append(snr);
					}
					sb.append(" azi ");
					if (azi < 10.0f) sb.append("  "); else if (azi < 100.0f) sb.append(" ");
					sb.append(azi);
					sb.append(" ele ");
					if (ele < 10.0f) sb.append(" ");
					sb.append(ele);
					
					final String s1 = sb.toString();
					if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) tracker.writeGpsRow(s1 + "\n");
				}
			}
			if (tracker.satsVisible != tracker.lastSatellitesInView || tracker.satsInUse != tracker.lastSatellitesUsed) {
				tracker.updateLine5(false);
				tracker.lastSatellitesInView = tracker.satsVisible;
				tracker.lastSatellitesUsed = tracker.satsInUse;
			}
			break;
		}
	} // onGpsStatusChanged
} // GpsStatusHandler
