package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

/**
 * Copies each location fix into the tracker; GPS fixes are preferred and network fixes are treated
 * as fallback.
 */
final class LocationHandler implements LocationListener {
    final CellTracker tracker;

    LocationHandler(CellTracker o) {
        tracker = o;
    }

    @Override
    public final void onLocationChanged(Location location) {
        final String provider = location.getProvider();
        final boolean useLocation;

        // Only the GPS provider counts as preferred; every other provider, network included, is
        // fallback.
        if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
            useLocation = true;
        } else {
            useLocation = false;
        }

        final Bundle bundle = location.getExtras();
        // Cleared first so a fix without extras does not keep the previous fix's network type.
        tracker.networkLocationType = tracker.networkLocationSource = null;
        if (bundle != null) {
            final int size = bundle.size();
            if (size > 0) {
                if (CellTracker.DEBUG) {
                    final Set<String> keys = bundle.keySet();
                    final String s = "EXTRA BUNDLE for " + provider + " " + bundle + " size " + size + " keySet " + keys;
                    Log.i("onLocationChanged", s);
                }
                tracker.travelState = bundle.getString("travelState");
                if (tracker.travelState != null) {
                    Log.i("onLocationChanged", "travelState " + tracker.travelState);
                }
                // getInt returns 0 when there is no "satellites" key.
                tracker.satellitesUsed = bundle.getInt("satellites");

                tracker.networkLocationType = bundle.getString("networkLocationType");
                tracker.networkLocationSource = bundle.getString("networkLocationSource");
                tracker.wifiLocation = (tracker.networkLocationType != null) && (tracker.networkLocationType.compareTo("wifi") == 0);
                if (CellTracker.DEBUG) {
                    Log.i("onLocationChanged",
                            "bWiFi " + tracker.wifiLocation + " networkLocationType " + tracker.networkLocationType + " networkLocationSource " + tracker.networkLocationSource);
                }
            }
        } else {
            if (CellTracker.LOG)
                Log.e("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");
        }
        // Wall-clock time of receipt, kept apart from fixTime, the fix's own time.
        tracker.updateTime = System.currentTimeMillis();

        // If I've received a previous update from preferred location and a new one has come
        // from the fallback, ignore the fallback but only if it's within 100 seconds.
        if (!useLocation && tracker.gpsLocation && (tracker.updateTime < tracker.fixTime + 100000L)) {
            if (CellTracker.LOG)
                Log.w("onLocationChanged", "Got fallback update soon after preferred update, ignoring");
            return;
        } else {
            // The provider is only recorded for fixes that are accepted.
            tracker.locationProvider = provider;
        }
        tracker.gpsLocation = useLocation;
        tracker.fixTime = location.getTime(); // Time in msec since epoch

        CellTracker.latitude = location.getLatitude();
        CellTracker.longitude = location.getLongitude();
        // Round at 6 dp:
        final int iLat = (int) Math.round(CellTracker.latitude * 1000000.0);
        final int iLon = (int) Math.round(CellTracker.longitude * 1000000.0);
        CellTracker.latitude = iLat / 1000000.0;
        CellTracker.longitude = iLon / 1000000.0;

        // Network fixes only set the location key when none exists yet, so a GPS-derived key is
        // not replaced by a less accurate one.
        if (tracker.gpsLocation || (tracker.currentLocationKey == null)) {
            tracker.currentLocationKey = CellTracker.locationKey(CellTracker.latitude, CellTracker.longitude);
        }

        tracker.altitude = location.getAltitude();
        tracker.accuracy = location.getAccuracy();
        tracker.speed = location.getSpeed();
        tracker.bearing = location.getBearing();
        tracker.speed = (float) (Math.round(tracker.speed * 1000.0f) / 1000.0); // 3dp
        tracker.bearing = (float) (Math.round(tracker.bearing * 10.0f) / 10.0); //  1dp

