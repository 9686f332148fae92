package com.example.myandroid;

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

final class CellTrackerListener extends PhoneStateListener {

    private Runnable cellInfoPoller = new CellInfoRunnable(this);

    final CellTracker tracker;

    CellTrackerListener(CellTracker tracker) {

        this.tracker = tracker;
    }

    @Override
    public final void onCellLocationChanged(CellLocation cellLocation) {
        super.onCellLocationChanged(cellLocation);
        if (cellLocation != null) {
            Log.v("onCellLocationChanged", "cellLocation " + cellLocation.toString());
            // Validity flags are cleared before either branch runs, so a stale base station
            // position from an earlier cell can never survive a location change.
            tracker.lastUpdateMs = tracker.lastCellLocationMs = System.currentTimeMillis();
            // MAX_VALUE marks "no raw position". updateBaseStationLocation then skips the
            // correction branch, and a GSM location keeps bsLocationValid false because it never
            // reads a base station position.
            tracker.bsLatRaw = tracker.bsLonRaw = Integer.MAX_VALUE;
            tracker.bsLocationValid = false;
            tracker.bsLocationAdjusted = tracker.bsLocationFromTable = false;
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gcl = (GsmCellLocation)cellLocation;
                String gsmLocationString = gcl.toString();
                Log.i("onCellLocationChanged","instance of GsmCellLocation " + gsmLocationString);
                if (CellTracker.DBG) {
                    Log.e("onCellLocationChanged","gsmLocationString [LAC, CID, PSC]: " + gsmLocationString);
                }
                // split the CID into its low part and the upper 16 bits
                tracker.gsmCid = gcl.getCid();
                tracker.cid = tracker.gsmCid % 65535;
                tracker.cidHigh = tracker.gsmCid >>> 16;
                tracker.lac = gcl.getLac();
                tracker.psc = gcl.getPsc();
                tracker.sid = 0;
                tracker.nid = 0;
                tracker.bid = 0;
                // LTE MCC/MNC take priority over the phone's operator codes once processCellInfos
                // has stored nonnegative values; -1 marks them unknown.
                if (tracker.lteMcc >= 0 && tracker.lteMnc >= 0) tracker.resetProjectedServingCellMCCMNC(tracker.lteMcc, tracker.lteMnc, tracker.lac, tracker.gsmCid,
                        true);
                else tracker.resetProjectedServingCellMCCMNC(tracker.phoneMcc, tracker.phoneMnc, tracker.lac, tracker.gsmCid, true);
                // onServingAreaChanged fires only on an operator or LAC change, not on a cell
                // change within the same area.
                if (tracker.networkOperator != tracker.prevNetworkOperator || tracker.lac != tracker.prevLac) {
                    tracker.onServingAreaChanged();
                    tracker.prevNetworkOperator = tracker.networkOperator;
                    tracker.prevLac = tracker.lac;
                }
                if (tracker.cid != tracker.prevCid) {
                    tracker.prevCid = tracker.cid;
                }
                tracker.phoneType = 1;
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation  ccl = ( CdmaCellLocation) cellLocation;
                String cdmaLocationString = ccl.toString();
                if (CellTracker.DBG) {
                Log.i("onCellLocationChanged","instance of CdmaCellLocation " + cdmaLocationString); }
                tracker.bid = ccl.getBaseStationId();
                tracker.nid = ccl.getNetworkId();
                tracker.sid = ccl.getSystemId();
                tracker.psc = tracker.lac = tracker.cid = tracker.cidHigh = tracker.gsmCid = 0;
                tracker.bsLatRaw = ccl.getBaseStationLatitude();
                tracker.bsLonRaw = ccl.getBaseStationLongitude();
                // The reflected TAC/CI getters are only tried below Lollipop. Any failure is
                // logged and leaves lteTac/lteCi unchanged.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        if (tracker.cdmaTacMethod != null) {
                            tracker.lteTac = (Integer) tracker.cdmaTacMethod.invoke(ccl);
                        }
                        if (tracker.cdmaCiMethod != null) {
                            tracker.lteCi = (Integer) tracker.cdmaCiMethod.invoke(ccl);
                        }
                        if  ((tracker.cdmaTacMethod != null) && (tracker.cdmaCiMethod != null)) {
                            if (CellTracker.DBG) {
                                Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.lteCi);
                            }
                        }
                    } catch (Exception err) {
                        Log.e("onCellLocationChanged","Exception " + err);
                    }
                }
                updateBaseStationLocation();
                // This must run before prevBid and prevSidBoostRssi are updated further down,
                // because the step logic compares against the values from the previous location.
                tracker.sidBoostRssi = tracker.getSidBoostRSSI(tracker.bid);
                // Same SID/NID: step the boost only when the new base ID differs from the previous one in a single nibble
                if (tracker.sid == tracker.prevSid && tracker.nid == tracker.prevNid && tracker.sidBoostRssi > 0)
                {
                    if (tracker.bid != tracker.prevBid) {
                        // The mask clears the one nibble picked by bidNibbles, so the test passes
                        // only when the two base IDs differ in that nibble alone. For example,
                        // with bidNibbles 2 the mask is 0x0f << 8 = 0xF00, so prev 0x1234 and new
                        // 0x1534 XOR to 0x0700 and pass, while 0x1235 fails.
                        if ((~((0x0f << ((4 - tracker.bidNibbles) * 4))) &
                                (tracker.bid ^ tracker.prevBid)) == 0) {
                            tracker.sidBoostDelta = tracker.sidBoostRssi - tracker.prevSidBoostRssi;  // New RSSI minus prev
                            // A delta within -1..1 leaves the boost step unchanged, so a one-unit
                            // jitter in the boost RSSI never steps it.
                            if (tracker.sidBoostDelta < -1) tracker.getSidBoostStepUp();
                            else if (tracker.sidBoostDelta > 1)
                                tracker.getSidBoostStepDown();
                        } else tracker.sidBoostDelta = 0;
                    }
                } else tracker.sidBoostDelta = 0;
                tracker.resetProjectedServingCellMCCMNC(tracker.cdmaMcc, tracker.sid, tracker.nid, tracker.bid,
                        false);

                // The previous SID/NID/BID/boost are only updated after the boost delta and
                // projected-cell reset have used them; moving these updates earlier would make
                // every comparison see equal values.
                if (tracker.sid != tracker.prevSid
                        || tracker.nid != tracker.prevNid) {
                    tracker.onServingAreaChanged();
                    tracker.prevSid = tracker.sid;
                    tracker.prevNid = tracker.nid;
                }
                if (tracker.bid != tracker.prevBid) {
                    tracker.prevBid = tracker.bid;
                }
                if (tracker.sidBoostRssi != tracker.prevSidBoostRssi) {
                    tracker.prevSidBoostRssi = tracker.sidBoostRssi;
                }
                tracker.phoneType = 2;}
            else {
                Log.e("onCellLocationChanged","not an instance of CDMACellLocation or GSMCellLocation " + cellLocation);
                Log.e("onCellLocationChanged","ERROR not GSM or CDMA class "  + String.valueOf(cellLocation.getClass()));
                tracker.psc = tracker.lac = tracker.cid = tracker.cidHigh = tracker.gsmCid = 0;
                tracker.sid = tracker.nid = tracker.bid = 0;
                tracker.phoneType = 0;
                // An unknown location class clears all IDs and returns early, so no boost,
                // location report or update is sent for it.
                return;
            }
            // Runs after either branch has set phoneType, which the reset uses to choose GSM or
            // CDMA identity.
            boolean bUse1 = true;
            tracker.resetConnectedProjectedServingCellFromMCCMNC(bUse1, tracker.phoneType);

            // The base-station boost is applied only when updateBaseStationLocation produced a
            // usable position.
            if (tracker.bsLocationValid) tracker.getBoostRSSI(2);
            // Recomputed here because the CDMA branch may have stepped the boost after its first
            // lookup.
            tracker.sidBoostRssi = tracker.getSidBoostRSSI(tracker.bid);
            tracker.getBoostedRSSI(tracker.bsLocationValid, tracker.sidBoostRssi);
            if (CellTracker.locationReportsEnabled) {
                if (tracker.locationUpdater != null) {
                    tracker.LocUtils(UpdateReason.BASE);
                }
            }
            if (tracker.updateOnChange) tracker.sendUpdate();
        } else {
            Log.e("onCellLocationChanged","null cellLocation");
            return;
        }
    }

    /**
     * Fills bsLat/bsLon from the first source that works: the raw CDMA position if in range, a
     * corrected raw position, or the imported base station table. Raw values are in quarter
     * arc-seconds, so 90 degrees is 90*3600*4 = 1296000 and 180 degrees is 2592000. If no branch
     * succeeds, bsLocationValid keeps whatever the caller set.
     */
    private void updateBaseStationLocation() {

        // A raw value of 0 or MAX_VALUE outside this range means no reported position and falls
        // through to the table lookup. Other out-of-range values go to correction instead.
        if ( tracker.bsLatRaw >= -1296000 && tracker.bsLatRaw <= 1296000 && tracker.bsLonRaw >= -2592000 && tracker.bsLonRaw <= 2592000) {
            tracker.bsLat = CellTracker.get1e5(tracker.bsLatRaw);
            tracker.bsLon = CellTracker.get1e5(tracker.bsLonRaw);
            tracker.bsLocationValid = true;
            tracker.bsLocationAdjusted = tracker.bsLocationFromTable = false;
            if (CellTracker.DBG)
                Log.w(CellTracker.TAG, "bsLat/bsLon Raw " + tracker.bsLatRaw + " " + tracker.bsLonRaw);
        } else if (tracker.bsLatRaw != 0 && tracker.bsLatRaw != Integer.MAX_VALUE) {
            // out-of-range raw position: correct it only when correction values are known
            if ((CellTracker.bsLatCorrection != 0 && CellTracker.bsLonCorrection != 0) ) {
                int latRaw = tracker.bsLatRaw;
                int lonRaw = tracker.bsLonRaw;
                Pair<Integer, Integer> adjusted = CellTracker.adjustBaseStationLatLon(latRaw,
                        CellTracker.bsLatCorrection, CellTracker.bsLonCorrection);
                int adjustedLat = adjusted.first;
                int adjustedLon = adjusted.second;
                if (CellTracker.DBG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon Adjusted " + adjustedLat + " " + adjustedLon);
                tracker.bsLat = CellTracker.get1e5(adjustedLat);
                tracker.bsLon = CellTracker.get1e5(adjustedLon);
                tracker.bsLocationValid = tracker.bsLocationAdjusted = true;
                tracker.bsLocationFromTable = false;
                if (CellTracker.DBG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon " + tracker.bsLat + " " + tracker.bsLon);
            }
        } else if (tracker.baseStationTableCount != 0) {
            // look the base station up in the imported table
            Pair<Double, Double> result = tracker.baseStationTable.lookup(
             tracker.sid, tracker.nid, tracker.bid);
            tracker.bsLat = (double) result.first;
            tracker.bsLon = (double) result.second;
            // A zero latitude or longitude from the table is treated as "not found", so a cell
            // exactly on the equator or prime meridian is never marked valid.
            if (tracker.bsLat != 0 && tracker.bsLon != 0) {
                tracker.bsLocationValid = tracker.bsLocationFromTable = true;
                tracker.bsLocationAdjusted = false;
                if (CellTracker.DBG)
                    Log.w(CellTracker.TAG, "bsLat/bsLon Table " + tracker.bsLat + " " + tracker.bsLon);
            }
        }
    }

    @Override
    public final void onSignalStrengthsChanged(SignalStrength signalStrengths) {
        super.onSignalStrengthsChanged(signalStrengths);
        // The timestamps are updated even when signalStrengths is null, so a null callback still
        // counts as an update.
        tracker.lastUpdateMs = tracker.lastSignalStrengthMs = System.currentTimeMillis();
        if (signalStrengths != null) {
            if (CellTracker.DBG) {
                Log.v("onSignalStrengthsChanged","signalStrengths " + signalStrengths.toString());
            }
            tracker.signalIsGsm = signalStrengths.isGsm();
            if (tracker.signalIsGsm != tracker.phoneIsGsm) {
                if (CellTracker.DBG)
                Log.i("onSignalStrengthsChanged","bIsGsmOrLte " + tracker.signalIsGsm + " bPhoneGsmFlag " +tracker.phoneIsGsm);
            }
            String strSigStrengths = signalStrengths.toString();
            if (CellTracker.DBG)
                Log.w("onSignalStrengthsChanged", strSigStrengths);
            tracker.gsmSignalStrength = signalStrengths.getGsmSignalStrength();
            tracker.gsmBitErrorRate = signalStrengths.getGsmBitErrorRate();
            tracker.cdmaDbm = signalStrengths.getCdmaDbm();
            tracker.cdmaEcio = signalStrengths.getCdmaEcio();
            tracker.evdoDbm = signalStrengths.getEvdoDbm();
            tracker.evdoSnr = signalStrengths.getEvdoSnr(); // signal to noise ratio
            // MAX_VALUE means the platform has no SNR; -1 is this class's "unknown" marker.
            if (tracker.evdoSnr == Integer.MAX_VALUE) {
                tracker.evdoSnr = -1;
            }
            tracker.evdoEcio = signalStrengths.getEvdoEcio();

            // Each reflected LTE getter is optional; a missing one leaves the previous value in
            // place and only counts toward nfail. One thrown exception stops the remaining reads.
            try {
                int nfail = 0;
                if (tracker.lteSsMethod != null)
                    tracker.lteSs = (int) tracker.lteSsMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.lteRsrpMethod != null)
                    tracker.lteRsrp = (int) tracker.lteRsrpMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.lteRsrqMethod != null)
                    tracker.lteRsrq = (int) tracker.lteRsrqMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.lteRssnrMethod != null)
                    tracker.lteRssnr = (int) tracker.lteRssnrMethod.invoke(signalStrengths);
                else nfail++;
                if (tracker.lteCqiMethod != null)
                    tracker.lteCqi = (int) tracker.lteCqiMethod.invoke(signalStrengths);
                else nfail++;
                if (CellTracker.DBG) {
                    if (nfail > 0) { Log.w("extractSignalStrengthLteSS", "nfail " + nfail); }
                    else { Log.w("extractSignalStrengthLteSS", "SS: " + tracker.lteSs
                        + " RSRP: " + tracker.lteRsrp + " RSRQ: " + tracker.lteRsrq + " RSSNR: " + tracker.lteRssnr
                        + " CQI: " + tracker.lteCqi); }
                }
                // An LTE strength of 0 or MAX_VALUE is stored as 99, the same "unknown" value used
                // for the GSM strength checks. The other LTE metrics use -1.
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

            // Network type 13 is TelephonyManager.NETWORK_TYPE_LTE. LTE state comes from the data
            // network type, not from isGsm().
            boolean bIsLte =  tracker.dataNetworkType == 13;
            if (bIsLte != tracker.isLte) {
                Log.e("onSignalStrengthsChanged","bIsLte " + tracker.isLte + " (NetworkType)");
            }
            tracker.isLte = bIsLte;
            tracker.updateVoiceSignal();
            tracker.updateEvdoSignal();
            tracker.resetConnectedProjectedServingCellFromMCCMNC(false,tracker.phoneType);

            // Boost mode 3 applies while on LTE. Mode 1 applies once on the first update after
            // leaving LTE, because wasLte is only updated further down.
            if (tracker.isLte) tracker.getBoostRSSI(3);
            else if (tracker.wasLte) tracker.getBoostRSSI(1);

            if (CellTracker.locationReportsEnabled) {
                if (tracker.locationUpdater != null) {
                    tracker.LocUtils(UpdateReason.SSI);
                }
            }

            // wasLte must be set after the boost choice above, or the LTE-exit case would never be
            // seen.
            tracker.wasLte = tracker.isLte;
            if (tracker.updateOnChange) tracker.sendUpdate();
            if (tracker.isLte && CellTracker.pollLteCellInfos) {
                Log.e("onSignalStrengthsChanged", "Posting call to getAllCellInfos (for networktype LTE)");
                // Each LTE signal update posts one more delayed cell info poll, 2000 ms later.
                tracker.handler.postDelayed(cellInfoPoller, 2000L);
            }
        } else {
            Log.e("onSignalStrengthsChanged","signalStrenghts null");
        }
    }

    @Override
    public final void onCellInfoChanged(List<CellInfo> cellInfos) {
        if (cellInfos == null) {
            Log.e("onCellInfoChanged", "Null cellInfos");
        } else {
            boolean isAll = false;
            processCellInfos(cellInfos, isAll);
        }
    }

    /**
     * Walks every cell info. Identity and signal values go into the tracker only for a registered
     * cell or the first non-null entry, so a later registered cell overwrites the first one. Null
     * entries are skipped and do not count as the first cell.
     */
    final void processCellInfos(List<CellInfo> cellInfos, boolean isAll) {
        if (cellInfos == null) {
            Log.e("processCellInfos", "cellInfos is null");
        } else {
            int cellInfos_size = cellInfos.size();
            boolean firstCell = true;
            int cellIdx = 0;
            if (CellTracker.DBG) {
                Log.w("processCellInfos", "cellInfos " + cellInfos_size + (isAll ? " (all)" : " (single)") + ":");
            }
            for (CellInfo cellInfo : cellInfos) {
                if (cellInfo != null) {

                    boolean Registered = cellInfo.isRegistered();
                    cellInfo.getTimeStamp();
                    if (tracker.getTimeStampTypeMethod != null && tracker.setTimeStampTypeMethod != null) {
                        try {
                            int stampType = (int) tracker.getTimeStampTypeMethod.invoke(cellInfo);
                            tracker.setTimeStampTypeMethod.invoke(cellInfo, stampType);
                        } catch (Exception e) {
                            Log.e("getTimeStampType","Exception " + e);
                        }
                    }
                    if (cellInfo instanceof android.telephony.CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                        CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                        if (CellTracker.DBG) {
                            Log.w("processCellInfos", "LTE  " + cellIdx + " " + (Registered ? " (registered) " : " ") + cellIdentityLte);
                        }
                        int tMCC = cellIdentityLte.getMcc(); // Integer.MAX_VALUE if unavailable
                        int tMNC = cellIdentityLte.getMnc();
                        int tTAC = cellIdentityLte.getTac();
                        int tCI = cellIdentityLte.getCi();
                        int tPCI = cellIdentityLte.getPci(); // Physical Cell ID
                        // MAX_VALUE is the platform's "unavailable" value and MCC 0 is treated the
                        // same. Everything unknown becomes -1, so one check can reject the cell.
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
                        // The identity is accepted only when MCC, MNC, TAC and CI are all known;
                        // PCI may stay -1.
                        if (tMCC != -1  && tMNC != -1 && tTAC != -1 && tCI != -1) {
                            if (CellTracker.DBG) {
                                Log.i("processCellInfos","LTE mMCC " + tMCC + " mMNC " + tMNC + " mTAC " + tTAC + " mCI " + tCI + " mPCI " + tPCI);
                            }
                            if (Registered || firstCell) {
                                tracker.lteMcc = tMCC;
                                tracker.lteMnc = tMNC;
                                tracker.lteTac = tTAC;
                                tracker.lteCi = tCI;
                                tracker.ltePci = tPCI;
                                tracker.updateLteIdentity();
                            }
                        } else Log.e("processCellInfos", "BAD mMCC " + tMCC + " mMNC " + tMNC + " mTAC " + tTAC + " mCI " + tCI + " mPCI " + tPCI);
                        CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                        if (CellTracker.DBG) {
                            Log.w("processCellInfos", "LTE  " + cellIdx + " " + (Registered ? " (registered) " : " ") + cellSignalStrengthLte);
                        }
                        cellSignalStrengthLte.getDbm();
                        tracker.lteTimingAdvance = cellSignalStrengthLte.getTimingAdvance(); // Integer.MAX_VALUE if unknown
                        if (tracker.lteTimingAdvance == Integer.MAX_VALUE) {
                            tracker.lteTimingAdvance = -1;
                        }
                        // Reflected field reads overwrite the values taken from SignalStrength in
                        // onSignalStrengthsChanged. A field that is null keeps the older value.
                        try {
                            if (tracker.lteSsField != null) {
                                tracker.lteSs = (int) tracker.lteSsField.get(cellSignalStrengthLte);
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
                            if (tracker.lteTaField != null) {
                                tracker.lteTa = (int) tracker.lteTaField.get(cellSignalStrengthLte);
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
                        if (tracker.lteCqi != -1) {
                            Log.e("processCellInfos", "CQI: " + tracker.lteCqi); // Channel Quality Indicator
                        }
                        if (tracker.lteTa != -1) {
                            Log.e("processCellInfos", "TA: " + tracker.lteTa);
                        }

                        if (tracker.lteSs == -1 || tracker.lteRsrp == -1 || tracker.lteRsrq == -1 || tracker.lteRssnr == -1) {
                            Log.e("processCellInfos", "BAD mSS " + tracker.lteSs + " mRSRP " + tracker.lteRsrp + " mRSRQ " + tracker.lteRsrq + " mRSSNR " + tracker.lteRssnr);
                        } else {
                            if (CellTracker.DBG) {
                                Log.i("processCellInfos","LTE mSS " + tracker.lteSs
                                    + " mRSRP " + tracker.lteRsrp + " mRSRQ " + tracker.lteRsrq
                                    + " mRSSNR " + tracker.lteRssnr);
                           }
                           // The LTE signal and the location report are only pushed for the
                           // registered or first cell and only when SS, RSRP, RSRQ and RSSNR are
                           // all known.
                           if (Registered || firstCell) {
                               tracker.updateLteSignal();
                               if (CellTracker.locationReportsEnabled && tracker.locationUpdater != null) {
                                   tracker.LocUtils(UpdateReason.CELLINFO);
                               }
                            }
                        }
                    } else if (cellInfo instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                        CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                        if (CellTracker.DBG) {
                            Log.w("processCellInfos", "CDMA " + cellIdx + (Registered ? " (registered) " : " ") + cellIdentityCdma);
                        }
                        int tSID = cellIdentityCdma.getSystemId();
                        int tNID = cellIdentityCdma.getNetworkId();
                        int tBID = cellIdentityCdma.getBasestationId();
                        tracker.bsLatRaw = cellIdentityCdma.getLatitude();
                        tracker.bsLonRaw = cellIdentityCdma.getLongitude();
                        if (tSID == Integer.MAX_VALUE) {
                            tSID = 0;
                        }
                        if (tNID == Integer.MAX_VALUE) {
                            tNID = 0;
                        }
                        if (tBID == Integer.MAX_VALUE) {
                            tBID = 0;
                        }
                        // Out-of-range raw coordinates become MAX_VALUE, so the position check
                        // below skips them.
                        if (tracker.bsLatRaw > 1296000) {
                            tracker.bsLatRaw = Integer.MAX_VALUE;
                        }
                        if (tracker.bsLatRaw < -1296000) {
                            tracker.bsLatRaw = Integer.MAX_VALUE;
                        }
                        if (tracker.bsLonRaw > 2592000) {
                            tracker.bsLonRaw = Integer.MAX_VALUE;
                        }
                        if (tracker.bsLonRaw < -2592000) {
                            tracker.bsLonRaw = Integer.MAX_VALUE;
                        }
                        // A zero SID, NID or BID, including ones mapped from MAX_VALUE, rejects
                        // the cell identity. Signal values are still read below.
                        if (tBID == 0 || tNID == 0 || tSID == 0) {
                            Log.e("processCellInfos", "BAD  " + tSID + ":" + tNID + ":" + tBID + " ");
                        } else {
                            Log.i("processCellInfos", "CDMA " + tSID + ":" + tNID + ":" + tBID + " ");
                            if (Registered || firstCell) {
                                tracker.bid = tBID;
                                tracker.nid = tNID;
                                tracker.sid = tSID;
                                tracker.psc = tracker.lac = tracker.cid = tracker.cidHigh = tracker.gsmCid = 0;
                                tracker.phoneType = 2;
                                boolean bUse1 = true;
                                tracker.resetConnectedProjectedServingCellFromMCCMNC(bUse1, tracker.phoneType);
                            }
                            // Only a position that is neither 0 nor MAX_VALUE triggers a location
                            // update. This holds even for a non-registered cell, so a neighbour
                            // can set the base station position.
                            if (tracker.bsLatRaw != Integer.MAX_VALUE && tracker.bsLatRaw != 0 && tracker.bsLonRaw != Integer.MAX_VALUE && tracker.bsLonRaw != 0) {
                                updateBaseStationLocation();
                                tracker.getBoostRSSI(3);
                                if (CellTracker.locationReportsEnabled) {
                                    if (tracker.locationUpdater != null) {
                                        tracker.LocUtils(UpdateReason.CELLINFO);
                                    }
                                }
                            }
                        }

                        CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                        if (CellTracker.DBG) {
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
                            // A reading of -120 dBm or lower counts as no usable signal, and the
                            // tracker is not updated from it.
                            if (tracker.cdmaDbm > -120) {
                                tracker.updateVoiceSignal();
                            } else
                                Log.e("processCellInfos","No useful CDMA SIGNAL info");
                            if (tracker.evdoDbm > -120) {
                                tracker.updateEvdoSignal();
                            } else
                                Log.e("processCellInfos","No useful EVDO SIGNAL info");
                        }
                    } else if  (cellInfo instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                        CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                        if (CellTracker.DBG) { Log.w("processCellInfos", "GSM  " + cellIdx + (Registered ? " (registered) " : " ") + cellIdentityGsm); }
                        int tMCC = cellIdentityGsm.getMcc();
                        int tMNC = cellIdentityGsm.getMnc();
                        int tCI = cellIdentityGsm.getCid();
                        int tLAC = cellIdentityGsm.getLac();
                        int tPSC = cellIdentityGsm.getPsc();
                        // The GSM MCC/MNC are stored in lteMcc/lteMnc, which onCellLocationChanged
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
                        // A cell is rejected only for a missing CID or LAC. An unknown MCC, MNC or
                        // PSC is stored as -1.
                        if (tCI == -1 || tLAC == -1) {
                                Log.e("processCellInfos", "BAD  LAC " + tLAC + " CID " + tCI + " PSC " + tPSC);
                        } else {
                            Log.i("processCellInfos", "GSM  LAC " + tLAC + " CID " + tCI + " PSC " + tPSC);
                            if ((Registered || firstCell)) {
                                tracker.cid = tCI;
                                tracker.lac = tLAC;
                                tracker.psc = tPSC;
                                tracker.lteMcc = tMCC;
                                tracker.lteMnc = tMNC;
                                tracker.phoneType = 1;
                                tracker.sid  = tracker.nid = tracker.bid = 0;
                                boolean bUse1 = true;
                                tracker.resetConnectedProjectedServingCellFromMCCMNC(bUse1, tracker.phoneType);
                            }
                        }
                        CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                        if (CellTracker.DBG) { Log.w("processCellInfos", "GSM  " + cellIdx + (Registered ? " (registered) " : " ") + cellSignalStrengthGsm); }
                        try {
                            if (tracker.gsmSignalStrengthField != null) { tracker.gsmSignalStrength = (int) tracker.gsmSignalStrengthField.get(cellSignalStrengthGsm);  }
                            if (tracker.gsmBitErrorRateField != null) { tracker.gsmBitErrorRate = (int) tracker.gsmBitErrorRateField.get(cellSignalStrengthGsm); }
                        } catch (Exception err) {
                            Log.e("extractSignalStrengthGsm", "Reflection " + err);
                        }
                        // Zero or MAX_VALUE in strength or bit error rate becomes 99. Either 99
                        // blocks the voice signal update.
                        if (tracker.gsmSignalStrength == Integer.MAX_VALUE || tracker.gsmSignalStrength == 0) { tracker.gsmSignalStrength = 99; }
                        if (tracker.gsmBitErrorRate == Integer.MAX_VALUE || tracker.gsmBitErrorRate == 0) { tracker.gsmBitErrorRate = 99; }
                        if ((Registered || firstCell)  && tracker.gsmSignalStrength != 99 && tracker.gsmBitErrorRate != 99) { tracker.updateVoiceSignal(); }
                    } else if (cellInfo instanceof CellInfoWcdma) {
                        Log.e("processCellInfos", "CellInfo " + cellIdx + (Registered ? " (registered) " : " ") + cellInfo);

                    } else {
                        // An unrecognised cell info class clears the tracker's identity even when
                        // it is not the registered cell.
                        tracker.phoneType = 0;
                        Log.e("processCellInfos", "CellInfo is class " + String.valueOf(cellInfo.getClass()));
                        Log.e("processCellInfos", "CellInfo " + cellIdx + (Registered ? " (registered) " : " ") + cellInfo);
                        tracker.psc = tracker.lac = tracker.cid = tracker.cidHigh = tracker.gsmCid = 0;
                        tracker.sid = tracker.nid = tracker.bid = 0;
                    }
                    // Only reached for non-null entries, so the first non-null cell is the one
                    // taken as firstCell.
                    firstCell = false;
                    cellIdx++;
                }
            }
        }
    }

    @Override
    public final void onDataActivity(int direction) {
        // Only logs the activity against the current data state. DATA_CONNECTED logs at info
        // level, any other state at warn level. Tracker state is never changed here.
        switch (direction) {
            case TelephonyManager.DATA_ACTIVITY_NONE:
                String dbgStr = "DATA_ACTIVITY_NONE " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DBG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DBG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_IN:
                dbgStr = "DATA_ACTIVITY_IN " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DBG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DBG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_OUT:
                dbgStr = "DATA_ACTIVITY_OUT " + tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DBG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DBG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            case TelephonyManager.DATA_ACTIVITY_INOUT:
                dbgStr = "DATA_ACTIVITY_INOUT " +  tracker.dataState;
                if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
                    if (CellTracker.DBG) {
                        Log.i("onDataActivity", dbgStr);
                    }
                } else {
                    if (CellTracker.DBG) {
                        Log.w("onDataActivity", dbgStr);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new data state and network type, sends the upload start message, and clears LTE
     * signal values when the network is not LTE.
     */
    @Override
    public final void onDataConnectionStateChanged(int state, int networkType) {
        super.onDataConnectionStateChanged(state, networkType);
        tracker.lastUpdateMs = tracker.lastDataConnectionMs = System.currentTimeMillis();
        tracker.dataNetworkType = networkType;
        tracker.dataState = state;
        String dbgStr = "DATA " + CellTracker.OfflineStr(state) + " " + tracker.NetworkTyp(networkType);
        // Stays 0 for states and network types not listed. It is -1 when upload timing is
        // disabled.
        int timeToStartUpload = 0;
        if (CellTracker.uploadTimingEnabled) {
            if (CellTracker.uploadTimingEnabled) {
                if (state == TelephonyManager.DATA_CONNECTED) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            timeToStartUpload = 6;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            timeToStartUpload = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            timeToStartUpload = 91;
                        break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            timeToStartUpload = 90;
                            break;
                    }
                } else if (state == TelephonyManager.DATA_DISCONNECTED) {
                    switch (networkType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            timeToStartUpload = 4;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            timeToStartUpload = 1;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            timeToStartUpload = 86;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            timeToStartUpload = 94;
                            break;
                    }
                }
            }
        } else {
            timeToStartUpload = -1;
        }
        tracker.sendStartUploadMessage(dbgStr, timeToStartUpload);
        if (CellTracker.DBG) Log.w("onDataConnectionState", dbgStr);
        // Outside LTE, all LTE signal values become -1 so stale readings are not reported. On LTE,
        // isLte is set at once without waiting for a signal update.
        if (tracker.dataNetworkType != 13) tracker.lteSs = tracker.lteRsrp =  tracker.lteRsrq =  tracker.lteRssnr =  tracker.lteCqi = -1;
        else tracker.isLte = true;
        if (CellTracker.locationReportsEnabled) {
            if (tracker.locationUpdater != null) {
                tracker.LocUtils(UpdateReason.DATA);
            }
        }
        if (tracker.updateOnChange) tracker.sendUpdate();
        // These updates run after sendUpdate, so they take effect only in the next update that is
        // sent.
        tracker.updateEvdoSignal();
        tracker.updateLteIdentity();
        tracker.updateLteSignal();
    }

}
