/*
 * Tests the cell jobs end to end. A GSM or CDMA phone type and an operator are set, the app is
 * launched, and the shadowed TelephonyManager reports a cell location, signal strength, cell info
 * or data state. The test then checks the status lines, the rows of the cell log, the map overlay
 * items and the requests MmapServer received. Answers that come from a worker thread, the MMAP
 * lookup among them, are awaited with waitFor.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Jobs 2 to 9: what the phone reports about its cell, and the MMAP lookup. */
public class CellJobsTest extends AppTestBase {
    static final int GSM = TelephonyManager.PHONE_TYPE_GSM;
    static final int CDMA = TelephonyManager.PHONE_TYPE_CDMA;

    static GsmCellLocation gsm(int lac, int cid) {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        return cell;
    }

    /**
     * A registered LTE cell with MCC 310, MNC 260, PCI 101 and fixed signal values; only TAC, CI
     * and CQI vary between tests.
     */
    static CellInfo lte(int tac, int ci, int cqi) {
        return CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setTac(tac).setCi(ci).setPci(101).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRssi(-70)
                        .setRsrp(-95).setRsrq(-10).setRssnr(12).setCqi(cqi).build())
                .build();
    }

    static SignalStrength cdmaSignal() {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                new CellSignalStrengthCdma(-75, -90, -80, -100, 7))).build();
    }

    @Test
    public void gsmCellShowsLine1WritesBaseRowAndAsksMmap() throws Exception {
        setPhone(GSM, "310410", "AT&T");
        launch();
        phone().setCellLocation(gsm(1234, 71214));
        idle();
        // 410 is the MNC of the operator 310410. 71214 is 0x1162E, and the parenthesis shows only
        // its low 16 bits, 0x162E.
        assertTrue(line(1), line(1).matches("GSM 410:1234:71214 \\(0x162E\\) .* \\(\\d+\\) .$"));
        String[] base = lastRow("Base");
        // Columns 7 and 8 of the Base row hold the LAC and the CID.
        assertEquals("1234", base[7]);
        assertEquals("71214", base[8]);
        waitFor(() -> mmap.requestCount() == 1);
        assertEquals(1, mmap.requestCount());
    }

    @Test
    public void cdmaCellShowsBaseAndItsMarkerAndTheTurn() throws Exception {
        setPhone(CDMA, "310004", "Verizon Wireless");
        launch();
        phone().setCellLocation(cdma(4, 5, 0x1134, 538560, -1758240));
        idle();
        assertTrue(line(1), line(1).startsWith("CDMA 4:5:4404"));
        assertTrue(line(6), line(6).startsWith("BASE 37.40000 -122.10000"));
        assertEquals("BASE 4:5:4404", app.baseOverlayItem.getTitle());
        assertSame(app.circleIcons[1], app.baseOverlayItem.getMarker(0));
        phone().setCellLocation(cdma(4, 5, 0x1334, 538560, -1758240));
        idle();
        // BID 0x1334 has 3 where 0x1134 has 1 in bits 8 to 11, which is the digit updateSector
        // returns for this operator; the letters after the id come from that change.
        assertTrue(line(1), line(1).startsWith("CDMA 4:5:4916 (0x1334) E  R"));
    }

    @Test
    public void unknownPositionIsTakenFromTheStationTable() throws Exception {
        setPhone(CDMA, "310120", "Sprint");
        launch();
        // The table is written before any cell is reported, and its only entry has BID 2320.
        Files.write(new File(CellTracker.appDir, app.baseFileName).toPath(),
                "SID,NID,BID,LAT,LON\n4139,2,2320,39.9512,-75.1635\n".getBytes());
        // Integer.MAX_VALUE in both coordinates is taken as an unknown position. BID 2321
        // therefore gets the position of the nearest BID, 2320, tagged TBL.
        phone().setCellLocation(cdma(4139, 2, 2321, Integer.MAX_VALUE, Integer.MAX_VALUE));
        idle();
        assertTrue(line(6), line(6).matches("BASE 39.95120 -75.16350 \\(TBL\\) .$"));
        // A zero position is also replaced from the table, here for BID 2319.
        phone().setCellLocation(cdma(4139, 2, 2319, 0, 0));
        idle();
        assertTrue(line(6), line(6).matches("BASE 39.95120 -75.16350 \\(TBL\\) .$"));
    }

    @Test
    public void outOfRangeLatitudeIsCorrectedFromThePhonesPosition() throws Exception {
        setPhone(CDMA, "310120", "Sprint");
        launch();
        fix("gps", 37.4, -122.1, 10f, System.currentTimeMillis());
        // Each half of packed keeps only 16 bits: the low half holds 538600 and the high half
        // holds -1758200, so the phone's fix is needed to restore the rest.
        int packed = ((-1758200 & 0xFFFF) << 16) | (538600 & 0xFFFF);
        phone().setCellLocation(cdma(4, 5, 6, packed, packed));
        idle();
        // 538600 / 14400 is 37.40278 and -1758200 / 14400 is -122.09722, which are the full
        // values, tagged FXD.
        assertTrue(line(6), line(6).matches("BASE 37.40278 -122.09722 \\(FXD\\) .$"));
    }

    @Test
    public void signalStrengthsShowOnLines2And3AndWriteSsiRow() throws Exception {
        setPhone(CDMA, "310120", "Sprint");
        launch();
        phone().setSignalStrength(cdmaSignal());
        idle();
        assertTrue(line(2), line(2).startsWith("CDMA dBm  -75 EcIo -9"));
        assertTrue(line(3), line(3).startsWith("EvDo dBm  -80 EcIo -100 SNR  7"));
        assertTrue(line(1), line(1).matches(".*\\(\\d+\\) .$"));
        // Column 18 of the SSI row holds the CDMA dBm.
        assertEquals("-75", lastRow("SSI")[18]);
    }

    @Test
    public void lteCellInfoShowsLines10And11AndIsPolledAgainOnLte() throws Exception {
        setPhone(GSM, "310260", "T-Mobile");
        launch();
        List<CellInfo> cells = Collections.singletonList(lte(0x1A2B, 0x123456, 9));
        phone().setAllCellInfo(cells);
        idle();
        assertTrue(line(10), line(10).startsWith("4G LTE 0x1A2B : 0x123456 : 101"));
        assertTrue(line(11), line(11).matches("4G LTE SS -?\\d+ RP -95 RQ -10 SNR 12 CQI 9.*"));
        // Column 23 of the CellInfo row holds the TAC in decimal.
        assertEquals(String.valueOf(0x1A2B), lastRow("CellInfo")[23]);
        int polled = rowCount("CellInfo");
        // A data connection on LTE followed by a signal update causes one more CellInfo row within
        // 2 seconds of looper time.
        phone().getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_LTE);
        phone().setSignalStrength(cdmaSignal());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(polled + 1, rowCount("CellInfo"));
    }

    @Test
    public void dataStateShowsMessageClearsLteValuesAndWritesDataRow() throws Exception {
        launch();
        app.lteRsrp = -95;
        phone().getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_EVDO_A);
        idle();
        // The 2 in the message is the value of DATA_CONNECTED.
        assertEquals("DATA connected (2) EvDo A", ShadowToast.getTextOfLatestToast());
        // The change to a network other than LTE resets lteRsrp to -1.
        assertEquals(-1, app.lteRsrp);
        // Column 32 of the Data row holds the name of the network type.
        assertEquals("EvDo A", lastRow("Data")[32]);
    }

    @Test
    public void mmapAnswerShowsOnLine7WithMarkerAndCircle() throws Exception {
        setPhone(GSM, "310410", "AT&T");
        launch();
        phone().setCellLocation(gsm(1234, 71214));
        waitFor(() -> line(7).startsWith("MMAP 37"));
        assertTrue(line(7), line(7).startsWith("MMAP 37.42200 -122.08400 s 850"));
        assertEquals("MMAP 1234:71214", app.mmapOverlayItem.getTitle());
        assertNotNull(app.mmapCircle);
        // The accuracy circle is added to the map's overlays.
        assertTrue(app.mapView.getOverlays().contains(app.mmapCircle));
    }
}
