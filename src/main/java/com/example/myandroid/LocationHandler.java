/*
 * Receives location fixes and provider changes from LocationManager and records them in the shared
 * CellTracker and its static base coordinates. Each fix is classed as GPS or fallback by its
 * provider, and its extras are read for satellite and network-location details. A fallback fix
 * arriving within 100 seconds of a GPS fix is dropped. Accepted fixes are rounded to six decimals
 * and may set the map target; GPS fixes also pass a small-movement filter before onGpsFix. Display
 * lines, the base-station overlay, the cell log and map centring are then refreshed in that order.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;
import java.util.Set;

final class LocationHandler implements LocationListener {
    final CellTracker tracker;

    LocationHandler(CellTracker o) {
        tracker = o;
    }

    @Override
    public final void onLocationChanged(Location location) {
        final String provider = location.getProvider();
        final boolean useLocation;

        // Only the GPS provider counts as preferred; a fix from any other provider is a fallback.
        if (provider.compareTo(LocationManager.GPS_PROVIDER) == 0) {
            useLocation = true;
        } else {
            useLocation = false;
        }

        final Bundle bundle = location.getExtras();
        // Network details are cleared first so values from an earlier fix do not survive a fix
        // that has no extras.
        tracker.networkLocationType = tracker.networkLocationSource = null;
        tracker.wifiLocation = false;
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
                // Bundle.getInt returns 0 for a missing key, so a fix without a satellites extra
                // sets the in-use count to 0.
                tracker.satsInUse = bundle.getInt("satellites");

                tracker.networkLocationType = bundle.getString("networkLocationType");
                tracker.networkLocationSource = bundle.getString("networkLocationSource");
                // WiFi is flagged only when the type is exactly "wifi", matching case.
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
        // Wall-clock time of receipt, kept apart from gpsTimeRef, the fix's own time.
        tracker.utcTime = System.currentTimeMillis();

        // If I've received a previous update from preferred location and a new one has come
        // from the fallback, ignore the fallback but only if it's within 100 seconds.
        if (!useLocation && tracker.gpsLocation && (tracker.utcTime < tracker.gpsTimeRef + 100000L)) {
            // For example, after a GPS fix stamped T, a network fix received at T+60 s is dropped
            // and one received at T+120 s is used.
            if (CellTracker.LOG)
                Log.w("onLocationChanged", "Got fallback update soon after preferred update, ignoring");
            return;
        } else {
            tracker.provider = provider;
        }
        // gpsLocation is overwritten only after the fallback check, because that check needs the
        // previous fix's type.
        tracker.gpsLocation = useLocation;
        tracker.gpsTimeRef = location.getTime(); // Time in msec since epoch

        CellTracker.baseLatitude = location.getLatitude();
        CellTracker.baseLongitude = location.getLongitude();
        // Round at 6 dp:
        final int iLat = (int) Math.round(CellTracker.baseLatitude * 1000000.0);
        final int iLon = (int) Math.round(CellTracker.baseLongitude * 1000000.0);
        // For example, 51.50735149 rounds to 51507351 and back to 51.507351.
        CellTracker.baseLatitude = iLat / 1000000.0;
        CellTracker.baseLongitude = iLon / 1000000.0;

        // Network fixes only set the map target when none exists yet, so a GPS-derived target is
        // not replaced by a less accurate one.
        if (tracker.gpsLocation || (tracker.targetPoint == null)) {
            tracker.targetPoint = CellTracker.toGeoPoint(CellTracker.baseLatitude, CellTracker.baseLongitude);
        }

        tracker.gpsAltitude = location.getAltitude();
        tracker.gpsAccuracy = location.getAccuracy();
        tracker.gpsVelocity = location.getSpeed();
        tracker.gpsAzimuth = location.getBearing();
        // For example, a speed of 1.23456 becomes 1.235 and a bearing of 123.46 becomes 123.5.
        tracker.gpsVelocity = (float) (Math.round(tracker.gpsVelocity * 1000.0f) / 1000.0); // 3dp
        tracker.gpsAzimuth = (float) (Math.round(tracker.gpsAzimuth * 10.0f) / 10.0); //  1dp

        if (tracker.gpsLocation) {
            if (CellTracker.gpsWriteEnabled && (tracker.gpsStream != null)) {
                String s = "GPS LL " + tracker.gpsTimeRef + " lat " + CellTracker.baseLatitude + " lon " + CellTracker.baseLongitude
                        + " alt " + tracker.gpsAltitude;
                s += " acc " + tracker.gpsAccuracy + " vel " + tracker.gpsVelocity + " bea " + tracker.gpsAzimuth;
                tracker.writeGpsRow(s + "\n");
            }
            // If we have a previous location use it to determine whether to update.
            if ((tracker.lastLatitude != 0.0) && (tracker.lastLongitude != 0.0)) {
                tracker.deltaR = CellTracker.distanceMeters(tracker.lastLatitude, tracker.lastLongitude, CellTracker.baseLatitude, CellTracker.baseLongitude);
                // A GPS fix that moved less than its reported accuracy is dropped while fewer than
                // 8 have been skipped, the previous fix was GPS and no base station is known;
                // accuracy 10 m with a 4 m move returns here. skippedFixes rises only when the
                // distance test passes, since && stops early. The base coordinates and target
                // point already hold the dropped fix.
                if (tracker.deltaR < tracker.gpsAccuracy && tracker.skippedFixes++ < 8 && tracker.lastGpsLocation && !tracker.hasBaseStation)
                    return; // Disallow
            }
            //Allow the update and set the last location.
            tracker.lastLatitude = CellTracker.baseLatitude;
            tracker.lastLongitude = CellTracker.baseLongitude;
            tracker.onGpsFix();
        } else {
            if (CellTracker.LOG) {
                String s1 = "NETWORK";
                if (tracker.networkLocationType != null) s1 = tracker.networkLocationType.toUpperCase(Locale.US);
                String s = s1 + " " + CellTracker.baseLatitude + " " + CellTracker.baseLongitude;
                s += " R " + tracker.gpsAccuracy + " dT " + (tracker.gpsTimeRef - tracker.utcTime);
                Log.i("onLocationChanged", s);
            }
        }
        // Recorded for the next call's skip filter, which drops only GPS fixes that follow a GPS
        // fix.
        tracker.lastGpsLocation = tracker.gpsLocation;

        if (CellTracker.DEBUG) {
            String s = "mTime " + tracker.utcTime + " gTime " + tracker.gpsTimeRef + " for " + provider;
            s += " (" + (tracker.gpsTimeRef - tracker.utcTime) + ")";
            Log.d("onLocationChanged", s);
        }
        tracker.updateLine4();

        tracker.updateLine5(true);
        tracker.updateLine1(false, tracker.networkPhoneType);
        if (tracker.hasBaseStation && CellTracker.LOG) Log.w("onLocationChanged", "bsLat/bsLon " + tracker.stationLat + " " + tracker.stationLon);
        if (tracker.hasBaseStation) tracker.updateLine6(2);

        // The sector is recomputed from the CDMA BID and passed to the overlay with the
        // base-station flag.
        tracker.sector = tracker.updateSector(tracker.cdmaBid);
        tracker.showBaseOverlay(tracker.hasBaseStation, tracker.sector);

        if (CellTracker.cellWriteEnabled && (tracker.cellStream != null)) {
            // Was the location derived from network, wifi or gps?
            final UpdateReason ulocation;
            // The log row's reason is GPS first, then WiFi, then plain network.
            if (tracker.gpsLocation) {
                ulocation = UpdateReason.GPS;
            } else {
                if (tracker.wifiLocation) {
                    ulocation = UpdateReason.WIFI;
                } else {
                    ulocation = UpdateReason.NETWORK;
                }
            }

            tracker.writeCellRow(ulocation);
        }
        // Recentring runs last, after all tracker fields for this fix are set.
        if (tracker.centering) tracker.recenterMap(false);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {

        if (CellTracker.LOG) Log.w("onStatusChanged", provider + " status: " + CellTracker.providerStatusName(status) + " " + status);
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
        tracker.provider = "none";
        // These resets apply whichever provider was disabled, and the zeroed last coordinates make
        // the next GPS fix skip the movement filter.
        CellTracker.baseLatitude = 0.0;
        CellTracker.baseLongitude = 0.0;
        tracker.gpsAltitude = 0.0;
        tracker.lastLatitude = 0.0;
        tracker.lastLongitude = 0.0;
        tracker.gpsAccuracy = 0.0F;
        tracker.gpsVelocity = 0.0F;
        tracker.gpsAzimuth = 0.0F;
        tracker.gpsTimeRef = 0;

        tracker.updateLine4();
    }
}
