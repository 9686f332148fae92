/*
 * Shared base for the app tests, run under Robolectric. Before each test it resets CellTracker's
 * static directories, its base position and the private cosLatFactor, grants the permissions the
 * app checks, and starts a fresh MmapServer and ExternalIpServer; after each test it puts back the
 * default uncaught-exception handler and closes both servers. launch must run before any helper
 * that touches app or controller: it creates the activity, aims mmapUrl and externalIpUrl at the
 * servers, then starts and resumes it. The other helpers feed the shadowed telephony and location
 * services, drive the options menu, and read back log files and status lines.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.Menu;
import android.view.MenuItem;

import com.android.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.MenuItemImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.ExternalIpServer;
import standin.MmapServer;

/** Starts the stand-in servers and builds CellTracker to resumed, as the host does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MmapServer mmap;
    protected ExternalIpServer ipServer;
    protected ActivityController<CellTracker> controller;
    protected CellTracker app;
    private Thread.UncaughtExceptionHandler previousHandler;

    @Before
    public void startServers() throws Exception {
        // The app can install its own default handler, which the crash test relies on; stopServers
        // restores this one so later tests don't run with the app's handler.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // These are statics, so they outlive an activity within the test process; without clearing
        // them a test would see the directories and base position a previous test left behind.
        CellTracker.sdCardDir = CellTracker.appDir = CellTracker.cellDir = null;
        CellTracker.gpsDir = CellTracker.crashDir = null;
        CellTracker.baseLatitude = CellTracker.baseLongitude = 0d;
        // The field is private and static, hence the reflection and the null target passed to
        // setDouble.
        Field cos = CellTracker.class.getDeclaredField("cosLatFactor");
        cos.setAccessible(true);
        cos.setDouble(null, 0d);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Fresh servers for each test, so requestCount starts at zero in each one.
        mmap = new MmapServer();
        ipServer = new ExternalIpServer();
    }

    @After
    public void stopServers() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        mmap.close();
        ipServer.close();
    }

    /** Creates CellTracker, points it at the stand-ins and resumes it. */
    protected CellTracker launch() {
        // Only create runs here, so the two URL fields are set before start and resume run.
        controller = Robolectric.buildActivity(CellTracker.class).create();
        app = controller.get();
        app.mmapUrl = mmap.url();
        app.externalIpUrl = ipServer.url();
        controller.start().resume().visible();
        // Runs the messages that start and resume posted to the main looper.
        idle();
        return app;
    }

    protected static ShadowTelephonyManager phone() {
        return shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Sets what the phone reports of its radio and operator; the app reads it on resume. */
    protected static void setPhone(int phoneType, String operator, String operatorName) {
        ShadowTelephonyManager phone = phone();
        phone.setPhoneType(phoneType);
        phone.setSimOperator(operator);
        // The SIM operator and the network operator get the same value.
        phone.setNetworkOperator(operator);
        phone.setNetworkOperatorName(operatorName);
    }

    protected static CdmaCellLocation cdma(int sid, int nid, int bid, int lat, int lon) {
        CdmaCellLocation cell = new CdmaCellLocation();
        // setCellLocationData takes bid, lat, lon, sid, nid, which is a different order from this
        // helper's parameters.
        cell.setCellLocationData(bid, lat, lon, sid, nid);
        return cell;
    }

    protected static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
    }

    /** Delivers a fix from the provider, as the host does. */
    protected static void fix(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Elapsed realtime is taken from the same millisecond time, converted to nanoseconds.
        location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(time));
        // The provider is enabled first so the fix is delivered; idle then runs the listeners on
        // the main looper.
        locations().setProviderEnabled(provider, true);
        locations().simulateLocation(location);
        idle();
    }

    /** The last row of the cell log written for the reason, split into its columns. */
    protected String[] lastRow(String reason) throws Exception {
        String[] found = null;
        // Every row is scanned and the last match kept, so this returns null when no row has the
        // reason. The limit of -1 keeps trailing empty columns, so a high index such as 30 still
        // exists when its value is empty.
        for (String row : cellLog().split("\n")) {
            String[] columns = row.split(",", -1);
            if (columns.length > 1 && columns[1].equals(reason)) found = columns;
        }
        return found;
    }

    protected int rowCount(String reason) throws Exception {
        int count = 0;
        // Column 1 holds the reason written with each row.
        for (String row : cellLog().split("\n")) if (row.split(",", -1)[1].equals(reason)) count++;
        return count;
    }

    /** Builds the options menu as the platform does, and picks the item with the title. */
    protected MenuItem menuItem(String title) {
        Menu menu = new MenuBuilder(app);
        // Create runs before prepare, as the platform does, so the checked states reflect the
        // current settings.
        app.onCreateOptionsMenu(menu);
        app.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) return menu.getItem(i);
        }
        // Reached only when no item has exactly this title.
        throw new AssertionError("no menu item " + title);
    }

    /** Selects the menu item; an exception that its handler throws is handed back. */
    protected RuntimeException select(String title) {
        MenuItem item = menuItem(title);
        try {
            ((MenuItemImpl) item).invoke();
        } catch (RuntimeException e) {
            return e;
        }
        idle();
        return null;
    }

    /** Stops Runtime.exit for the test and remembers the status asked for. */
    protected static final class NoExit extends SecurityManager {
        /**
         * Stays null until an exit is asked for.
         */
        Integer status;

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops the exit, and the exception reaches whoever called exit.
            throw new SecurityException("exit " + status);
        }
    }

    protected static void idle() {
        // Runs what is due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for answers that come from a worker. */
    protected static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds of real time without failing, so callers assert the condition
        // afterwards. Each 20 ms sleep leaves time for the worker, and each idle delivers what the
        // worker posted.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    protected static String read(File dir) throws Exception {
        File[] files = dir.listFiles();
        // The entries are sorted so that the last one, the file whose path sorts last, is the one
        // read.
        Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }

    protected String cellLog() throws Exception {
        return read(CellTracker.cellDir);
    }

    protected String line(int n) {
        // The id is looked up by name, so n from 1 to 11 reaches txt_message_1 to txt_message_11.
        int id = app.getResources().getIdentifier("txt_message_" + n, "id", app.getPackageName());
        return ((android.widget.TextView) app.findViewById(id)).getText().toString();
    }
}
