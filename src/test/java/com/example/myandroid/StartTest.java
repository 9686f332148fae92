package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestBase {
    @Test
    public void startOpensLogsAndListensThenPauseAndDestroyCloseThem() throws Exception {
        setPhone(TelephonyManager.PHONE_TYPE_GSM, "310410", "AT&T");
        launch();
        assertNotNull(app.findViewById(R.id.mapview));
        assertNotNull(app.findViewById(R.id.txt_message_11));
        // The cell log begins with a header row, and column 1 of each later row names the
        // lifecycle step, which lastRow(...)[1] checks too.
        String[] rows = cellLog().split("\n");
        assertTrue(rows[0], rows[0].startsWith("id,source,mUTC,connection"));
        assertEquals("Resume", rows[1].split(",")[1]);
        assertTrue(CellTracker.gpsDir.listFiles()[0].getName().startsWith("gps_"));
        assertNotNull(phone().getListener());
        assertFalse(locations().getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(
                new android.content.Intent("android.intent.action.BATTERY_CHANGED")).isEmpty());
        assertTrue(line(6), line(6).startsWith("MCC:MNC 310:410 AT&T"));
        waitFor(() -> !line(8).isEmpty());
        assertTrue(line(8), line(8).startsWith("IP "));

        controller.pause();
        assertEquals("Pause", lastRow("Pause")[1]);
        // Pausing saves the zoom in the activity's private preferences.
        assertTrue(app.getPreferences(0).contains("Zoom"));
        controller.stop().destroy();
        assertEquals("Destroy", lastRow("Destroy")[1]);
        assertNull(app.cellStream);
        assertNull(app.gpsStream);
    }
}
