package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

final class BatteryReceiver extends BroadcastReceiver {

    final CellTracker tracker;

    BatteryReceiver(CellTracker o) {
        tracker = o;
    }

    @Override
    public final void onReceive(Context c, Intent intent) {
        final String iAction = intent.getAction();
        // s starts as the action's display name and is extended only in the connectivity and
        // airplane-mode cases.
        String s = CellTracker.actionName(iAction);
        switch (iAction) {
            case Intent.ACTION_BATTERY_CHANGED:
                final int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                // The plug state goes straight onto the tracker; 0, the default when the extra is
                // missing, is also the value for running on battery.
                tracker.powerSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                final int iLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int iScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
                if (iScale > 0) {
                    // Integer division scales the level to a percentage, so level 199 on scale 200
                    // gives 99, not 99.5.
                    tracker.batteryLevel = 100*iLevel/iScale;
                } else {
                    if (iLevel >=0 && iLevel <= 100) { //Assume iLevel is a percentage value
                        tracker.batteryLevel = iLevel;
                    }
                    else { // No usable scale or level
                        tracker.batteryLevel = 50; // Give it a default so processing can occur.
                    }
                }
                // EXTRA_VOLTAGE is in millivolts and EXTRA_TEMPERATURE in tenths of a degree
                // Celsius, so 3850 becomes 3.85 V and 312 becomes 31.2 C.
                tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;
                tracker.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
                tracker.batteryInfo = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                tracker.updateLine9();
                // Each check below stops updates and shows its message before calling exitApp with
                // a reason code for the cause; they are separate ifs, so more than one can run for
                // one broadcast.
                if (tracker.batteryLevel <= 9) {
                    tracker.stopUpdates();
                    String message = "Battery low (" + tracker.batteryLevel + "% " + tracker.batteryVoltage + " V)";
                    tracker.showMessage(message, 0);
                    tracker.exitApp(message, UpdateReason.BLOW);
                }
                if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
                    tracker.stopUpdates();
                    String message = "Battery overheat (" + tracker.batteryTemperature + " C)";
                    tracker.showMessage(message, 0);
                    tracker.exitApp(message, UpdateReason.THIGH);
                }
                if (tracker.batteryTemperature >= 55) {
                    tracker.stopUpdates();
                    String message = "Battery too hot (" + tracker.batteryTemperature + " C)";
                    tracker.showMessage(message, 0);
                    tracker.exitApp(message, UpdateReason.THIGH);
                }
                break;
            case Intent.ACTION_BATTERY_LOW:
                // The system low-battery broadcast exits with VLOW, which is separate from the
                // level-based BLOW check above.
                tracker.stopUpdates();
                tracker.showMessage("Battery low", 0);
                tracker.exitApp("Battery low", UpdateReason.VLOW);
                break;
            case Intent.ACTION_BATTERY_OKAY:
                tracker.showMessage("Battery OKAY", 0);
                // Battery-okay restarts the updates that the low-battery paths stop.
                tracker.startUpdates();
                break;
            // Plug and unplug broadcasts are handled as no-ops so they do not reach the
            // unknown-action default.
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                final boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                final boolean bNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                final String strReason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                final String strExtra = intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO);
                // Details are added to s only when logging is on, and s is then written out as one
                // warning line.
                if (CellTracker.LOG) s += " FailOver: " + isFailover + " NoConnectivity: " + bNoConnectivity;
                if (CellTracker.LOG) {
                    s += " ExtraReason: " + strReason + " ExtraExtra: " + strExtra;
                }
                final NetworkInfo oi = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
                if (oi != null)
                    if (CellTracker.LOG) s += " Other network " + CellTracker.describeNetwork(oi);
                // The active network is looked up from the tracker's ConnectivityManager, not
                // taken from the intent; it is null when there is no active network and is passed
                // to describeNetwork as is.
                final NetworkInfo ni = tracker.connectivityManager.getActiveNetworkInfo();
                if (CellTracker.LOG) s += " " + CellTracker.describeNetwork(ni);
                if (CellTracker.LOG) Log.w("onReceive", s);
                // EXTRA_NETWORK_TYPE is read only on API 17 and later, and the network it names is
                // looked up only to log which network caused the broadcast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    final int iType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, 0);
                    final NetworkInfo oni = tracker.connectivityManager.getNetworkInfo(iType);

                    if (CellTracker.LOG) Log.w("onReceive", CellTracker.actionName(iAction) + " Action caused by " + CellTracker.describeNetwork(oni));
                }
                tracker.refreshIpInfo();
                if (tracker.isGsm) {
                    // When either serving-cell code is negative, the SIM's MCC and MNC are sent
                    // with the GSM LAC and CID instead.
                    if (tracker.cellMcc < 0 || tracker.cellMnc < 0) {
                        tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
                    } else {
                        tracker.requestMmapLocation(tracker.cellMcc, tracker.cellMnc, tracker.gsmLac, tracker.gsmCid, true);
                    }
                } else {
                    // The CDMA path sends network MCC, SID, NID and BID in the same four slots,
                    // with false where the GSM path passes true.
                    tracker.requestMmapLocation(tracker.networkMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid, false);
                }
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                // The state comes from the broadcast's "state" extra, false if absent; the message
                // is shown with code 1 instead of the 0 used for battery messages, then phone info
                // is refreshed.
                tracker.airplaneMode = intent.getBooleanExtra("state", false);
                s += " " + ((tracker.airplaneMode == true) ? "ON" : "OFF");
                tracker.showMessage(s, 1);
                if (CellTracker.LOG) Log.i("onReceive", s);
                tracker.refreshPhoneInfo();
                break;
            default:
                // Any other action replaces s and is logged as an error without touching the
                // tracker.
                s = "Unknown broadcast action " + iAction;
                Log.e("onReceive", s);
        }
    }
}
