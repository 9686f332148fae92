package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.util.Pair;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The rules under the cell jobs: position correction, sectors and turns, MMAP failures, LTE. */
public class CellRulesTest extends AppTestBase {
    @Test
    public void correctLocationWrapsToTheSideNearerThePhone() {
        // The high half holds 0xFFF0 and the low half holds 0x0010.
        int packed = (0xFFF0 << 16) | 0x0010;
        // The phone sits at 0x1FFF0 and 0x20010 in units of 1/14400 degree, and each half takes
        // the value with the same low 16 bits that lies nearest its phone coordinate. So 0x0010
        // becomes 0x20010, which is 0x20 above 0x1FFF0, and 0xFFF0 becomes 0x1FFF0, which is 0x20
        // below 0x20010.
        Pair<Integer, Integer> corrected = CellTracker.correctLocation(packed, 0x1FFF0 / 14400.0, 0x20010 / 14400.0);
        assertEquals(Integer.valueOf(0x20010), corrected.first);
        assertEquals(Integer.valueOf(0x1FFF0), corrected.second);
        // A zero packed value stays zero whatever the phone's position.
        assertEquals(Pair.create(0, 0), CellTracker.correctLocation(0, 37.4, -122.1));
    }

    @Test
    public void sectorDigitDependsOnTheOperatorAndTheTurnWraps() throws Exception {
        setPhone(CellJobsTest.CDMA, "310004", "Verizon Wireless");
        launch();
        // For this operator the digit is bits 8 to 11, which gives 0xA for 0x1A2B.
        assertEquals(0xA, app.updateSector(0x1A2B));
        app.networkOperatorName = "U.S. Cellular";
        // For this operator name the digit is the lowest hex digit, 0xB.
        assertEquals(0xB, app.updateSector(0x1A2B));
        app.networkOperatorName = "Sprint";
        // The other name tested gives 0.
        assertEquals(0, app.updateSector(0x1A2B));
        // The name is set back because the sector digit depends on it.
        app.networkOperatorName = "Verizon Wireless";
        phone().setCellLocation(cdma(4, 5, 0x1334, 538560, -1758240));
        phone().setCellLocation(cdma(4, 5, 0x1134, 538560, -1758240));
        idle();
        // Moving from digit 3 to digit 1 shows SW and L.
        assertTrue(line(1), line(1).startsWith("CDMA 4:5:4404 (0x1134) SW L"));
    }

    @Test
    public void mmapFailuresKeepTheLastPositionAndUnaskableIdsStayIdle() throws Exception {
        setPhone(CellJobsTest.GSM, "310410", "AT&T");
        launch();
        phone().setCellLocation(CellJobsTest.gsm(1234, 71214));
        waitFor(() -> line(7).startsWith("MMAP 37"));
        phone().setCellLocation(CellJobsTest.gsm(1234, 999));
        waitFor(() -> line(7).contains("NOT FOUND"));
        assertTrue(line(7), line(7).startsWith("MMAP NOT FOUND for 410:1234:999"));
        // The NOT FOUND answer leaves the position from the previous answer in place.
        assertEquals(37.422, app.mmapLat, 1e-9);
        // The socket is closed when the block ends, so its port refuses connections and the lookup
        // ends in an I/O exception.
        try (ServerSocket closed = new ServerSocket(0)) {
            app.mmapUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        phone().setCellLocation(CellJobsTest.gsm(1234, 71214));
        waitFor(() -> line(7).contains("I/O EXP"));
        assertTrue(line(7), line(7).startsWith("MMAP I/O EXP for 410:1234:71214"));
        int asked = mmap.requestCount();
        phone().setCellLocation(CellJobsTest.gsm(65535, 71214));
        idle();
        assertTrue(line(7), line(7).startsWith("MMAP IDLE for 410:65535:71214"));
        assertEquals(asked, mmap.requestCount());
    }

    @Test
    public void verizonLteShowsThePackedCellIdAndUnknownCqiStaysUnknown() throws Exception {
        setPhone(CellJobsTest.GSM, "311480", "Verizon Wireless");
        launch();
        phone().setCellLocation(CellJobsTest.gsm(1234, 71214));
        // CI (1234 << 8) | 5 is 0x4D205, and a CQI of Integer.MAX_VALUE counts as unknown.
        phone().setAllCellInfo(Collections.singletonList(CellJobsTest.lte(0x1A2B, (1234 << 8) | 5, Integer.MAX_VALUE)));
        idle();
        assertTrue(line(10), line(10).startsWith("4G LTE 0x1A2B : 0x4D205 : 101 (1514)"));
        assertTrue(line(11), line(11).contains(" CQI -1"));
        // With the CQI unknown, column 30 of the CellInfo row stays empty.
        assertEquals("", lastRow("CellInfo")[30]);
    }

    @Test
    public void gsmPhoneShowsAsuAndBerOnLine2() throws Exception {
        setPhone(CellJobsTest.GSM, "310410", "AT&T");
        launch();
        phone().setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(new CellSignalStrengthGsm(-73, 2, 0))).build());
        idle();
        assertTrue(line(2), line(2).startsWith("GSM ASU 20 BER 2"));
    }

    @Test
    public void cdmaAndGsmCellInfoSetTheirIdentityAndSignal() throws Exception {
        setPhone(CellJobsTest.CDMA, "310120", "Sprint");
        launch();
        CellInfo cdmaCell = new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0L,
                new CellIdentityCdma(2, 4139, 2321, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null),
                new CellSignalStrengthCdma(-75, -90, -80, -100, 7));
        phone().setAllCellInfo(Collections.singletonList(cdmaCell));
        idle();
        assertTrue(line(1), line(1).startsWith("CDMA 4139:2:2321"));
        assertTrue(line(2), line(2).startsWith("CDMA dBm  -75 EcIo -9"));
        phone().setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260")
                        .setLac(7011).setCid(41002).build()).build()));
        idle();
        assertTrue(line(1), line(1).startsWith("GSM 260:7011:"));
        assertTrue(line(1), line(1).contains("(0xA02A)"));
    }
}