        if (tracker.gpsLocation) {
            if (CellTracker.GPS_LOG && (tracker.gpsLogWriter != null)) {
                String s = "GPS LL " + tracker.fixTime + " lat " + CellTracker.latitude + " lon " + CellTracker.longitude
                        + " alt " + tracker.altitude;
                s += " acc " + tracker.accuracy + " vel " + tracker.speed + " bea " + tracker.bearing;
                tracker.writeGpsLog(s + "\n");
            }
            // If we have a previous location use it to determine whether to update.
            if ((tracker.lastLatitude != 0.0) && (tracker.lastLongitude != 0.0)) {
                tracker.lastDistance = CellTracker.distance(tracker.lastLatitude, tracker.lastLongitude, CellTracker.latitude, CellTracker.longitude);
                // A GPS fix that moved less than its accuracy is skipped while the previous fix
                // was GPS and no base station is known; skippedFixes counts up on each check, so
                // at most 8 are dropped until something resets it elsewhere.
                if (tracker.lastDistance < tracker.accuracy && tracker.skippedFixes++ < 8 && tracker.lastGpsLocation && !tracker.baseStationKnown)
                    return; // Disallow
            }
            //Allow the update and set the last location.
            tracker.lastLatitude = CellTracker.latitude;
            tracker.lastLongitude = CellTracker.longitude;
            tracker.onGpsFix();
        } else {
            if (CellTracker.LOG) {
                String s1 = "NETWORK";
                if (tracker.networkLocationType != null) s1 = tracker.networkLocationType.toUpperCase(Locale.US);
                String s = s1 + " " + CellTracker.latitude + " " + CellTracker.longitude;
                // dT is fix time minus receipt time, usually 0 or negative.
                s += " R " + tracker.accuracy + " dT " + (tracker.fixTime - tracker.updateTime);
                Log.i("onLocationChanged", s);
            }
        }
        // Set only for fixes that reach this point, so the skip check above sees the last accepted
        // fix.
        tracker.lastGpsLocation = tracker.gpsLocation;

        if (CellTracker.DEBUG) {
            String s = "mTime " + tracker.updateTime + " gTime " + tracker.fixTime + " for " + provider;
            s += " (" + (tracker.fixTime - tracker.updateTime) + ")";
            Log.d("onLocationChanged", s);
        }
        tracker.onLocationUpdated();

        tracker.updateStatus(true);
        tracker.updateCellDisplay(false, tracker.currentCell);
        if (tracker.baseStationKnown && CellTracker.LOG) Log.w("onLocationChanged", "bsLat/bsLon " + tracker.bsLat + " " + tracker.bsLon);
        // A known base station location triggers a further update request on every accepted fix.
        if (tracker.baseStationKnown) tracker.requestUpdate(2);

        tracker.signalRating = tracker.evaluateSignal(tracker.passiveSignalQuality);
        tracker.showSignal(tracker.baseStationKnown, tracker.signalRating);

        if (CellTracker.COUNT_UPDATES && (tracker.updateCounter != null)) {
            // Was the location derived from network, wifi or gps?
            final UpdateReason ulocation;
            if (tracker.gpsLocation) {
                ulocation = UpdateReason.GPS;
            } else {
                if (tracker.wifiLocation) {
                    ulocation = UpdateReason.WIFI;
                } else {
                    ulocation = UpdateReason.NETWORK;
                }
            }

            tracker.countUpdate(ulocation);
        }
        if (tracker.autoZoom) tracker.zoomToFit();
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

        if (CellTracker.LOG) Log.w("onStatusChanged", provider + " status: " + CellTracker.statusName(status) + " " + status);
    }

    @Override
    public final void onProviderEnabled(String provider) {
        // Called by the LocationManager service which enables the provider.
        if (CellTracker.LOG) Log.w("onProviderEnabled", provider + " enabled");
    }

    @Override
    public final void onProviderDisabled(String provider) {

        if (CellTracker.LOG) Log.w("onProviderDisabled", provider + " disabled");

        // Called by the LocationManager service which disables the provider.
        tracker.locationProvider = "none";
        CellTracker.latitude = 0.0;
        CellTracker.longitude = 0.0;
        tracker.altitude = 0.0;
        tracker.lastLatitude = 0.0;
        tracker.lastLongitude = 0.0;
        tracker.accuracy = 0.0F;
        tracker.speed = 0.0F;
        tracker.bearing = 0.0F;
        tracker.fixTime = 0;

        tracker.onLocationCleared();
    }
}
