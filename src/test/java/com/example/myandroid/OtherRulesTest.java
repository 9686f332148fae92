/*
 * Robolectric tests that launch CellTracker, feed it location fixes, battery broadcasts, log
 * writes or external addresses, and check the shown lines, log rows, toast, log files and fields.
 * The battery helper runs a whole launch-to-destroy cycle, so one test can check four exit causes
 * in turn.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules under the other jobs: which fixes count, battery limits, log rotation, line 8. */
public class OtherRulesTest extends AppTestBase {
    @Test
    public void networkFixSoonAfterGpsIsIgnoredAndSmallMovesAreSkippedAtMostEightTimes() throws Exception {
        launch();
        long now = System.currentTimeMillis();
        fix("gps", 37.4, -122.1, 100f, now);
        fix("network", 38.0, -121.0, 30f, now + 3000);
        assertTrue(line(4), line(4).startsWith("GPS 37.40000"));
        // The nine fixes, 3 s apart, lie 0.00027 degrees north (odd i) or south (even i) of the
        // first, so the ninth, i = 9, lands at 37.40027.
        for (int i = 1; i <= 9; i++) fix("gps", 37.4 + (i % 2 == 0 ? -0.00027 : 0.00027), -122.1, 100f, now + 3000 * (i + 1));
        // Two rows are expected: the first fix's and the ninth's, after eight skipped small moves.
        assertEquals(2, rowCount("GPS"));
        assertTrue(line(4), line(4).startsWith("GPS 37.40027"));
    }

    /**
     * Expects the intent to start the exit: a row with the given source, an "Exiting: " toast, a
     * closed cell log, and the private exitTask pending on the handler, read by reflection; it
     * then ends the lifecycle so the next call can launch again.
     */
    private void battery(Intent intent, String row) throws Exception {
        launch();
        app.sendBroadcast(intent);
        idle();
        assertNotNull(row, lastRow(row));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Exiting: "));
        assertEquals(null, app.cellStream);
        Field exitTask = CellTracker.class.getDeclaredField("exitTask");
        exitTask.setAccessible(true);
        assertTrue(app.handler.hasCallbacks((Runnable) exitTask.get(app)));
        controller.pause().stop().destroy();
    }

    @Test
    public void lowLevelOverheatTooHotAndBatteryLowEachEndTheAppWithTheirRow() throws Exception {
        // Level 9 of 100, overheat health, the third argument at 550 instead of 300, and the
        // system's battery-low broadcast each end the app with their own row.
        battery(OtherJobsTest.battery(9, 100, 300, BatteryManager.BATTERY_HEALTH_GOOD), "Blow");
        battery(OtherJobsTest.battery(50, 100, 300, BatteryManager.BATTERY_HEALTH_OVERHEAT), "Thigh");
        battery(OtherJobsTest.battery(50, 100, 550, BatteryManager.BATTERY_HEALTH_GOOD), "Thigh");
        battery(new Intent(Intent.ACTION_BATTERY_LOW), "Vlow");
    }

    @Test
    public void batteryLevelIsScaledAndWithoutScaleAnOddLevelIsTakenAs50() throws Exception {
        launch();
        app.sendBroadcast(OtherJobsTest.battery(150, 200, 300, BatteryManager.BATTERY_HEALTH_GOOD));
        idle();
        assertTrue(line(9), line(9).startsWith("USB 75% "));
        app.sendBroadcast(OtherJobsTest.battery(150, 0, 300, BatteryManager.BATTERY_HEALTH_GOOD));
        idle();
        assertTrue(line(9), line(9).startsWith("USB 50% "));
    }

    @Test
    public void cellLogIsRotatedAfter3333Rows() throws Exception {
        launch();
        Thread.sleep(1100);
        // Afterwards cellDir must hold two files, and the row count must be back at 0.
        for (int i = 0; i < 3333; i++) app.writeCellRow(i % 2 == 0 ? UpdateReason.SSI : UpdateReason.DATA);
        assertEquals(2, CellTracker.cellDir.listFiles().length);
        assertEquals(0, app.cellLineCount);
    }

    @Test
    public void afterAFailedWriteTheReopenedLogsTakeRowsAgain() throws Exception {
        launch();
        // Closed under the app, the streams make the next fix's writes fail, and the app must drop
        // both; pause and resume must then reopen them.
        app.cellStream.close();
        app.gpsStream.close();
        fix("gps", 37.4, -122.1, 10f, System.currentTimeMillis());
        assertEquals(null, app.cellStream);
        assertEquals(null, app.gpsStream);
        controller.pause().resume();
        fix("gps", 37.5, -122.1, 10f, System.currentTimeMillis());
        assertNotNull(lastRow("Resume"));
        assertTrue(read(CellTracker.gpsDir).contains("GPS LL "));
    }

    @Test
    public void line8ShowsMccMncForAnExternalIpTooLongOrNone() throws Exception {
        setPhone(CellJobsTest.GSM, "310410", "AT&T");
        ipServer.close();
        launch();
        waitFor(() -> line(8).contains("MCC:MNC"));
        assertTrue(line(8), line(8).contains(" MCC:MNC 310:410 (310:410)"));
        app.externalIp = "203.0.113.45\n";
        app.updateLine8();
        assertTrue(line(8), line(8).contains(" 203.0.113.45 "));
        // An IPv6 address, too long by the test name, falls back to the same MCC:MNC text.
        app.externalIp = "2001:db8:0:0:0:0:0:1\n";
        app.updateLine8();
        assertTrue(line(8), line(8).contains(" MCC:MNC 310:410 (310:410)"));
    }
}
