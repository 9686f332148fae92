/*
 * Turns Android telephony callbacks into field updates on one shared CellTracker. Location and
 * cell-info callbacks set the GSM or CDMA cell IDs and work out a base station position. Signal
 * callbacks store GSM, CDMA, EVDO and LTE readings, and data connection callbacks store the
 * network type and data state. After writing the fields, each callback redraws the tracker's
 * display lines. When enabled, it also writes a cell row tagged with an UpdateReason and calls
 * sendUpdate. The CDMA path keeps previous SID/NID/BID/sector values on the tracker between calls
 * so it can compute a turn indicator, so the order of reads and updates in that branch matters.
 */
package com.example.myandroid;

import android.media.ToneGenerator;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.util.Pair;

import java.util.List;

/**
 * All results go into tracker fields rather than into this object, so callers read them from the
 * tracker after a callback runs.
 */
final class CellTrackerListener extends PhoneStateListener {

    /**
     * One instance, built with this listener, is reused for every delayed post made from
     * onSignalStrengthsChanged.
     */
    private Runnable cellInfoPoller = new CellInfoRunnable(this);

    /**
     * The shared target of every callback: each one reads and overwrites its fields. It is set
     * once in the constructor.
     */
    final CellTracker tracker;

    CellTrackerListener(CellTracker tracker) {

        this.tracker = tracker;
    }

