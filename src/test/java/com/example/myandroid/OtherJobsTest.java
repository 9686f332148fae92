/*
 * Tests the jobs other than cells: GPS fixes and status, NMEA logging, battery and system
 * broadcasts, the external IP, every options menu entry, preferences across pause and resume,
 * instance state, screen dimming, the details dialog, marker taps, the first fix and the crash
 * handler. Each test launches the app and drives it through the shadowed services, broadcasts,
 * menu or touch events. It then checks status lines, toasts, log files and app fields. Tests that
 * reach exit install NoExit so the test process keeps running.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import standin.LegacyLocationManagerShadow;

/** Jobs 10 to 22: position, GPS, battery, broadcasts, IP, menu, preferences, screen, crash. */
public class OtherJobsTest extends AppTestBase {
    static final int GSM = TelephonyManager.PHONE_TYPE_GSM;

    static LegacyLocationManagerShadow gpsHost() {
        // The LocationManager's shadow, through which GNSS status and NMEA sentences are sent.
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    /**
     * The voltage of 3850 mV shows as 3.85 V, and the temperature of 312 tenths of a degree shows
     * as 31.2 C.
     */
    static Intent battery(int level, int scale, int temperature, int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_VOLTAGE, 3850)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_HEALTH, health)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
    }

    void send(Intent intent) {
        // The broadcast is delivered through the main looper, hence the idle.
        app.sendBroadcast(intent);
        idle();
    }

    String gpsLog() throws Exception {
        return read(CellTracker.gpsDir);
    }

    @Test
    public void gpsFixShowsOnLines4And5AndIsLoggedThenDisabledShowsNone() throws Exception {
        launch();
        fix("gps", 37.422, -122.084, 10f, System.currentTimeMillis());
        assertTrue(line(4), line(4).startsWith("GPS 37.42200 -122.08400"));
        assertTrue(line(5), line(5).startsWith("R  10"));
        assertTrue(gpsLog().contains("GPS LL "));
        // Column 35 of the GPS row holds the latitude.
        assertEquals("37.422", lastRow("GPS")[35]);
        // The fix also becomes targetPoint in micro-degrees: 37.422 times one million.
        assertEquals(37422000, app.targetPoint.getLatitudeE6());
        locations().setProviderEnabled("gps", false);
        idle();
        assertTrue(line(4), line(4).startsWith("NONE 0.00000 0.00000"));
    }

    @Test
    public void gpsStatusCountsSatellitesAndLogsThem() throws Exception {
        launch();
        gpsHost().setGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30f, 45f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 18f, 10f, 200f, false, true, false, false, 0f, false, 0f)
                .build(), 12345);
        gpsHost().sendGpsStatusEvent(GpsStatus.GPS_EVENT_STARTED);
        gpsHost().sendGpsStatusEvent(GpsStatus.GPS_EVENT_FIRST_FIX);
        gpsHost().sendGpsStatusEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertTrue(line(5), line(5).contains("Sat 1/2"));
        gpsHost().sendGpsStatusEvent(GpsStatus.GPS_EVENT_STOPPED);
        String log = gpsLog();
        // The log keeps the order of the events: STARTED, the first fix time, then the satellite
        // list with one PR line per satellite.
        assertTrue(log, log.contains("GPS SL STARTED\nGPS SL TimetoFirstFix 12.345 sec\n"
                + "GPS SL List of 2 satellites (1 used in fix):\nGPS PR  5 A=Y E=Y U=Y SNR 30"));
        assertTrue(log, log.contains("GPS PR 12 A=Y E=N U=N SNR 18"));
        assertTrue(log, log.endsWith("GPS SL STOPPED\n"));
    }

    @Test
    public void nmeaSentenceIsLoggedWhileNmeaLoggingIsOn() throws Exception {
        // The flag is stored before launch so the app reads it when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", 0).edit()
                .putBoolean("NmeaWrite", true).commit();
        launch();
        gpsHost().sendNmea(1234L, "$GPGGA,1,2,3*4F\r\n");
        // The sentence is logged after its timestamp and ends in a space and a single newline.
        assertTrue(gpsLog().contains("NMEA 1234 $GPGGA,1,2,3*4F \n"));
    }

    @Test
    public void batteryShowsOnLine9AndOkayStartsUpdatesAgain() throws Exception {
        launch();
        send(battery(80, 100, 312, BatteryManager.BATTERY_HEALTH_GOOD));
        // The line shows the plug type, the level over the scale as a percent, the voltage, the
        // temperature and the technology.
        assertTrue(line(9), line(9).startsWith("USB 80% 3.85 V 31.2 C Li-ion"));
        // After stopUpdates, the okay broadcast leaves a phone listener and location update
        // listeners registered.
        app.stopUpdates();
        send(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertNotNull(phone().getListener());
        assertFalse(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void connectivityFetchesIpAndCellAgainAndAirplaneModeRereadsThePhone() throws Exception {
        setPhone(GSM, "310410", "AT&T");
        launch();
        phone().setCellLocation(CellJobsTest.gsm(1234, 71214));
        // Waits for the first lookup and the IP fetch that launch set off.
        waitFor(() -> mmap.requestCount() == 1 && app.externalIp != null);
        // The IP is overwritten so that the new fetch can be seen.
        app.externalIp = "none";
        send(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The connectivity change repeats both the MMAP request and the IP fetch, and the answer
        // keeps the server's trailing newline.
        waitFor(() -> mmap.requestCount() == 2 && "127.0.0.1\n".equals(app.externalIp));
        assertEquals(2, mmap.requestCount());
        assertEquals("127.0.0.1\n", app.externalIp);
        // Only the SIM side changes, so a simMnc of 260 shows that airplane mode rereads the
        // phone.
        phone().setSimOperator("310260");
        send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertEquals("AIRPLANE_MODE ON", ShadowToast.getTextOfLatestToast());
        assertEquals(260, app.simMnc);
    }

    @Test
    public void line8ShowsLocalAndExternalIp() throws Exception {
        launch();
        waitFor(() -> app.externalIp != null);
        // The local address comes first, then the external one.
        assertTrue(line(8), line(8).matches("IP \\S* 127\\.0\\.0\\.1 .$"));
    }

    @Test
    public void saveClosesAndReopensTheLogs() throws Exception {
        launch();
        // Over a second of real time passes before Save; afterwards each log directory holds two
        // files.
        Thread.sleep(1100);
        select("Save");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Saved: " + CellTracker.gpsDir));
        File[] cells = CellTracker.cellDir.listFiles();
        // After sorting by name, the first file holds the Save row and the last one starts with
        // the header.
        assertEquals(2, cells.length);
        Arrays.sort(cells);
        assertTrue(read(CellTracker.cellDir).startsWith("id,source"));
        String saved = new String(Files.readAllBytes(cells[0].toPath()));
        assertTrue(saved, saved.contains(",Save,"));
        assertEquals(2, CellTracker.gpsDir.listFiles().length);
    }

    @Test
    public void exitWritesExitRowClosesTheLogsAndEndsTheProcess() throws Exception {
        launch();
        NoExit noExit = new NoExit();
        // NoExit has to be in place before Exit so that System.exit throws instead of ending the
        // JVM.
        System.setSecurityManager(noExit);
        try {
            // select returns the SecurityException thrown by checkExit.
            assertNotNull(select("Exit"));
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), noExit.status);
        assertNotNull(lastRow("Exit"));
        // The cell stream is closed and cleared.
        assertEquals(null, app.cellStream);
        // The zoom is saved as a preference on exit.
        assertTrue(app.getPreferences(0).contains("Zoom"));
    }

    @Test
    public void menuShowsVersionOpensAirplaneSettingsAndHidesTheActionBar() throws Exception {
        launch();
        select("Version Info");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Version 1.0 +\\(1\\) release"));
        select("Toggle Airplane Mode");
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        select("Flush");
        // Flush hides the action bar.
        assertFalse(app.getActionBar().isShowing());
    }

    @Test
    public void menuTogglesMapStepTimeLoggingAndSound() throws Exception {
        launch();
        fix("gps", 37.422, -122.084, 10f, System.currentTimeMillis());
        // The map moves away so that re-enabling auto centre has to bring it back.
        app.mapController.animateTo(new GeoPoint(0, 0));
        // The first select turns centring off and the second turns it on again, which centres the
        // map on the last fix.
        select("Auto Center");
        select("Auto Center");
        assertEquals(37422000, app.mapView.getMapCenter().getLatitudeE6());
        select("Satellite");
        // Satellite view starts on, so one select turns it off.
        assertFalse(app.mapView.isSatellite());
        select("Large Step 100 m");
        select("Long Time 10 sec");
        // The new gps request has a 100 m minimum distance and a 10000 ms interval.
        assertTrue(locations().getLocationRequests("gps").stream().anyMatch(
                r -> r.getMinUpdateDistanceMeters() == 100f && r.getIntervalMillis() == 10000L));
        select("Cell Log");
        // Cell logging starts on: the first select closes its stream and the second opens it
        // again.
        assertEquals(null, app.cellStream);
        select("Cell Log");
        assertNotNull(app.cellStream);
        select("GPS Log");
        // GPS logging off closes the GPS stream, and NMEA logging on opens it again.
        assertEquals(null, app.gpsStream);
        select("NMEA Log");
        assertNotNull(app.gpsStream);
        select("Sound");
        assertTrue(CellTracker.soundEnabled);
    }

    @Test
    public void preferencesSurvivePauseAndResume() throws Exception {
        launch();
        app.mapController.setZoom(17);
        // Each entry is toggled once, away from its starting state.
        for (String title : new String[] {"Satellite", "Auto Center", "Large Step 100 m", "Long Time 10 sec",
                "Cell Log", "GPS Log", "NMEA Log", "Sound"}) {
            select(title);
        }
        controller.pause();
        // The fields are set against what was toggled, so only the restore on resume can produce
        // the checks below.
        CellTracker.cellWriteEnabled = CellTracker.gpsWriteEnabled = true;
        CellTracker.nmeaWriteEnabled = CellTracker.soundEnabled = false;
        app.centering = app.satelliteView = true;
        app.savedZoom = 3;
        controller.resume();
        // savedZoom 3 is replaced by the zoom of 17 set before the pause.
        assertEquals(17, app.savedZoom);
        for (String title : new String[] {"Satellite", "Auto Center", "Cell Log", "GPS Log"}) {
            assertFalse(title, menuItem(title).isChecked());
        }
        for (String title : new String[] {"Large Step 100 m", "Long Time 10 sec", "NMEA Log", "Sound"}) {
            assertTrue(title, menuItem(title).isChecked());
        }
    }

    @Test
    public void instanceStateKeepsTheGpsAndNmeaLogging() {
        launch();
        CellTracker.gpsWriteEnabled = false;
        CellTracker.nmeaWriteEnabled = true;
        Bundle state = new Bundle();
        // The bundle carries the two static flags, which are flipped before a new activity is
        // created from it.
        controller.saveInstanceState(state);
        CellTracker.gpsWriteEnabled = true;
        CellTracker.nmeaWriteEnabled = false;
        Robolectric.buildActivity(CellTracker.class).create(state);
        assertFalse(CellTracker.gpsWriteEnabled);
        assertTrue(CellTracker.nmeaWriteEnabled);
    }

    float brightness() {
        // 0 is the darkest setting, and -1 hands brightness back to the system default.
        return app.getWindow().getAttributes().screenBrightness;
    }

    void touch(long time) {
        app.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10f, 10f, 0));
        idle();
    }

    @Test
    public void screenDimsAfterAMinuteTouchBrightensAndLongPressDims() throws Exception {
        launch();
        // 61 seconds of looper time pass with no touch, and the screen dims to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0f, brightness(), 0f);
        long now = SystemClock.uptimeMillis();
        touch(now);
        // After the second touch, 2 seconds later, the screen is bright, and the two touches leave
        // one Touch row.
        touch(now + 2000);
        assertEquals(-1f, brightness(), 0f);
        assertEquals(1, rowCount("Touch"));
        app.findViewById(R.id.txt_message_9).performLongClick();
        assertEquals(0f, brightness(), 0f);
    }

    @Test
    public void detailsDialogAddsAltitudeVelocityAndDistance() throws Exception {
        setPhone(TelephonyManager.PHONE_TYPE_CDMA, "310120", "Sprint");
        launch();
        phone().setCellLocation(cdma(4, 5, 6, 538560, -1758240));
        app.findViewById(R.id.txt_message_1).performLongClick();
        assertTrue(app.dialog.isShowing());
        app.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(37.41);
        location.setLongitude(-122.1);
        location.setAltitude(12.0);
        location.setSpeed(1.5f);
        location.setBearing(90f);
        location.setTime(System.currentTimeMillis());
        locations().setProviderEnabled("gps", true);
        locations().simulateLocation(location);
        idle();
        assertTrue(line(4), line(4).contains(" h 12"));
        assertTrue(line(5), line(5).contains(" vel 1.50 azi  90"));
        // From the base at 37.4 to the fix at 37.41 is 0.01 degree of latitude, about 1112 m,
        // hence 111 followed by one digit.
        assertTrue(line(6), line(6).matches("BASE 37.40000 -122.10000 d 111\\d S  .$"));
    }

    @Test
    public void tappingAMarkerShowsItsTitlePositionAndDistance() throws Exception {
        setPhone(TelephonyManager.PHONE_TYPE_CDMA, "310120", "Sprint");
        launch();
        fix("gps", 37.41, -122.1, 10f, System.currentTimeMillis());
        phone().setCellLocation(cdma(4, 5, 7, 538560, -1758240));
        idle();
        app.mapController.animateTo(app.baseOverlayItem.getPoint());
        // The screen point of the base marker after centring on it; a down and an up there count
        // as a tap.
        Point at = app.mapView.getProjection().toPixels(app.baseOverlayItem.getPoint(), null);
        long now = SystemClock.uptimeMillis();
        app.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        app.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // The toast shows the title, the position and the distance from the fix, the same 111x m
        // as in the previous test.
        assertTrue(ShadowToast.getTextOfLatestToast(),
                ShadowToast.getTextOfLatestToast().matches("BASE 4:5:7\\n37.4 -122.1\\n111\\d m"));
    }

    @Test
    public void firstFixCentresTheMapAndSetsTheSavedZoom() throws Exception {
        // The zoom is stored before launch under the preference name the app reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("CellTracker", 0).edit()
                .putInt("Zoom", 16).commit();
        launch();
        fix("gps", 37.422, -122.084, 10f, System.currentTimeMillis());
        // The first fix centres the map on itself, in micro-degrees, and applies the saved zoom.
        assertEquals(37422000, app.mapView.getMapCenter().getLatitudeE6());
        assertEquals(-122084000, app.mapView.getMapCenter().getLongitudeE6());
        assertEquals(16, app.mapView.getZoomLevel());
    }

    @Test
    public void crashWritesTheCrashLogNotesItAndEnds() throws Exception {
        launch();
        // The Crash entry throws, and select hands the exception back instead of letting it reach
        // the test.
        RuntimeException crash = select("Crash");
        assertNotNull(crash);
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            // Calls the handler the app installed as if the crash had gone uncaught; it ends with
            // exit 0, which NoExit refuses by throwing.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        } catch (SecurityException expected) {
            // The exit that the test stopped.
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), noExit.status);
        // The crash report starts with the app name and version and holds the stack, including the
        // menu handler.
        String report = read(CellTracker.crashDir);
        assertTrue(report, report.startsWith("CellTracker Version 1.0"));
        assertTrue(report, report.contains("Unhandled exception: "));
        assertTrue(report, report.contains("Caused by: java.lang.RuntimeException: Crash menu entry"));
        assertTrue(report, report.contains(">> onMenuCrash()"));
        // The cell log also notes the crash and ends with an Exit row.
        assertTrue(cellLog().contains("// Uncaught Exception "));
        assertNotNull(lastRow("Exit"));
    }
}
