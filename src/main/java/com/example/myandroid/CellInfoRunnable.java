/*
 * Fetches every cell the tracker's TelephonyManager currently reports and passes that list, with
 * true, to the listener's processCellInfos.
 */
package com.example.myandroid;

import android.telephony.CellInfo;

import java.util.List;

final class CellInfoRunnable implements Runnable {

    final CellTrackerListener host;

    CellInfoRunnable(CellTrackerListener o) {
        host = o;
    }

    @Override
    public final void run() {
        final List<CellInfo> ciList = host.tracker.telephonyManager.getAllCellInfo();
        host.processCellInfos(ciList, true);
    }

}