    /**
     * Works in four steps: clear the position state, fill the IDs for the location's type, refresh
     * display and overlay, then optionally write a BASE row and send an update. A location that is
     * neither GSM nor CDMA stops after clearing the IDs.
     */
    @Override
    public final void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        if (cellLocation != null) {
            Log.v("onCellLocationChanged", "cellLocation " + cellLocation.toString());
            // Both timestamps get the same reading, so utcTime always matches the most recent
            // callback of any kind.
            tracker.utcTime = tracker.cellTimeRef = System.currentTimeMillis();
            // MAX_VALUE marks "no raw position". updateBaseStationLocation then skips the
            // correction branch, and a GSM location keeps hasBaseStation false because it never
            // reads a base station position.
            tracker.rawLat = tracker.rawLon = Integer.MAX_VALUE;
            // These flags are cleared before branching so a station found for the previous cell is
            // not shown for this one. Only updateBaseStationLocation, reached in the CDMA branch,
            // sets them again.
            tracker.hasBaseStation = false;
            tracker.stationFixed = tracker.stationFromTable = false;
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gcl = (GsmCellLocation)cellLocation;
                String gsmLocationString = gcl.toString();
                Log.i("onCellLocationChanged","instance of GsmCellLocation " + gsmLocationString);
                if (CellTracker.DEBUG) {
                    Log.e("onCellLocationChanged","gsmLocationString [LAC, CID, PSC]: " + gsmLocationString);
                }
                // split the CID into its low part and the upper 16 bits
                tracker.gsmCid = gcl.getCid();
                // For example, CID 0x01A2B3C4 gives gsmCellCode 0xB3C4 (46020) and cidHigh 0x01A2
                // (418). The unsigned shift makes a CID of -1 give cidHigh 65535 rather than -1.
                tracker.gsmCellCode = tracker.gsmCid & 0xFFFF;
                tracker.cidHigh = tracker.gsmCid >>> 16;
                tracker.gsmLac = gcl.getLac();
                tracker.gsmPsc = gcl.getPsc();
                // The CDMA IDs are zeroed so the updateSector(cdmaBid) call after the branch works
                // from a BID of 0.
                tracker.cdmaSid = 0;
                tracker.cdmaNid = 0;
                tracker.cdmaBid = 0;
                // The MCC/MNC reported by the cell (from processCellInfos) are used when both are
                // non-negative. A -1 left by the normalization there falls back to the SIM pair.
                // The full gsmCid is passed, not the 16-bit part.
                if (tracker.cellMcc >= 0 && tracker.cellMnc >= 0) tracker.requestMmapLocation(tracker.cellMcc, tracker.cellMnc, tracker.gsmLac, tracker.gsmCid,
                        true);
                else tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, true);
                // refreshRegisteredInfo runs only when the operator or LAC changed since the last
                // GSM location. The previous values are stored afterwards so the next call
                // compares against this one.
                if (tracker.networkOperator != tracker.prevNetworkOperator || tracker.gsmLac != tracker.prevLac) {
                    tracker.refreshRegisteredInfo();
                    tracker.prevNetworkOperator = tracker.networkOperator;
                    tracker.prevLac = tracker.gsmLac;
                }
                // prevCid holds the low 16 bits of the CID, not the full value.
                if (tracker.gsmCellCode != tracker.prevCid) {
                    tracker.prevCid = tracker.gsmCellCode;
                }
                // networkPhoneType selects how updateLine1 draws the IDs after the branch.
                tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_GSM;
            } else if (cellLocation instanceof CdmaCellLocation) {
                // CDMA branch: read the IDs and raw position, compute the position and sector,
                // then the turn indicator, then update the previous values.
                CdmaCellLocation  ccl = ( CdmaCellLocation) cellLocation;
                String cdmaLocationString = ccl.toString();
                if (CellTracker.DEBUG) {
                Log.i("onCellLocationChanged","instance of CdmaCellLocation " + cdmaLocationString); }
                tracker.cdmaBid = ccl.getBaseStationId();
                tracker.cdmaNid = ccl.getNetworkId();
                tracker.cdmaSid = ccl.getSystemId();
                // The GSM fields are zeroed so a GSM reading from an earlier cell is not drawn
                // with the CDMA IDs.
                tracker.gsmPsc = tracker.gsmLac = tracker.gsmCellCode = tracker.cidHigh = tracker.gsmCid = 0;
                // An unknown position comes back as Integer.MAX_VALUE, which
                // updateBaseStationLocation treats as no raw position.
                tracker.rawLat = ccl.getBaseStationLatitude();
                tracker.rawLon = ccl.getBaseStationLongitude();
                // Before Lollipop, LTE TAC and CI are read through reflective method handles, and
                // a null handle is skipped. Any exception, including a null result that fails to
                // unbox, ends the block with only a log. A throw from the TAC call therefore also
                // skips the CI read.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (tracker.getCdmaLteTacMethod != null) {
                            tracker.lteTac = (Integer) tracker.getCdmaLteTacMethod.invoke(ccl);
                        }
                        if (tracker.getCdmaLteCellIdMethod != null) {
                            tracker.lteCi = (Integer) tracker.getCdmaLteCellIdMethod.invoke(ccl);
                        }
                        // This is only a debug log, and it appears only when both handles exist.
                        if  ((tracker.getCdmaLteTacMethod != null) && (tracker.getCdmaLteCellIdMethod != null)) {
                            if (CellTracker.DEBUG) {
                                Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.lteCi);
                            }
                        }
                    } catch (Exception err) {
                        Log.e("onCellLocationChanged","Exception " + err);
                    }
                }
                updateBaseStationLocation();
                // This must run before prevBid and prevSector are updated further down,
                // because the step logic compares against the values from the previous location.
                tracker.sector = tracker.updateSector(tracker.cdmaBid);
                // Same SID/NID: a turn is shown only when the new base ID differs from the previous one in a single nibble
                if (tracker.cdmaSid == tracker.prevSid && tracker.cdmaNid == tracker.prevNid && tracker.sector > 0)
                {
                    // When the BID is unchanged, turnIndicator keeps whatever value it had from
                    // the previous location.
                    if (tracker.cdmaBid != tracker.prevBid) {
                        // The mask clears the one nibble picked by cellIdDigits, so the test passes
                        // only when the two base IDs differ in that nibble alone. For example,
                        // with cellIdDigits 2 the mask is 0x0f << 8 = 0xF00, so prev 0x1234 and new
                        // 0x1534 XOR to 0x0700 and pass, while 0x1235 fails.
                        if ((~((0x0f << ((4 - tracker.cellIdDigits) * 4))) &
                                (tracker.cdmaBid ^ tracker.prevBid)) == 0) {
                            tracker.turnIndicator = tracker.sector - tracker.prevSector;  // New sector minus prev
                            // A delta within -1..1 is kept; a larger one wraps round the three
                            // sectors.
                            if (tracker.turnIndicator < -1) tracker.wrapTurnUp();
                            else if (tracker.turnIndicator > 1)
                                tracker.wrapTurnDown();
                        } else tracker.turnIndicator = 0;
                    }
                } else tracker.turnIndicator = 0;
                // For CDMA the request takes networkMcc and SID/NID/BID in the MCC/MNC/LAC/CID
                // positions, with the final flag false instead of true.
                tracker.requestMmapLocation(tracker.networkMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid,
                        false);

                // The previous SID/NID/BID/sector are only updated after the turn delta has
                // used them; moving these updates earlier would make every comparison see
                // equal values.
                if (tracker.cdmaSid != tracker.prevSid
                        || tracker.cdmaNid != tracker.prevNid) {
                    // Runs only on a SID or NID change, mirroring the operator/LAC check in the
                    // GSM branch.
                    tracker.refreshRegisteredInfo();
                    tracker.prevSid = tracker.cdmaSid;
                    tracker.prevNid = tracker.cdmaNid;
                }
                if (tracker.cdmaBid != tracker.prevBid) {
                    tracker.prevBid = tracker.cdmaBid;
                }
                if (tracker.sector != tracker.prevSector) {
                    tracker.prevSector = tracker.sector;
                }
                tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_CDMA;}
            else {
                // Any other CellLocation subclass is logged with its runtime class before all IDs
                // are cleared.
                Log.e("onCellLocationChanged","not an instance of CDMACellLocation or GSMCellLocation " + cellLocation);
                Log.e("onCellLocationChanged","ERROR not GSM or CDMA class "  + String.valueOf(cellLocation.getClass()));
                tracker.gsmPsc = tracker.gsmLac = tracker.gsmCellCode = tracker.cidHigh = tracker.gsmCid = 0;
                tracker.cdmaSid = tracker.cdmaNid = tracker.cdmaBid = 0;
                tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_NONE;
                // An unknown location class clears all IDs and returns early, so no line,
                // location report or update is sent for it.
                return;
            }
            // The first argument is true here and after identity changes in processCellInfos; the
            // signal callback passes false.
            tracker.updateLine1(true, tracker.networkPhoneType);

            // Line 6 shows the base station only when updateBaseStationLocation produced a
            // usable position.
            if (tracker.hasBaseStation) tracker.updateLine6(2);
            // Recomputed here so that the GSM branch, which cleared the BID, also resets the
            // sector.
            tracker.sector = tracker.updateSector(tracker.cdmaBid);
            // For GSM the sector shown comes from a BID of 0, and hasBaseStation is false because
            // that branch never sets it.
            tracker.showBaseOverlay(tracker.hasBaseStation, tracker.sector);
            // A row is written only when writing is enabled globally and the stream is open. BASE
            // tags rows caused by a location change.
            if (CellTracker.cellWriteEnabled) {
                if (tracker.cellStream != null) {
                    tracker.writeCellRow(UpdateReason.BASE);
                }
            }
            // The update goes out only when updateOnChange is set, so with it off the fields
            // change but nothing is sent.
            if (tracker.updateOnChange) tracker.sendUpdate();
        } else {
            // A null location leaves every tracker field, including the timestamps, unchanged.
            Log.e("onCellLocationChanged","null cellLocation");
            return;
        }
    }

    /**
     * Fills stationLat/stationLon from the first source that works: the raw CDMA position if in range, a
     * corrected raw position, or the imported base station table. Raw values are in quarter
     * arc-seconds, so 90 degrees is 90*3600*4 = 1296000 and 180 degrees is 2592000. If no branch
     * succeeds, hasBaseStation keeps whatever the caller set.
     */
    private void updateBaseStationLocation() {

        // A raw latitude of 0 or MAX_VALUE means no reported position and falls through to the
        // table lookup. Other out-of-range values go to correction instead.
        if ( tracker.rawLat != 0 && tracker.rawLat >= -1296000 && tracker.rawLat <= 1296000 && tracker.rawLon >= -2592000 && tracker.rawLon <= 2592000) {
            // In quarter arc-seconds one degree is 3600*4 = 14400 units, so a raw latitude of
            // 540000 stands for 37.5 degrees.
            tracker.stationLat = CellTracker.cdmaUnitsToDegrees(tracker.rawLat);
            tracker.stationLon = CellTracker.cdmaUnitsToDegrees(tracker.rawLon);
            tracker.hasBaseStation = true;
            tracker.stationFixed = tracker.stationFromTable = false;
            if (CellTracker.DEBUG)
                Log.w(CellTracker.TAG, "bsLat/bsLon Raw " + tracker.rawLat + " " + tracker.rawLon);
        } else if (tracker.rawLat != 0 && tracker.rawLat != Integer.MAX_VALUE) {
            // out-of-range raw position: correct it only when correction values are known
            if ((CellTracker.baseLatitude != 0 && CellTracker.baseLongitude != 0) ) {
                // Only rawLat is range-checked before this branch, so an in-range latitude with an
                // out-of-range longitude also lands here. correctLocation receives rawLat and the
                // shared base coordinates, and both adjusted values come from its pair.
                Pair<Integer, Integer> adjusted = CellTracker.correctLocation(tracker.rawLat,
                        CellTracker.baseLatitude, CellTracker.baseLongitude);
                int adjustedLat = adjusted.first;
                int adjustedLon = adjusted.second;
                if (CellTracker.DEBUG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon Adjusted " + adjustedLat + " " + adjustedLon);
                tracker.stationLat = CellTracker.cdmaUnitsToDegrees(adjustedLat);
                tracker.stationLon = CellTracker.cdmaUnitsToDegrees(adjustedLon);
                // stationFixed marks a position that came from correction; stationFromTable stays
                // false.
                tracker.hasBaseStation = tracker.stationFixed = true;
                tracker.stationFromTable = false;
                if (CellTracker.DEBUG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon " + tracker.stationLat + " " + tracker.stationLon);
            }
        } else if (tracker.baseStationCount != 0) {
            // look the base station up in the imported table
            Pair<Double, Double> result = tracker.baseStationLocator.findCoordinate(
             tracker.cdmaSid, tracker.cdmaNid, tracker.cdmaBid);
            // stationLat/stationLon take the lookup result even when it is rejected below. A
            // result with a zero latitude or longitude counts as not found and leaves the flags as
            // they were.
            tracker.stationLat = result.first;
            tracker.stationLon = result.second;
            // When called from processCellInfos, the flags are not cleared beforehand, so a failed
            // lookup keeps an earlier station's flags.
            if (tracker.stationLat != 0 && tracker.stationLon != 0) {
                tracker.hasBaseStation = tracker.stationFromTable = true;
                tracker.stationFixed = false;
                if (CellTracker.DEBUG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon Table " + tracker.stationLat + " " + tracker.stationLon);
            }
        }
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrengths) {
        super.onSignalStrengthsChanged(signalStrengths);
        // The timestamps are set before the null check, so even a null reading updates utcTime,
        // unlike the location callback.
        tracker.utcTime = tracker.signalTimeRef = System.currentTimeMillis();
        if (signalStrengths != null) {
            if (CellTracker.DEBUG) {
                Log.v("onSignalStrengthsChanged","signalStrengths " + signalStrengths.toString());
            }
            // The mismatch with isGsm is only logged; neither flag changes the path taken below.
            tracker.signalIsGsm = signalStrengths.isGsm();
            if (tracker.signalIsGsm != tracker.isGsm) {
                if (CellTracker.DEBUG)
                Log.i("onSignalStrengthsChanged","bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " +tracker.isGsm);
            }
            String strSigStrengths = signalStrengths.toString();
            if (CellTracker.DEBUG)
                Log.w("onSignalStrengthsChanged", strSigStrengths);
            tracker.gsmAsu = signalStrengths.getGsmSignalStrength();
            tracker.gsmBer = signalStrengths.getGsmBitErrorRate();
            tracker.cdmaDbm = signalStrengths.getCdmaDbm();
            tracker.cdmaEcio = signalStrengths.getCdmaEcio();
            tracker.evdoDbm = signalStrengths.getEvdoDbm();
            tracker.evdoSnr = signalStrengths.getEvdoSnr(); // signal to noise ratio
            // An unavailable EVDO SNR comes back as MAX_VALUE and is stored as -1 so the display
            // sees a plain missing value.
            if (tracker.evdoSnr == Integer.MAX_VALUE) {
                tracker.evdoSnr = -1;
            }
            tracker.evdoEcio = signalStrengths.getEvdoEcio();

            try {
                // nfail counts missing reflective handles, not failed calls, and only feeds the
                // debug log.
                int nfail = 0;
                // The (int) cast unboxes the returned Integer. A null or non-Integer result
                // throws, which jumps to the catch and skips the later reads and the
                // normalization.
                if (tracker.getLteSignalStrengthMethod != null)
                    tracker.lteSs = (int) tracker.getLteSignalStrengthMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.getLteRsrpMethod != null)
                    tracker.lteRsrp = (int) tracker.getLteRsrpMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.getLteRsrqMethod != null)
                    tracker.lteRsrq = (int) tracker.getLteRsrqMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.getLteRssnrMethod != null)
                    tracker.lteRssnr = (int) tracker.getLteRssnrMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.getLteCqiMethod != null)
                    tracker.lteCqi = (int) tracker.getLteCqiMethod.invoke(signalStrengths);
                else nfail++;
                if (CellTracker.DEBUG) {
                    if (nfail > 0) { Log.w("extractSignalStrengthLteSS", "nfail " + nfail); }
                    else { Log.w("extractSignalStrengthLteSS", "SS: " + tracker.lteSs
                        + " RSRP: " + tracker.lteRsrp + " RSRQ: " + tracker.lteRsrq + " RSSNR: " + tracker.lteRssnr
                        + " CQI: " + tracker.lteCqi); }
                }
                // SS of 0 or MAX_VALUE becomes 99, and RSRP, RSRQ, RSSNR or CQI at MAX_VALUE
                // becomes -1. For example, SS 0 and RSRP MAX_VALUE are stored as 99 and -1.
                if (tracker.lteSs == Integer.MAX_VALUE || tracker.lteSs == 0) {
                    tracker.lteSs = 99;
                }
                if (tracker.lteRsrp == Integer.MAX_VALUE) {
                    tracker.lteRsrp = -1;
                }
                if (tracker.lteRsrq == Integer.MAX_VALUE) {
                    tracker.lteRsrq = -1;
                }
                if (tracker.lteRssnr == Integer.MAX_VALUE) {
                    tracker.lteRssnr = -1;
                }
                if (tracker.lteCqi == Integer.MAX_VALUE) {
                    tracker.lteCqi = -1;
                }
            } catch (Exception err) { Log.e("extractSignalStrengthLteSS","Exception " + err); }

            // LTE is decided by the networkType stored in onDataConnectionStateChanged, not by the
            // signal readings. The log fires whenever this result changes the stored flag.
            boolean bIsLte =  tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
            if (bIsLte != tracker.lteAvailable) {
                Log.e("onSignalStrengthsChanged","bIsLte " + tracker.lteAvailable + " (NetworkType)");
            }
            tracker.lteAvailable = bIsLte;
            tracker.updateLine2();
            tracker.updateLine3();
            tracker.updateLine1(false,tracker.networkPhoneType);

            // Line 6 case 3 applies while on LTE. Case 1 applies once on the first update after
            // leaving LTE, because wasLte is only updated further down.
            if (tracker.lteAvailable) tracker.updateLine6(3);
            else if (tracker.wasLte) tracker.updateLine6(1);

            if (CellTracker.cellWriteEnabled) {
                if (tracker.cellStream != null) {
                    tracker.writeCellRow(UpdateReason.SSI);
                }
            }

            // wasLte must be set after the line 6 choice above, or the LTE-exit case would never be
            // seen.
            tracker.wasLte = tracker.lteAvailable;
            if (tracker.updateOnChange) tracker.sendUpdate();
            // While on LTE with polling enabled, every signal update posts the poller again, to
            // run 2000 ms later on the tracker's handler.
            if (tracker.lteAvailable && CellTracker.pollLteCellInfos) {
                Log.e("onSignalStrengthsChanged", "Posting call to getAllCellInfos (for networktype LTE)");
                tracker.handler.postDelayed(cellInfoPoller, 2000L);
            }
        } else {
            Log.e("onSignalStrengthsChanged","signalStrenghts null");
        }
    }

    /**
     * A non-null list is processed with isAll false, which only changes the debug log text.
     */
    @Override
    public final void onCellInfoChanged(List<CellInfo> cellInfos) {
        if (cellInfos == null) {
            Log.e("onCellInfoChanged", "Null cellInfos");
        } else {
            processCellInfos(cellInfos, false);
        }
    }

    /**
     * Walks the list and, by cell type, normalizes IDs and readings and writes them to the
     * tracker. Identity and display updates apply to the first non-null entry and to every
     * registered one. With [unregistered A, registered B], A is written first and then B
     * overwrites it. With several registered cells, the last one wins.
     */
    final void processCellInfos(List<CellInfo> cellInfos, boolean isAll) {
        if (cellInfos == null) {
            Log.e("processCellInfos", "cellInfos is null");
        } else {
            int cellInfos_size = cellInfos.size();
            boolean firstCell = true;
            int cellIdx = 0;
            if (CellTracker.DEBUG) {
                Log.w("processCellInfos", "cellInfos " + cellInfos_size + (isAll ? " (all)" : " (single)") + ":");
            }
            for (CellInfo cellInfo : cellInfos) {
                if (cellInfo != null) {

                    boolean Registered = cellInfo.isRegistered();
                    cellInfo.getTimeStamp();
                    // The timestamp type is read only when both reflective handles exist; a
                    // failure is logged and the entry is still processed.
                    if (tracker.getTimeStampTypeMethod != null && tracker.timeStampTypeToStringMethod != null) {
                        try {
                            int stampType = (int) tracker.getTimeStampTypeMethod.invoke(cellInfo);
                            tracker.timeStampTypeToStringMethod.invoke(cellInfo, stampType);
                        } catch (Exception e) {
                            Log.e("getTimeStampType","Exception " + e);
                        }
                    }
                    // LTE branch: identity first, then signal fields, each gated by its own
                    // validity check.
                    if (cellInfo instanceof android.telephony.CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        if (CellTracker.DEBUG) {
                            Log.w("processCellInfos", "LTE  " + cellIdx + " " + (Registered ? " (registered) " : " ") + cellIdentityLte);
                        }
                        int tMCC = cellIdentityLte.getMcc(); // Integer.MAX_VALUE if unavailable
                        int tMNC = cellIdentityLte.getMnc();
                        int tTAC = cellIdentityLte.getTac();
                        int tCI = cellIdentityLte.getCi();
                        int tPCI = cellIdentityLte.getPci(); // Physical Cell ID
                        // Both MAX_VALUE and 0 become -1, the value onCellLocationChanged rejects
                        // with its >= 0 test. For example, an MCC of 0 here makes a later GSM
                        // location use the SIM codes.
                        if (tMCC == Integer.MAX_VALUE) {
                            tMCC = -1;
                        }
                        if (tMCC == 0) {
                            tMCC = -1;
                        }
                        if (tMNC == Integer.MAX_VALUE) {
                            tMNC = -1;
                        }
                        if (tTAC == Integer.MAX_VALUE) {
                            tTAC = -1;
                        }
                        if (tCI == Integer.MAX_VALUE) {
                            tCI = -1;
                        }
                        if (tPCI == Integer.MAX_VALUE) {
                            tPCI = -1;
                        }
                        // Identity is taken only when MCC, MNC, TAC and CI are all known; PCI may
                        // still be -1.
                        if (tMCC != -1  && tMNC != -1 && tTAC != -1 && tCI != -1) {
                            if (CellTracker.DEBUG) {
                                Log.i("processCellInfos","LTE mMCC " + tMCC + " mMNC " + tMNC + " mTAC " + tTAC + " mCI " + tCI + " mPCI " + tPCI);
                            }
                            if (Registered || firstCell) {
                                tracker.cellMcc = tMCC;
                                tracker.cellMnc = tMNC;
                                tracker.lteTac = tTAC;
                                tracker.lteCi = tCI;
                                tracker.ltePci = tPCI;
                                tracker.updateLine10();
                            }
                        } else Log.e("processCellInfos", "BAD mMCC " + tMCC + " mMNC " + tMNC + " mTAC " + tTAC + " mCI " + tCI + " mPCI " + tPCI);
                        // The signal part runs even when the identity above was rejected.
                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                        if (CellTracker.DEBUG) {
                            Log.w("processCellInfos", "LTE  " + cellIdx + " " + (Registered ? " (registered) " : " ") + cellSignalStrengthLte);
                        }
                        cellSignalStrengthLte.getDbm();
                        // The API timing advance goes to lteTimingAdvance with MAX_VALUE stored as
                        // -1. The reflective read below fills lteTa separately.
                        tracker.lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance(); // Integer.MAX_VALUE if unknown
                        if (tracker.lteTimingAdvance == Integer.MAX_VALUE) {
                            tracker.lteTimingAdvance = -1;
                        }
                        // The hidden fields are read directly with the same clean-up as the signal
                        // callback, plus lteTa. A null handle keeps the value from the previous
                        // reading, and an exception skips the rest, including the normalization.
                        try {
                            if (tracker.lteSignalStrengthField != null) {
                                tracker.lteSs = (int) tracker.lteSignalStrengthField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteRsrpField != null) {
                                tracker.lteRsrp = (int) tracker.lteRsrpField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteRsrqField != null) {
                                tracker.lteRsrq = (int) tracker.lteRsrqField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteRssnrField != null) {
                                tracker.lteRssnr = (int) tracker.lteRssnrField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteCqiField != null) {
                                tracker.lteCqi = (int) tracker.lteCqiField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteTimingAdvanceField != null) {
                                tracker.lteTa = (int) tracker.lteTimingAdvanceField.get(cellSignalStrengthLte);
                            }
                            if (tracker.lteSs == Integer.MAX_VALUE || tracker.lteSs == 0) {
                                tracker.lteSs = 99;
                            }
                            if (tracker.lteRsrp == Integer.MAX_VALUE) {
                                tracker.lteRsrp = -1;
                            }
                            if (tracker.lteRsrq == Integer.MAX_VALUE) {
                                tracker.lteRsrq = -1;
                            }
                            if (tracker.lteRssnr == Integer.MAX_VALUE) {
                                tracker.lteRssnr = -1;
                            }
                            if (tracker.lteCqi == Integer.MAX_VALUE) {
                                tracker.lteCqi = -1;
                            }
                            if (tracker.lteTa == Integer.MAX_VALUE) {
                                tracker.lteTa = -1;
                            }
                        } catch (Exception err) {
                            Log.e("extractSignalStrengthLte", "Reflection " + err);
                        }
                        // CQI and TA are only logged when known.
                        if (tracker.lteCqi != -1) {
                            Log.e("processCellInfos", "CQI: " + tracker.lteCqi); // Channel Quality Indicator
                        }
                        if (tracker.lteTa != -1) {
                            Log.e("processCellInfos", "TA: " + tracker.lteTa);
                        }

                        if (tracker.lteSs == -1 || tracker.lteRsrp == -1 || tracker.lteRsrq == -1 || tracker.lteRssnr == -1) {
                            Log.e("processCellInfos", "BAD mSS " + tracker.lteSs + " mRSRP " + tracker.lteRsrp + " mRSRQ " + tracker.lteRsrq + " mRSSNR " + tracker.lteRssnr);
                        } else {
                            if (CellTracker.DEBUG) {
                                Log.i("processCellInfos","LTE mSS " + tracker.lteSs
                                    + " mRSRP " + tracker.lteRsrp + " mRSRQ " + tracker.lteRsrq
                                    + " mRSSNR " + tracker.lteRssnr);
                           }
                           if (Registered || firstCell) {
                               tracker.updateLine11();
                               if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
                                   tracker.writeCellRow(UpdateReason.CELLINFO);
                               }
                            }
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        // CDMA branch: IDs and raw position, then the station position, then
                        // signal values.
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                        if (CellTracker.DEBUG) {
                            Log.w("processCellInfos", "CDMA " + cellIdx + (Registered ? " (registered) " : " ") + cellIdentityCdma);
                        }
                        int tSID = cellIdentityCdma.getSystemId();
                        int tNID = cellIdentityCdma.getNetworkId();
                        int tBID = cellIdentityCdma.getBasestationId();
                        // The raw position is stored for every CDMA entry, registered or not,
                        // before the range checks below.
                        tracker.rawLat = cellIdentityCdma.getLatitude();
                        tracker.rawLon = cellIdentityCdma.getLongitude();
                        // Unknown IDs become 0, and a 0 in any of the three rejects the entry
                        // below.
                        if (tSID == Integer.MAX_VALUE) {
                            tSID = 0;
                        }
                        if (tNID == Integer.MAX_VALUE) {
                            tNID = 0;
                        }
                        if (tBID == Integer.MAX_VALUE) {
                            tBID = 0;
                        }
                        // Out-of-range positions become MAX_VALUE and are then skipped by the
                        // guard further down. For example, a latitude of 1300000 is above 1296000
                        // and is discarded.
                        if (tracker.rawLat > 1296000) {
                            tracker.rawLat = Integer.MAX_VALUE;
                        }
                        if (tracker.rawLat < -1296000) {
                            tracker.rawLat = Integer.MAX_VALUE;
                        }
                        if (tracker.rawLon > 2592000) {
                            tracker.rawLon = Integer.MAX_VALUE;
                        }
                        if (tracker.rawLon < -2592000) {
                            tracker.rawLon = Integer.MAX_VALUE;
                        }
                        if (tBID == 0 || tNID == 0 || tSID == 0) {
                            Log.e("processCellInfos", "BAD  " + tSID + ":" + tNID + ":" + tBID + " ");
                        } else {
                            Log.i("processCellInfos", "CDMA " + tSID + ":" + tNID + ":" + tBID + " ");
                            // Identity is written only for the registered or first cell, and the
                            // GSM fields are zeroed to match.
                            if (Registered || firstCell) {
                                tracker.cdmaBid = tBID;
                                tracker.cdmaNid = tNID;
                                tracker.cdmaSid = tSID;
                                tracker.gsmPsc = tracker.gsmLac = tracker.gsmCellCode = tracker.cidHigh = tracker.gsmCid = 0;
                                tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_CDMA;
                                tracker.updateLine1(true, tracker.networkPhoneType);
                            }
                            // The position step runs for any entry with valid IDs, so a neighbour
                            // listed after the registered cell also replaces the station position.
                            // Only in-range values reach updateBaseStationLocation here, so it
                            // takes the raw branch.
                            if (tracker.rawLat != Integer.MAX_VALUE && tracker.rawLat != 0 && tracker.rawLon != Integer.MAX_VALUE && tracker.rawLon != 0) {
                                updateBaseStationLocation();
                                tracker.updateLine6(3);
                                if (CellTracker.cellWriteEnabled) {
                                    if (tracker.cellStream != null) {
                                        tracker.writeCellRow(UpdateReason.CELLINFO);
                                    }
                                }
                            }
                        }

                        // Signal values are stored for every CDMA entry, so the last one in the
                        // list is what stays in cdmaDbm and the other fields.
                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                        if (CellTracker.DEBUG) {
                            Log.w("processCellInfos", "CDMA " + cellIdx + (Registered ? " (registered) " : " ") + cellSignalStrengthCdma);
                        }
                        tracker.cdmaDbm = cellSignalStrengthCdma.getCdmaDbm();
                        tracker.cdmaEcio = cellSignalStrengthCdma.getCdmaEcio();
                        tracker.evdoDbm = cellSignalStrengthCdma.getEvdoDbm();
                        tracker.evdoEcio = cellSignalStrengthCdma.getEvdoEcio();
                        tracker.evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
                        if (tracker.evdoSnr == Integer.MAX_VALUE) {
                            tracker.evdoSnr = -1;
                        }
                        if (Registered || firstCell) {
                            if (tracker.cdmaDbm > -120) {
                                tracker.updateLine2();
                            } else
                                Log.e("processCellInfos","No useful CDMA SIGNAL info");
                            if (tracker.evdoDbm > -120) {
                                tracker.updateLine3();
                            } else
                                Log.e("processCellInfos","No useful EVDO SIGNAL info");
                        }
                    } else if  (cellInfo instanceof CellInfoGsm) {
                        // GSM branch: identity needs CI and LAC, and signal values come from
                        // reflection.
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                        if (CellTracker.DEBUG) { Log.w("processCellInfos", "GSM  " + cellIdx + (Registered ? " (registered) " : " ") + cellIdentityGsm); }
                        int tMCC = cellIdentityGsm.getMcc();
                        int tMNC = cellIdentityGsm.getMnc();
                        int tCI = cellIdentityGsm.getCid();
                        int tLAC = cellIdentityGsm.getLac();
                        int tPSC = cellIdentityGsm.getPsc();
                        // The GSM MCC/MNC are stored in cellMcc/cellMnc, which onCellLocationChanged
                        // prefers over the phone's codes.
                        if (tMCC == Integer.MAX_VALUE || tMCC == 0) {
                            tMCC = -1;
                        }
                        if (tMNC == Integer.MAX_VALUE) {
                            tMNC = -1;
                        }
                        if (tLAC == Integer.MAX_VALUE) {
                            tLAC = -1;
                        }
                        if (tCI == Integer.MAX_VALUE) {
                            tCI = -1;
                        }
                        if (tPSC == Integer.MAX_VALUE) {
                            tPSC = -1;
                        }
                        // MCC/MNC may still be -1 and are stored as they are. gsmCellCode gets the
                        // full CI rather than a 16-bit part, and gsmCid and cidHigh keep their
                        // earlier values.
                        if (tCI == -1 || tLAC == -1) {
                                Log.e("processCellInfos", "BAD  LAC " + tLAC + " CID " + tCI + " PSC " + tPSC);
                        } else {
                            Log.i("processCellInfos", "GSM  LAC " + tLAC + " CID " + tCI + " PSC " + tPSC);
                            if ((Registered || firstCell)) {
                                tracker.gsmCellCode = tCI;
                                tracker.gsmLac = tLAC;
                                tracker.gsmPsc = tPSC;
                                tracker.cellMcc = tMCC;
                                tracker.cellMnc = tMNC;
                                tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_GSM;
                                tracker.cdmaSid  = tracker.cdmaNid = tracker.cdmaBid = 0;
                                tracker.updateLine1(true, tracker.networkPhoneType);
                            }
                        }
                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                        if (CellTracker.DEBUG) { Log.w("processCellInfos", "GSM  " + cellIdx + (Registered ? " (registered) " : " ") + cellSignalStrengthGsm); }
                        // A null handle keeps the value set by onSignalStrengthsChanged; an
                        // exception skips the second read.
                        try {
                            if (tracker.gsmSignalStrengthField != null) { tracker.gsmAsu = (int) tracker.gsmSignalStrengthField.get(cellSignalStrengthGsm);  }
                            if (tracker.gsmBitErrorRateField != null) { tracker.gsmBer = (int) tracker.gsmBitErrorRateField.get(cellSignalStrengthGsm); }
                        } catch (Exception err) {
                            Log.e("extractSignalStrengthGsm", "Reflection " + err);
                        }
                        // Zero or MAX_VALUE in strength, or MAX_VALUE in bit error rate, becomes 99.
                        // Either 99 blocks the voice signal update.
                        if (tracker.gsmAsu == Integer.MAX_VALUE || tracker.gsmAsu == 0) { tracker.gsmAsu = 99; }
                        if (tracker.gsmBer == Integer.MAX_VALUE) { tracker.gsmBer = 99; }
                        if ((Registered || firstCell)  && tracker.gsmAsu != 99 && tracker.gsmBer != 99) { tracker.updateLine2(); }
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        // WCDMA entries are only logged. They still clear firstCell, so a later
                        // entry updates the tracker only if it is registered.
                        Log.e("processCellInfos", "CellInfo " + cellIdx + (Registered ? " (registered) " : " ") + cellInfo);

                    } else {
                        // An unknown CellInfo class clears all IDs and the phone type but redraws
                        // nothing.
                        tracker.networkPhoneType = TelephonyManager.PHONE_TYPE_NONE;
                        Log.e("processCellInfos", "CellInfo is class " + String.valueOf(cellInfo.getClass()));
                        Log.e("processCellInfos", "CellInfo " + cellIdx + (Registered ? " (registered) " : " ") + cellInfo);
                        tracker.gsmPsc = tracker.gsmLac = tracker.gsmCellCode = tracker.cidHigh = tracker.gsmCid = 0;
                        tracker.cdmaSid = tracker.cdmaNid = tracker.cdmaBid = 0;
                    }
                    // These advance only for non-null entries, so null entries neither use up the
                    // first slot nor count in cellIdx.
                    firstCell = false;
                    cellIdx++;
                }
            }
        }
    }

    /**
     * Only logs, and only when DEBUG is on. The level is info while data is connected and warn
     * otherwise; an unknown direction does nothing.
     */
    @Override
    public final void onDataActivity(int direction) {
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                // dbgStr is declared in this case but its scope is the whole switch, so each later
                // case assigns it before use.
                String dbgStr = "DATA_ACTIVITY_NONE " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dbgStr = "DATA_ACTIVITY_IN " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dbgStr = "DATA_ACTIVITY_OUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dbgStr = "DATA_ACTIVITY_INOUT " +  tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DEBUG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DEBUG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new data state and network type, shows it with a tone, and clears LTE
     * signal values when the network is not LTE.
     */
    @Override
    public final void onDataConnectionStateChanged(int state, int networkType) {
        // Both timestamps share one reading, as in the other callbacks.
        super.onDataConnectionStateChanged(state, networkType);
        tracker.utcTime = tracker.networkTimeRef = System.currentTimeMillis();
        tracker.networkType = networkType;
        tracker.dataState = state;
        // The same text goes to showMessage and, when DEBUG is on, to the log.
        String dbgStr = "DATA " + CellTracker.dataStateName(state) + " " + tracker.decodeNetworkType(networkType);
        // Stays 0, no tone, for states and network types not listed. It is -1 when sound is
        // off.
        int toneType = 0;
        if (CellTracker.soundEnabled) {
            if (CellTracker.soundEnabled) {
                // The tone depends on state and network type together. For example, CONNECTED with
                // LTE gives TONE_CDMA_ALERT_INCALL_LITE and DISCONNECTED with EVDO_A gives
                // TONE_DTMF_4, while CONNECTING keeps 0.
                if (state == TelephonyManager.DATA_CONNECTED) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            toneType = ToneGenerator.TONE_DTMF_6;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            toneType = ToneGenerator.TONE_DTMF_3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            toneType = ToneGenerator.TONE_CDMA_ALERT_INCALL_LITE;
                        break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            toneType = ToneGenerator.TONE_CDMA_PRESSHOLDKEY_LITE;
                            break;
                    }
                } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            toneType = ToneGenerator.TONE_DTMF_4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            toneType = ToneGenerator.TONE_DTMF_1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            toneType = ToneGenerator.TONE_CDMA_ALERT_NETWORK_LITE;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            toneType = ToneGenerator.TONE_CDMA_SOFT_ERROR_LITE;
                            break;
                    }
                }
            }
        } else {
            toneType = -1;
        }
        // showMessage receives 0, -1 or a ToneGenerator constant as chosen above.
        tracker.showMessage(dbgStr, toneType);
        if (CellTracker.DEBUG) Log.w("onDataConnectionState", dbgStr);
        // Outside LTE, all LTE signal values become -1 so stale readings are not reported. On LTE,
        // lteAvailable is set at once without waiting for a signal update.
        if (tracker.networkType != TelephonyManager.NETWORK_TYPE_LTE) tracker.lteSs = tracker.lteRsrp =  tracker.lteRsrq =  tracker.lteRssnr =  tracker.lteCqi = -1;
        else tracker.lteAvailable = true;
        // Runs after the LTE reset above, so outside LTE any LTE values it reads are already -1.
        if (CellTracker.cellWriteEnabled) {
            if (tracker.cellStream != null) {
                tracker.writeCellRow(UpdateReason.DATA);
            }
        }
        if (tracker.updateOnChange) tracker.sendUpdate();
        tracker.updateLine3();
        tracker.updateLine10();
        tracker.updateLine11();
    }

}
