/*
 * Tracks the phone's serving cell, signal strength, battery and position, shows them as eleven
 * text lines above a Google Maps view, and appends them as CSV rows to files on external storage.
 * startUpdates registers the telephony, location, GPS-status and NMEA listeners, and stopUpdates
 * removes them; onResume and onPause call these two. The listener, receiver and task objects are
 * each built with a reference to this activity. The activity's package-visible fields are the
 * state that the updateLineN methods, the overlay methods and writeCellRow format. Cell rows go to
 * a 'cell' file and GPS or NMEA rows to one shared 'gps' file; each file is opened in onResume or
 * from a menu toggle, rotated after a fixed row count, and closed on save, exit or destroy. Cell
 * ids can be sent to an MMAP location service on a worker thread, and a successful reply is drawn
 * as a marker with a circle.
 */
package com.example.myandroid;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Keeps every tracked value in a field so that the helper objects created with this activity and
 * its own display and logging methods share one state. Sentinels such as -1, 0 and
 * Integer.MAX_VALUE stand for data not yet received, and the display and CSV code test for them
 * before printing a value.
 */
public class CellTracker extends MapActivity {
    public static final String TAG = MapActivity.class.getSimpleName();

    /**
     * Gates the verbose Log calls: while false, the logging behind 'if (DEBUG)' is skipped, but
     * Log.e calls that are not behind that check still run.
     */
    static boolean DEBUG = false;

    /**
     * Four-frame spinner appended to each text line. The expression spinLineN++ & 0x03 picks the
     * frame, so each refresh moves it one step, and the index stays within 0..3 even after a
     * counter overflows to a negative value.
     */
    static final String[] SPINNER_CHARS =  {" |", " /", " -", " \\"};

    /**
     * Filled by getVersionInfo, which openCellFile calls before it writes the header; the value
     * becomes the last field of the header line.
     */
    private static String versionName = "";
    static boolean LOG = false;
    static boolean pollLteCellInfos = true;

    /**
     * Static logging and sound switches. onCreate sets them from a saved bundle, onResume sets
     * them again from preferences, and the menu handlers change them at run time.
     */
    static boolean cellWriteEnabled = true;
    static boolean gpsWriteEnabled = true;
    static boolean nmeaWriteEnabled = true;
    static boolean SATELLITE_LOG = true;
    static boolean soundEnabled = false;

    static double baseLatitude = 0d;
    static double baseLongitude = 0d;
    /**
     * Cosine of a mean latitude. The first distanceMeters or updateLine6 call that finds it at
     * zero sets it, and later calls reuse it to scale longitude differences to the same size as
     * latitude differences.
     */
    private static double cosLatFactor = 0d;

    /**
     * Storage directories that makeAppDir and makeSubDir resolve on first use. Because they are
     * static, they keep their values for the whole process, across activity instances.
     */
    public static File sdCardDir = null;
    public static File appDir = null;
    public static File  cellDir = null;
    public static File  gpsDir = null;
    public static File crashDir = null;
    public String baseFileName = "base_station_coordinates.csv";
    /**
     * Indexed by sector. updateLine1 checks the range 0..3 before it reads the array and prints
     * blanks for any other value.
     */
    static final String SECTOR_LABELS[] =  {"  ", "SW", "NW", "E "};
    /**
     * Indexed by turnIndicator + 1, so -1 maps to "R", 0 maps to a blank and 1 maps to "L".
     */
    static final String TURN_LABELS[] =  {"R", " ", "L"};

    /**
     * Number of hex digits of the base id that follow the sector digit. updateSector sets it from
     * the operator name; 0 means that no sector is decoded.
     */
    int cellIdDigits;
    int sector;
    int prevSector;
    double stationLat;
    double stationLon;
    boolean hasBaseStation;
    boolean stationFixed;
    boolean stationFromTable;
    /**
     * Position from the last MMAP reply, in degrees. readMmapReply sets it only when the reply
     * status is 0.
     */
    double mmapLat;

    /**
     * Plug code that updateLine9 maps to a label: 0 is shown as battery, and 1, 2 and 4 match the
     * platform's BatteryManager plug constants for AC, USB and wireless.
     */
    int powerSource;
    int batteryLevel;
    float batteryVoltage;
    float batteryTemperature;
    String batteryInfo;
    private String cellFileName;
    private String gpsFileName;
    String crashFileName;
    File crashFile;
    private File cellFile;
    private File gpsFile;
    double mmapLon;

    ActionBar actionBar = null;

    MarkerOverlay markerOverlay;
    /**
     * Status of the last MMAP exchange: the code read from the reply, where 0 means success, or -6
     * when requestMmapLocation rejects the ids. updateLine7 names the values -6..1 through
     * mmapStatusNames.
     */
    int mmapStatus;
    /**
     * Fourth value of a successful reply; showMmapOverlay uses it as the radius of the circle it
     * draws.
     */
    int mmapSeconds;

    Menu optionsMenu;
    /**
     * Location update interval in milliseconds and minimum distance in metres: 2000 and 20 by
     * default, 10000 and 100 when longTime and largeStep are set. They are recomputed from those
     * two flags whenever updates are requested again.
     */
    private int minTime = 2000;
    private float minDistance = 20f;
    boolean centering = true;
    /**
     * Pairs the receiver registrations in onResume with the unregister call in onPause, so that
     * neither runs twice in a row.
     */
    private boolean receiverRegistered = false;
    TextView line1 = null;
    TextView line2 = null;
    TextView line3 = null;
    TextView line4 = null;
    TextView line5 = null;
    private TextView line6 = null;
    private TextView line7 = null;
    private TextView line8 = null;
    TextView line9 = null;
    TextView line10 = null;
    TextView line11 = null;
    private SharedPreferences prefs = null;
    TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    /**
     * Stays -1 until onCreate reads the count from the base station table.
     */
    int baseStationCount = -1;
    BaseStationLocator baseStationLocator = null;
    /**
     * phoneType comes from refreshPhoneInfo. writeCellRow uses networkPhoneType to name the
     * connection and to decide whether the SIM's MCC and MNC may stand in for missing cell values.
     */
    int phoneType = TelephonyManager.PHONE_TYPE_NONE;
    int networkPhoneType = TelephonyManager.PHONE_TYPE_NONE;
    private String networkCountryIso = "";
    String networkOperator = "";
    String prevNetworkOperator = null;
    String networkOperatorName = "";
    /**
     * Parsed from the network operator string by parseOperator; -1 until a parse succeeds.
     */
    int networkMcc = -1;
    int networkMnc = -1;
    int networkAux = -1;
    private String simCountryIso = "";
    private String simOperator = "";
    private String simOperatorName = "";
    int simMcc = -1;
    int simMnc = -1;
    /**
     * Carrier flags that updateSector sets from the operator name. The first one also makes
     * updateLine10 show the packed LTE id.
     */
    boolean isVerizon = false;
    boolean isUsCellular = false;
    boolean isGsm = false;
    boolean signalIsGsm = false;
    boolean wifiLocation = false;
    /**
     * Set by refreshRegisteredInfo once the network type is LTE, and not cleared there. While it
     * is set, cell rows carry the five LTE signal columns instead of empty fields.
     */
    boolean lteAvailable = false;
    boolean wasLte = false;
    int cdmaSid = 0;
    int cdmaNid = 0;
    int cdmaBid = 0;
    int prevSid = 0;
	int prevNid = 0;
	int prevBid = 0;
	int turnIndicator = 0;  // -1 right, 0 straight, 1 left
	/**
	 * Integer.MAX_VALUE means that no raw base position has been reported. writeCellRow leaves
	 * those columns empty for it, and updateLine6 treats both 0 and MAX_VALUE as absent.
	 */
	int rawLat = Integer.MAX_VALUE;
	int rawLon = Integer.MAX_VALUE;
	int cdmaDbm = 0;
	int cdmaEcio = 0;
	int gsmPsc = 0;
	int gsmLac = 0;
	int gsmCellCode = 0;
	int cidHigh = 0;
	int gsmCid = 0;
	int prevLac = 0;
	int prevCid = 0;
	int gsmAsu = 0;
	int gsmBer = 0;
	int evdoDbm = 0;
	int evdoEcio = 0;
	int evdoSnr = 0;
	boolean showDetails = false;
	AlertDialog dialog = null;
	boolean gpsLocation = false;
	boolean lastGpsLocation = false;
	private String localIp = null;
    String externalIp = null;
    /**
     * Reason of the last row that was written successfully. writeCellRow uses it to skip a TOUCH
     * row that directly follows another TOUCH row.
     */
    private UpdateReason lastWriteReason = UpdateReason.NOREASON;
    boolean airplaneMode = false;
    private boolean useActionBar = true;
    /**
     * scheduleScreenDim restores the brightness only when this value is unset or at least one
     * second old.
     */
    long lastDimMillis = 0L;
    /**
     * Event time of the most recent touch event of any kind. dispatchTouchEvent compares the next
     * event against it.
     */
    private long lastTouchTime = 0L;
    ConnectivityManager connectivityManager = null;
    int cellMcc = -1;
    int cellMnc = -1;
	int lteTac = 0;
	int lteCi = 0;
	int ltePci = 0;
	int lteTimingAdvance = 0;
	/**
	 * LTE signal values start at -1, and refreshRegisteredInfo sets them back to -1 whenever the
	 * network type is not LTE.
	 */
	int lteSs = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	int lteTa = -1;
	int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;
	int dataState = 0;
	String provider = null;
	String travelState = null;
	String networkLocationType = null;
	String networkLocationSource = null;
	LocationManager locationManager = null;
 	private boolean locationListening = false;
    double gpsAltitude = 0d;
    float gpsAccuracy = 0f;
    float gpsVelocity = 0f;
    float gpsAzimuth = 0f;
    String providerDefault = "none";
    double lastLatitude = 0;
    double lastLongitude = 0;
    double deltaR = 0;
    int skippedFixes = 0;
    int savedZoom = 0;
    int currentZoom = 0;
    boolean satelliteView = true;
    private boolean largeStep = false;
    private boolean longTime = false;
    /**
     * utcTime is the current timestamp, and each *TimeRef records when cell, signal, network or
     * GPS data last arrived. writeCellRow prints utcTime minus each reference as c_dt, s_dt, n_dt
     * and g_dt, or 0 while a reference is still 0.
     */
    long utcTime = 0L;
	long cellTimeRef = 0L;
    long signalTimeRef = 0L;
    long networkTimeRef = 0L;
    long gpsTimeRef = 0L;
    private boolean gpsStatusListening = false;
    private boolean nmeaListening = false;
	FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
	FileOutputStream  crashStream = null;
	/**
	 * Value of the id column. It keeps counting across file rotations, while cellLineCount starts
	 * again at 0 for each new file.
	 */
	private int rowId = 0;
	int cellLineCount = 0;
    private int gpsRowId = 0;
    private int gpsLineCount = 0;
    int spinLine1 = 0;
    int spinLine2 = 0;
    int spinLine3 = 0;
    int spinLine4 = 0;
    int spinLine9 = 0;
    private int spinLine6 = 0;
    int spinLine5 = 0;
    private int spinLine7 = 0;
    int spinLine10 = 0;
    int spinLine11 = 0;
    private int spinLine8 = 0;
    int satsInUse = 0;
    int satsVisible = 0;
    int lastSatellitesInView = 0;
    int lastSatellitesUsed = 0;
    int updateCounter = 0;
    int gpsState = 0;
    /**
     * Re-entry guards for writeCellRow and writeGpsRow. Java monitors are reentrant, so
     * synchronized alone would not stop the same thread from entering those methods again.
     */
    private boolean cellWriting = false;
    private boolean gpsWriting = false;
    MapView mapView = null;
    MapController mapController = null;
    MyLocationOverlay myLocationOverlay = null;
    private boolean myLocationEnabled = false;
    GeoPoint targetPoint = null;
    String cellLabel = "";
	String cdmaLabel = "";
	String locLabel = "";
	String gpsLabel = "";
    /**
     * Five decimal places, about one metre of latitude.
     */
    DecimalFormat latFormat = new DecimalFormat("##0.00000");
    DecimalFormat lonFormat = new DecimalFormat("###0.00000");
    DecimalFormat twoDecimalFormat = new DecimalFormat("#0.00");
    Handler handler = null;
    private ToneGenerator toneGenerator = null;
     /**
      * Version-dependent or hidden platform accessors that onCreate looks up once by reflection;
      * each one stays null when its lookup fails. decodeNetworkType, decodeNetworkClass and
      * refreshPhoneInfo check for null and use a fallback.
      */
     Method getTimeStampTypeMethod = null;
     Method timeStampTypeToStringMethod = null;
     private Method getNetworkTypeNameMethod = null;
   private Method getNetworkClassMethod = null;
     Method getLteSignalStrengthMethod = null;
     Method getLteRsrpMethod = null;
     Method getLteRsrqMethod = null;
     Method getLteRssnrMethod = null;
     Method getLteCqiMethod = null;
     Method getCdmaLteCellIdMethod = null;
     Method getCdmaLteTacMethod = null;
 	private Method getCurrentPhoneTypeMethod = null;
 	 /**
 	  * Private fields of the platform's CellSignalStrength classes, made accessible in onCreate;
 	  * each stays null when its lookup fails.
 	  */
 	 Field lteSignalStrengthField = null;
     Field lteRsrpField = null;
     Field lteRsrqField = null;
     Field lteRssnrField = null;
     Field lteCqiField = null;
     Field lteTimingAdvanceField = null;
     Field gsmSignalStrengthField = null;
     Field gsmBitErrorRateField = null;
    /**
     * Indexed by the lastMessageCase passed to showBaseOverlay and showMmapOverlay, in the range
     * 0..3. Index 0 also serves any value outside that range.
     */
    Drawable[] circleIcons = new Drawable[4];
    Drawable[] catIcons = new Drawable[4];
    OverlayItem baseOverlayItem = null;
    OverlayItem mmapOverlayItem = null;
    CircleOverlay mmapCircle = null;
    int debugFirstCount = 0;
    int debugSecondCount = 0;
    int debugThirdCount = 0;
    int debugFourthCount = 0;
    int debugFirstCode = 0;
    int debugSecondCode = 0;
    int debugThirdCode = 0;
    int debugFourthCode = 0;
    /**
     * Posted by scheduleScreenDim to run one minute after the most recent activity.
     */
    Runnable dimTask = new ScreenDimTask(this);
    boolean updateOnChange = true;
    private View.OnLongClickListener message1LongClick = new DialogLongClickListener(this);
    private View.OnLongClickListener messageLongClick = new ScreenDimLongClickListener(this);
    private Runnable firstFixTask = new FirstFixTask(this);
    /**
     * Registered in onResume for battery, power, airplane-mode and connectivity broadcasts, and
     * unregistered in onPause.
     */
    BroadcastReceiver statusReceiver = new BatteryReceiver(this);
    private PhoneStateListener phoneListener = new CellTrackerListener(this);
    private LocationListener locationListener = new LocationHandler(this);
    private GpsStatus.Listener gpsStatusListener = new GpsStatusHandler(this);
    private GpsStatus.NmeaListener nmeaListener = new NmeaReceiver(this);

    //  Indexed by MMAP status + 6.
    String[] mmapStatusNames =  {
            "IDLE",
            "I/O EXP",
            "PROTOCOL",
            "MALFORMED",
            "TIMEOUT",
            "SEARCHING",
            "OK",
            "NOT FOUND"
    };
    /**
     * Posted by exitApp to run ten seconds after an exit that gives a reason.
     */
    private Runnable exitTask = new ExitTask(this);
    /**
     * Version numbers written into every request. readMmapReply compares the reply's versions with
     * them and logs a mismatch, but parsing goes on.
     */
    int mmapVersion = 21;
    int mmapRecordVersion = 27;
    /**
     * Overwritten by each writeMmapRequest call: 4 for CDMA, 0 for GSM.
     */
    int mmapFlags = 4;
    String mmapUrl = "http://www.google.com/glm/mmap";
    String externalIpUrl = "http://www.icanhazip.com";

    //  Reads the reply of an MMAP location request.
    int readMmapReply(InputStream input) throws IOException {
        // Reads the fields in wire order: a 16-bit version, an 8-bit record version and a 32-bit
        // status, then on success the latitude and longitude in millionths of a degree and one
        // more 32-bit value. Reading any of them out of order would shift every later field.
        DataInputStream data = new DataInputStream(input);
        short version = data.readShort();
        byte recordVersion = data.readByte();
        // A mismatch is only logged; the status and any coordinates are still read.
        if (version != mmapVersion || recordVersion != mmapRecordVersion) {
            Log.e("ReadMmapData", "MMAP n1r n2r " + version + " " + recordVersion + " versus "
                    + mmapVersion + " " + mmapRecordVersion);
        }
        mmapStatus = data.readInt();
        // Only status 0 carries coordinates. For any other status, mmapLat, mmapLon and
        // mmapSeconds keep their previous values.
        if (mmapStatus == 0) {
            int latitudeE6 = data.readInt();
            int longitudeE6 = data.readInt();
            // Millionths of a degree to degrees, for example 40712800 becomes 40.7128.
            mmapLat = latitudeE6 / 1e6;
            mmapLon = longitudeE6 / 1e6;
            mmapSeconds = data.readInt();
        }
        // The same status is also kept in mmapStatus, where updateLine7 and the overlay code read
        // it.
        return mmapStatus;
    }

    //  Writes an MMAP location request for one cell.
    void writeMmapRequest(OutputStream output, int mcc, int mnc, int lac, int cid, boolean gsmCase)
            throws IOException {
        // The flag word is the only part of the header that depends on the radio type: 4 for CDMA,
        // 0 for GSM.
        if (! gsmCase) {
            mmapFlags = 4;
        } else {
            mmapFlags = 0;
        }
        // DataOutputStream writes big-endian values, and writeUTF puts a two-byte length before
        // each string. The order is: version, a zero long, four fixed strings, record version, two
        // zero ints, the flags, an empty string, then cid, lac, mnc and mcc, then -1 and 0.
        DataOutputStream data = new DataOutputStream(output);
        data.writeShort(mmapVersion);
        data.writeLong(0L);
        data.writeUTF("us");
        data.writeUTF("Motorola Nexus 6");
        data.writeUTF("1.0");
        data.writeUTF("Web");
        data.writeByte(mmapRecordVersion);
        data.writeInt(0);
        data.writeInt(0);
        data.writeInt(mmapFlags);
        data.writeUTF("");
        data.writeInt(cid);
        data.writeInt(lac);
        // A negative MNC, such as the -1 left by a failed parse, is sent as 0.
        data.writeInt(mnc < 0 ? 0 : mnc);
        data.writeInt(mcc);
        data.writeInt(-1);
        data.writeInt(0);
        // Pushes the buffered request bytes into the underlying stream, so they are sent before
        // the caller waits for a reply.
        data.flush();
    }

    void requestMmapLocation(int mcc, int mnc, int lac, int cid, boolean gsmCase) {
        // Rejects ids that are zero or negative, or equal to 65535 or Integer.MAX_VALUE, which the
        // code treats as unset; a LAC of 65535, for example, skips the request. The MCC is not
        // checked here.
        if (mnc > 0 && lac > 0 && cid > 0 && lac != 65535 && cid != 65535 && lac != Integer.MAX_VALUE
                && cid != Integer.MAX_VALUE) {
            // For CDMA the caller passes SID, NID and BID in the mnc, lac and cid slots, as the
            // log line below shows.
            MmapRequest request = new MmapRequest(this, mcc, mnc, lac, cid, gsmCase);
            if (DEBUG) Log.w("mmapRequestLocation",
                    gsmCase ? "MCC " + mcc + " MNC " + mnc + " LAC " + lac + " CID " + cid + " gsm"
                    : "MCC " + mcc + " SID " + mnc + " NID " + lac + " BID " + cid + " cdma");
            // The request runs on a new thread, because Android does not allow network I/O on the
            // UI thread.
            new Thread(request).start();
        } else {
            mmapStatus = -6;
            updateLine7(mmapStatus, gsmCase);
            showMmapOverlay(false, sector);
            if (mmapOverlayItem != null) markerOverlay.removeItem(mmapOverlayItem);
            mmapOverlayItem = null;
        }
    }

    //  Converts CDMA base station units (quarter arc-seconds) to degrees.
    static double cdmaUnitsToDegrees(int units) {
        // One unit is 1/14400 degree. Example: 14400 units gives 14400 × 625 = 9000000, divided by
        // 9 gives 1000000, divided by 1e6 gives 1.0 degree. The first two steps use int
        // arithmetic, so the division by 9 truncates before the value becomes a double.
        return units * 625 / 9 / 1e6;
    }

    //  Restores the high bits of the packed 16-bit base station latitude and longitude.
    static Pair<Integer, Integer> correctLocation(int packedLatLon, double latitude, double longitude) {
        Pair<Integer, Integer> pair;
        // A packed value of zero, or a position of exactly 0,0, returns the pair (0, 0).
        if (packedLatLon != 0 && (latitude != 0.0 || longitude != 0.0)) {
            // The current position, converted to quarter arc-seconds, supplies the high bits. The
            // low 16 bits of packedLatLon hold the latitude and the high 16 bits hold the
            // longitude, and correctWrap picks the full value nearest the current position.
            int latUnits = toInt(latitude);
            int lonUnits = toInt(longitude);
            int correctedLat = correctWrap(latUnits, 0xffff & packedLatLon);
            int correctedLon = correctWrap(lonUnits, packedLatLon >>> 16);
            if (DEBUG) Log.w("sgxLocationFix", "Corrected bsLat " + correctedLat + "  corrected bsLon " + correctedLon);
            // Both returned values are in quarter arc-seconds, the unit that cdmaUnitsToDegrees
            // turns back into degrees.
            pair = Pair.create(correctedLat, correctedLon);
        } else {
            pair = Pair.create(0, 0);
        }
        return pair;
    }

    void setupCrashFile(String type) {
        // Opens at most one crash file until closeCrashFile runs. The file is named
        // type_timestamp.txt and sits in a subdirectory named after type; if opening fails,
        // crashStream stays null and writeCrashString writes nothing.
        if (crashStream == null) {
            crashFileName = type + "_" + timestamp() + ".txt";
            if (DEBUG) Log.w("setupCrashFile", "Will write to " + crashFileName);
            // The crash directory is resolved only once per process, because crashDir is static.
            if (crashDir == null) crashDir = makeSubDir(type);
            crashFile = new File(crashDir, crashFileName);
            try {
                crashStream = new FileOutputStream(crashFile);
            } catch (IOException e) {
                Log.e("setupCrashFile", "Unable to open " + crashFileName + e);
                crashStream = null;
            }
        }
    }

    void closeCrashFile() {
        // Clears the stream even when close throws, then asks the media scanner to index the file.
        // With no file open, the call does nothing.
        if (crashStream != null) {
            try {
                crashStream.close();
                if (DEBUG) Log.d("closeCrashFile", "Closed: " + crashDir + File.separator + crashFileName);
            } catch (IOException e) {
                Log.e("closeCrashFile", "Crash data file close failed " + e);
            }
            crashStream = null;
            makeFileDiscoverable(crashFile);
        }
    }

    void updateLine1(boolean refresh, int phoneKind) {
        StringBuilder msg = new StringBuilder(64);
        if (refresh) {
            int cellCode;
            switch (phoneKind) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    msg.append("NONE - no radio?");
                    cellCode = -1;
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    msg.append("GSM ");
                    // GSM shows the serving cell's MNC when it is known, and the SIM's MNC
                    // otherwise.
                    if (cellMnc > 0) msg.append(cellMnc);
                    else msg.append(simMnc);
                    msg.append(":");
                    msg.append(gsmLac);
                    msg.append(":");
                    msg.append(gsmCid);
                    cellCode = gsmCellCode;
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    msg.append("CDMA ");
                    msg.append(cdmaSid);
                    msg.append(":");
                    msg.append(cdmaNid);
                    msg.append(":");
                    msg.append(cdmaBid);
                    // A BID below 1000 gets a trailing space, so the rest of the line keeps its
                    // position.
                    if (cdmaBid < 1000) msg.append(" ");
                    cellCode = cdmaBid;
                    break;
                case TelephonyManager.PHONE_TYPE_SIP:
                    msg.append("SIP  ");
                    cellCode = -1;
                    break;
                default:
                    msg.append("PhoneType ");
                    msg.append(phoneType);
                    cellCode = -1;
                    break;
            }
            String hex;
            // -1 is shown as "FFFF". A three-digit hex code such as 0x1A3 gets one leading zero,
            // giving "0x01A3", while four or more digits get only "0x".
            if (cellCode == -1) {
                hex = "FFFF";
            } else {
                hex = Integer.toHexString(cellCode).toUpperCase(Locale.US);
            }
            String hexCode = hex.length() < 4 ? "0x0" + hex : "0x" + hex;
            msg.append(" (");
            msg.append(hexCode);
            msg.append(") ");
            // Both range checks keep unexpected sector or turn values from indexing past the label
            // arrays; such values print as blanks.
            if (sector >= 0 && sector <= 3) msg.append(SECTOR_LABELS[sector]);
            else msg.append("  ");
            msg.append(" ");
            if (turnIndicator >= -1 && turnIndicator <= 1) msg.append(TURN_LABELS[turnIndicator + 1]);
            else msg.append(" ");
            cellLabel = msg.toString();
        } else {
            msg.append(cellLabel);
        }
        // The number in parentheses is the count of rows in the current cell file.
        String outLine = msg.append(" (").append(cellLineCount).append(")")
                .append(SPINNER_CHARS[spinLine1++ & 0x03]).toString();
        line1.setText(outLine);
        if (refresh && DEBUG) Log.d("Line 1", outLine);
    }

    void updateLine2() {
        StringBuilder msg = new StringBuilder(64);
        if (isGsm) {
            msg.append("GSM ASU ");
            msg.append(gsmAsu);
            msg.append(" BER ");
            msg.append(gsmBer);
        } else if (cdmaDbm <= -120 && cdmaEcio <= -160) {
            msg.append("CDMA N/A");
        } else {
            msg.append("CDMA dBm ");
            // A value of -99 or higher has one digit fewer, so it gets one extra space; -95 and
            // -105 then take the same width.
            if (cdmaDbm > -100) msg.append(" ");
            msg.append(cdmaDbm);
            msg.append(" EcIo ");
            // EcIo is held in tenths of a dB: -85 prints as -8.5, and -90 prints as -9 because the
            // value is whole.
            if (isWhole(cdmaEcio / 10.0)) msg.append((int) (cdmaEcio / 10.0));
            else msg.append(cdmaEcio / 10.0);
        }
        String outLine = msg.append(SPINNER_CHARS[spinLine2++ & 0x03]).toString();
        line2.setText(outLine);
        // updateLine3 runs only when this label is non-empty, which ties each line-3 refresh to a
        // line-2 refresh.
        cdmaLabel = outLine;
    }

    void updateLine3() {
        if (! cdmaLabel.equals("")) {
            StringBuilder msg = new StringBuilder(64);
            // All three EVDO values at their unset values print N/A. In that case no spinner is
            // appended.
            if (evdoDbm == -120 && evdoSnr == -1 && evdoEcio == -1) {
                msg.append("EVDo N/A");
            } else {
                msg.append("EvDo dBm ");
                if (evdoDbm > -100) msg.append(" ");
                msg.append(evdoDbm);
                msg.append(" ");
                // An EcIo of -1 counts as absent and is left out of the line.
                if (evdoEcio != -1) {
                    msg.append("EcIo ");
                    msg.append(evdoEcio);
                    msg.append(" ");
                }
                msg.append("SNR ");
                if (evdoSnr >= 0) msg.append(" ");
                msg.append(evdoSnr);
                msg.append(" ");
                msg.append(decodeNetworkType(networkType));
                // Debug mode appends four code and count pairs, each pair printed without a
                // separator.
                if (DEBUG) {
                    msg.append(" ");
                    msg.append(debugFirstCode);
                    msg.append(debugFirstCount);
                    msg.append(" ");
                    msg.append(debugSecondCode);
                    msg.append(debugSecondCount);
                    msg.append(" ");
                    msg.append(debugThirdCode);
                    msg.append(debugThirdCount);
                    msg.append(" ");
                    msg.append(debugFourthCode);
                    msg.append(debugFourthCount);
                }
                msg.append(SPINNER_CHARS[spinLine3++ & 0x03]);
            }
            String outLine = msg.toString();
            line3.setText(outLine);
            if (DEBUG) Log.d("Line 3", cdmaLabel + " " + outLine);
            cdmaLabel = "";
        }
    }

    void updateLine10() {
        StringBuilder msg = new StringBuilder(64);
        // The LTE ids are shown only when both CI and TAC are positive; otherwise the line shows
        // the network class and the MCC and MNC.
        if (lteCi > 0 && lteTac > 0) {
            msg.append("4G LTE ");
            msg.append("0x");
            // A TAC below 256 gets one leading zero, so 0xA5 prints as 0x0A5.
            if (lteTac < 256) msg.append('0');
            msg.append(Integer.toHexString(lteTac).toUpperCase(Locale.US));
            msg.append(" : ");
            msg.append("0x");
            msg.append(Integer.toHexString(lteCi).toUpperCase(Locale.US));
            msg.append(" : ");
            msg.append(ltePci);
            // The packed id is shown only for the flagged carrier and only when packLteCellId
            // returns a positive value; it returns -1 when the id cannot be packed.
            if (isVerizon) {
                int packedCellId = packLteCellId(lteCi);
                if (packedCellId > 0) {
                    msg.append(" (");
                    msg.append(packedCellId);
                    msg.append(")");
                }
            }
        } else {
            // The class number comes before "G", so 3 prints as "3G". The MCC and MNC fall back to
            // the SIM's values, and the line is tagged (SIM) when either cell value is missing.
            msg.append(decodeNetworkClass(networkType));
            msg.append("G ");
            msg.append("MCC:MNC ");
            if (cellMcc > 0) msg.append(cellMcc);
            else msg.append(simMcc);
            msg.append(":");
            if (cellMnc > 0) msg.append(cellMnc);
            else msg.append(simMnc);
            if (cellMcc <= 0 || cellMnc <= 0) msg.append(" (SIM)");
        }
        String outLine = msg.append(SPINNER_CHARS[spinLine10++ & 0x03]).toString();
        line10.setText(outLine);
    }

    void updateLine11() {
        StringBuilder msg = new StringBuilder(64);
        if (lteCi > 0 && lteTac > 0) {
            msg.append("4G LTE SS ");
            msg.append(lteSs);
            msg.append(" RP ");
            msg.append(lteRsrp);
            msg.append(" RQ ");
            msg.append(lteRsrq);
            msg.append(" SNR ");
            msg.append(lteRssnr);
            msg.append(" CQI ");
            msg.append(lteCqi);
            // The timing advance is shown only when it is zero or positive.
            if (lteTimingAdvance >= 0) msg.append(" TA ").append(lteTimingAdvance);
        } else {
            msg.append(decodeNetworkClass(networkType));
            msg.append("G ");
            msg.append(decodeNetworkType(networkType));
        }
        String outLine = msg.append(SPINNER_CHARS[spinLine11++ & 0x03]).toString();
        line11.setText(outLine);
    }

    /**
     * Codes 0 to 3 follow TelephonyManager's data states, DATA_DISCONNECTED through
     * DATA_SUSPENDED. Example: 2 returns "connected (2)", and 7 returns "unknown (7)".
     */
    static String dataStateName(int state) {
        String name;
        switch (state) {
            case 0:
                name = "disconnected";
                break;
            case 1:
                name = "connecting";
                break;
            case 2:
                name = "connected";
                break;
            case 3:
                name = "suspended";
                break;
            default:
                name = "unknown";
                break;
        }
        return name + " (" + state + ")";
    }

    void showBaseOverlay(boolean show, int lastMessageCase) {
        // Replaces the base station marker at stationLat and stationLon, titled with the GSM or
        // CDMA ids. The old item is removed first, so at most one base marker exists; show false
        // only removes it.
        if (show) {
            String cellInfo;
            if (isGsm) {
                cellInfo = gsmLac + ":" + gsmCid;
            } else {
                cellInfo = cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }
            double latitude = stationLat;
            double longitude = stationLon;
            GeoPoint point = toGeoPoint(latitude, longitude);
            if (baseOverlayItem != null) markerOverlay.removeItem(baseOverlayItem);
            baseOverlayItem = new OverlayItem(point, "BASE " + cellInfo, latitude + " " + longitude);
            // The message case chooses the icon variant, and index 0 covers any value outside
            // 0..3.
            Drawable icon = lastMessageCase >= 0 && lastMessageCase <= 3
                    ? circleIcons[lastMessageCase] : circleIcons[0];
            markerOverlay.addItem(baseOverlayItem, icon);
            if (DEBUG) Log.i("showOverlayA", cellInfo + " " + latitude + " " + longitude + " " + lastMessageCase);
        } else {
            if (baseOverlayItem != null) markerOverlay.removeItem(baseOverlayItem);
            baseOverlayItem = null;
        }
    }

    void updateLine4() {
        StringBuilder msg = new StringBuilder(64);
        if (provider == null) msg.append(providerDefault.toUpperCase(Locale.US));
        else msg.append(provider.toUpperCase(Locale.US));
        if (showDetails) msg.append(" ");
        msg.append(" ");
        msg.append(latFormat.format(baseLatitude));
        msg.append(" ");
        msg.append(lonFormat.format(baseLongitude));
        if (showDetails) {
            msg.append(" h ");
            msg.append(Math.round(gpsAltitude));
        }
        String outLine = msg.append(SPINNER_CHARS[spinLine4++ & 0x03]).toString();
        line4.setText(outLine);
        // Set only in debug mode; updateLine5 logs it together with its own line and then clears
        // it.
        if (DEBUG) locLabel = outLine;
    }

    /**
     * Codes 0 to 2 match the platform's LocationProvider constants OUT_OF_SERVICE,
     * TEMPORARILY_UNAVAILABLE and AVAILABLE; any other code prints with its number.
     */
    static String providerStatusName(int status) {
        String name;
        switch (status) {
            case 0:
                name = "Out of service";
                break;
            case 1:
                name = "Temporarily unavailable";
                break;
            case 2:
                name = "Available";
                break;
            default:
                name = "unknown " + status;
                break;
        }
        return name;
    }

    void updateLine5(boolean refresh) {
        StringBuilder msg = new StringBuilder(64);
        if (refresh) {
            int radius = (int) gpsAccuracy;
            msg.append("R ");
            // Pads the radius to three characters: 5 prints as "R   5", 42 as "R  42" and 250 as
            // "R 250". The azimuth below is padded the same way.
            if (radius < 10) {
                msg.append("  ");
            } else if (radius < 100) {
                msg.append(" ");
            }
            msg.append(radius);
            if (showDetails) {
                msg.append(" vel ");
                msg.append(twoDecimalFormat.format(gpsVelocity));
                int azimuth = (int) gpsAzimuth;
                msg.append(" azi ");
                if (azimuth < 10) {
                    msg.append("  ");
                } else if (azimuth < 100) {
                    msg.append(" ");
                }
                msg.append(azimuth);
            }
            gpsLabel = msg.toString();
        } else {
            msg.append(gpsLabel);
        }
        // The satellite part appears whenever either count is positive, whether or not the label
        // was refreshed.
        if (satsVisible > 0 || satsInUse > 0) {
            msg.append(" Sat ");
            msg.append(satsInUse);
            msg.append("/");
            msg.append(satsVisible);
        }
        String outLine = msg.append(SPINNER_CHARS[spinLine5++ & 0x03]).toString();
        line5.setText(outLine);
        if (refresh && DEBUG) {
            String detail = outLine + " (dR " + (int) deltaR + ")";
            Log.d("Line 5", locLabel + " " + detail);
        }
        locLabel = "";
    }

    //  Redraws the map so that overlays moved by a change show at once.
    void sendUpdate() {
        // postInvalidate may be called from any thread; it schedules a redraw on the UI thread.
        mapView.postInvalidate();
    }

    //  The turn between two sectors of one site wraps round the three sectors.
    void wrapTurnUp() {
        // Adding three turns a sector difference of -2 into 1, and wrapTurnDown turns 2 into -1.
        // This keeps turnIndicator inside the range that TURN_LABELS covers.
        turnIndicator += 3;
    }

    void wrapTurnDown() {
        turnIndicator -= 3;
    }

    //  An accepted GPS fix ends a run of skipped fixes.
    void onGpsFix() {
        skippedFixes = 0;
    }

    int readGpsState() {
        // Returns 1 while the GPS provider is enabled in settings and 0 otherwise, whether or not
        // a fix exists.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
    }

    void updateLine9() {
        StringBuilder msg = new StringBuilder(64);
        switch (powerSource) {
            case 0:
                msg.append("BAT ");
                break;
            case 1:
                msg.append("PWR ");
                break;
            case 2:
                msg.append("USB ");
                break;
            case 4:
                msg.append("WiF ");
                break;
            default:
                msg.append("??? ");
                break;
        }
        msg.append(batteryLevel);
        msg.append("% ");
        msg.append(batteryVoltage);
        msg.append(" V ");
        if (isWhole(batteryTemperature)) msg.append((int) batteryTemperature);
        else msg.append(batteryTemperature);
        String outLine = msg.append(" C ").append(batteryInfo)
                .append(SPINNER_CHARS[spinLine9++ & 0x03]).toString();
        line9.setText(outLine);
        if (DEBUG) Log.d("Line 9", outLine);
    }

    //  Picks the sector digit out of the base station id for carriers that encode it.
    int updateSector(int baseId) {
        // The carrier flags are set again from networkOperatorName on every call, so a change of
        // operator is picked up here.
        isVerizon = networkOperatorName.contains("Verizon");
        isUsCellular = networkOperatorName.contains("U.S. Cellular");
        if (isVerizon) {
            cellIdDigits = 2;
        } else if (isUsCellular) {
            cellIdDigits = 4;
        } else {
            cellIdDigits = 0;
        }
        if (cellIdDigits > 0) {
            // With two digits the shift is (4 - 2) × 4 = 8, so 0x1234 gives 0x12 & 0xF = 2; with
            // four digits there is no shift, so 0x1234 gives 4. The result is not limited to 0..3
            // here.
            sector = (baseId >>> ((4 - cellIdDigits) * 4)) & 0xf;
        } else {
            sector = 0;
        }
        return sector;
    }

    @Override
    public void onCreate(Bundle savedState) {
        if (DEBUG) Log.i("onCreate", "******************************************** onCreate");
        if (DEBUG) Log.i("onCreate", "in [onCreate()]... " + savedState);
        super.onCreate(savedState);
        // Defaults used when the bundle lacks a key. onResume then reads the same flags from
        // preferences and overwrites them, so these values last only until then.
        if (savedState != null) {
            savedZoom = savedState.getInt("Zoom", 14);
            satelliteView = savedState.getBoolean("Satellite", true);
            centering = savedState.getBoolean("Centering", true);
            longTime = savedState.getBoolean("LongTime", true);
            largeStep = savedState.getBoolean("LargeStep", true);
            cellWriteEnabled = savedState.getBoolean("CellWrite", true);
            gpsWriteEnabled = savedState.getBoolean("GpsWrite", true);
            nmeaWriteEnabled = savedState.getBoolean("NmeaWrite", true);
            soundEnabled = savedState.getBoolean("Sound", false);
            // Derives the location update interval and distance from the two restored flags.
            minTime = longTime ? 10000 : 2000;
            minDistance = largeStep ? 100f : 20f;
            if (DEBUG) Log.w("recoverInstanceState", describeState("recoverInstanceState"));
        }
        setContentView(R.layout.main);
        prefs = getPreferences(0);
        handler = new Handler();
        if (DEBUG) Log.d("initialize", "in [initialize()]...");
        line1 = (TextView) findViewById(R.id.txt_message_1);
        line2 = (TextView) findViewById(R.id.txt_message_2);
        line3 = (TextView) findViewById(R.id.txt_message_3);
        line4 = (TextView) findViewById(R.id.txt_message_4);
        line5 = (TextView) findViewById(R.id.txt_message_5);
        line6 = (TextView) findViewById(R.id.txt_message_6);
        line7 = (TextView) findViewById(R.id.txt_message_7);
        line8 = (TextView) findViewById(R.id.txt_message_8);
        line9 = (TextView) findViewById(R.id.txt_message_9);
        line10 = (TextView) findViewById(R.id.txt_message_10);
        line11 = (TextView) findViewById(R.id.txt_message_11);
        // Each service is fetched only when its field is still null.
        if (telephonyManager == null) telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (locationManager == null) locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        int apiLevel = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        if (DEBUG) {
            Log.i(TAG, "API: " + apiLevel + " Android: " + release);
            Log.i(TAG, "Model: " + Build.MODEL + " device: " + Build.DEVICE + " product:" + Build.PRODUCT
                    + " board: " + Build.BOARD);
            Log.i(TAG, "Brand: " + Build.BRAND + " display: " + Build.DISPLAY);
            Log.i(TAG, "Fingerprint: " + Build.FINGERPRINT);
            Log.i(TAG, "Host: " + Build.HOST);
        }
        // The screen size in inches is the pixel count divided by the density, for example 1080 px
        // at 480 dpi gives 2.25 in. It is only logged.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (DEBUG) Log.i(TAG, "Screen  " + widthPixels + " x " + heightPixels + " (" + xdpi + " x " + ydpi
                + " dpi) (" + widthInches + "\" x " + heightInches + "\" -> " + diagonalInches + "\")");
        if (DEBUG) Log.d("setupMapView", "in [setupMapView()]...");
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapController = mapView.getController();
        mapController.setZoom(14);
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);
        if (useActionBar) {
            actionBar = getActionBar();
            if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);
        }
        // The dialog's Yes and No buttons hand true or false to a DetailsClickListener.
        dialog = new AlertDialog.Builder(this).setMessage("Show details?")
                .setPositiveButton("Yes", new DetailsClickListener(this, true))
                .setNegativeButton("No", new DetailsClickListener(this, false)).create();
        findViewById(R.id.txt_message_1).setOnLongClickListener(message1LongClick);
        findViewById(R.id.txt_message_9).setOnLongClickListener(messageLongClick);
        findViewById(R.id.txt_message_10).setOnLongClickListener(messageLongClick);
        findViewById(R.id.txt_message_11).setOnLongClickListener(messageLongClick);
        // Keeps the display on while this window is visible. scheduleScreenDim sets the same flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        // Installed for every thread in the process, so any uncaught exception reaches the
        // CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // Each reflection group has its own try block, so a missing class or member stops only
        // that group. Within a group, the members after the failing lookup stay null.
        try {
            Class<?> signalStrengthClass = Class.forName("android.telephony.SignalStrength");
            getLteSignalStrengthMethod = signalStrengthClass.getDeclaredMethod("getLteSignalStrength");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getLteSignalStrengthMethod);
            getLteRsrpMethod = signalStrengthClass.getDeclaredMethod("getLteRsrp");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getLteRsrpMethod);
            getLteRsrqMethod = signalStrengthClass.getDeclaredMethod("getLteRsrq");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getLteRsrqMethod);
            getLteRssnrMethod = signalStrengthClass.getDeclaredMethod("getLteRssnr");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getLteRssnrMethod);
            getLteCqiMethod = signalStrengthClass.getDeclaredMethod("getLteCqi");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getLteCqiMethod);
        } catch (Exception e) {
            Log.e("getMethodsByReflection", "Exception SignalStrength " + e);
        }
        try {
            // These are private fields, so setAccessible must succeed before a later get can read
            // them.
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteSignalStrengthField);
            lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            lteRsrpField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteRsrpField);
            lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            lteRsrqField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteRsrqField);
            lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            lteRssnrField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteRssnrField);
            lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            lteCqiField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteCqiField);
            lteTimingAdvanceField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            lteTimingAdvanceField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + lteTimingAdvanceField);
        } catch (Exception e) {
            Log.e("getMethodsByReflection", "Exception CellSignalStrengthLte " + e);
        }
        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + gsmSignalStrengthField);
            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + gsmBitErrorRateField);
        } catch (Exception e) {
            Log.e("getMethodsByReflection", "Exception CellSignalStrengthGsm " + e);
        }
        // The CDMA LTE cell id and TAC accessors are looked up only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                getCdmaLteCellIdMethod = Class.forName("android.telephony.cdma.CdmaCellLocation")
                        .getDeclaredMethod("getLteCellId");
                if (DEBUG) Log.v("getMethodsByReflection", "success: " + getCdmaLteCellIdMethod);
            } catch (Exception e) {
                Log.e("getMethodsByReflection", "Exception CdmaCellLocation " + e);
            }
            try {
                getCdmaLteTacMethod = Class.forName("android.telephony.cdma.CdmaCellLocation")
                        .getDeclaredMethod("getLteTac");
                if (DEBUG) Log.v("getMethodsByReflection", "success: " + getCdmaLteTacMethod);
            } catch (Exception e) {
                Log.e("getMethodsByReflection", "Exception CdmaCellLocation " + e);
            }
        }
        try {
            Class<?> telephonyClass = Class.forName("android.telephony.TelephonyManager");
            getNetworkClassMethod = telephonyClass.getDeclaredMethod("getNetworkClass", int.class);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getNetworkClassMethod);
            getNetworkTypeNameMethod = telephonyClass.getDeclaredMethod("getNetworkTypeName", int.class);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getNetworkTypeNameMethod);
            getCurrentPhoneTypeMethod = telephonyClass.getDeclaredMethod("getCurrentPhoneType");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getCurrentPhoneTypeMethod);
        } catch (Exception e) {
            Log.e("getMethodsByReflection", "Exception TelephonyManager " + e + " " + e.getCause());
        }
        try {
            Class<?> cellInfoClass = Class.forName("android.telephony.CellInfo");
            getTimeStampTypeMethod = cellInfoClass.getDeclaredMethod("getTimeStampType");
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + getTimeStampTypeMethod);
            timeStampTypeToStringMethod = cellInfoClass.getDeclaredMethod("timeStampTypeToString", int.class);
            // The string converter is made accessible because it may not be public.
            timeStampTypeToStringMethod.setAccessible(true);
            if (DEBUG) Log.v("getMethodsByReflection", "success: " + timeStampTypeToStringMethod);
        } catch (Exception e) {
            Log.e("getMethodsByReflection", "Exception CellInfo " + e);
        }
        List<Overlay> mapOverlays = mapView.getOverlays();
        circleIcons[0] = getResources().getDrawable(R.drawable.circlered_small);
        circleIcons[1] = getResources().getDrawable(R.drawable.circlered_small_030);
        circleIcons[2] = getResources().getDrawable(R.drawable.circlered_small_150);
        circleIcons[3] = getResources().getDrawable(R.drawable.circlered_small_270);
        catIcons[0] = getResources().getDrawable(R.drawable.cat_favicon_transparent);
        catIcons[1] = getResources().getDrawable(R.drawable.cat_favicon_030);
        catIcons[2] = getResources().getDrawable(R.drawable.cat_favicon_150);
        catIcons[3] = getResources().getDrawable(R.drawable.cat_favicon_270);
        // The marker overlay is created with the plain circle icon as its default and added after
        // the my-location overlay.
        markerOverlay = new MarkerOverlay(circleIcons[0], this);
        mapOverlays.add(markerOverlay);
        // Loads the base station table named by baseFileName and records how many stations it
        // holds.
        baseStationLocator = new BaseStationLocator(baseFileName);
        baseStationCount = baseStationLocator.getStationCount();
    }

     static GeoPoint toGeoPoint(double latitudeDegrees, double longitudeDegrees) {
        // GeoPoint takes millionths of a degree: 40.7128 rounds to 40712800.
        int latitudeE6 = (int) Math.round(latitudeDegrees * 1e6);
        int longitudeE6 = (int) Math.round(1e6 * longitudeDegrees);
        GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
        return point;
    }

    //  Degrees to quarter arc-seconds (4 * 60 * 60 per degree).
     private static int toInt(double valueDegree) {
        // 4 × 60 × 60 = 14400 units per degree, so 40.0 degrees gives 576000 and one arc-second
        // gives 4 units.
        return (int) Math.round(14400d * valueDegree);
    }

     public boolean isRouteDisplayed() {
        return false;
    }

    public boolean isLocationDisplayed() {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        long t = ev.getEventTime();
        // The one-second gap is measured from the previous event, not from the previous row. With
        // events at 0, 500 and 1400 ms, only the first one triggers, because lastTouchTime moves
        // with every event.
        if (lastTouchTime  == 0L || t > lastTouchTime + 1000L) {
            if (DEBUG) Log.v("dispatchTouchEvent",
                    "touch at x " + x + " y " + y + " t " + t);
            // writeCellRow also skips a TOUCH row that directly follows another TOUCH row.
            if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.TOUCH);
            scheduleScreenDim();
        }
        lastTouchTime = t;
        // The event is always passed on, so the map and the buttons keep receiving it.
        return super.dispatchTouchEvent(ev);
    }

    private void scheduleScreenDim() {
        // Within one second of lastDimMillis, nothing happens. Otherwise the brightness goes back
        // to -1, which means follow the system setting, and the screen is kept on.
        if (lastDimMillis <= 0L || System.currentTimeMillis() >= lastDimMillis + 1000L) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            layout.screenBrightness = -1.0f;
            getWindow().setAttributes(layout);
            // Removing the pending dim task first leaves only one task queued, due one minute
            // after the latest call.
            handler.removeCallbacks(dimTask);
            handler.postDelayed(dimTask, 1000L * 60L);
            if (DEBUG) Log.i("setupScreenBright","Screen Dimmer Timer set");
        }
    }

    static String timestamp() {
        // The date and time with an underscore between them, used in every log file name so that
        // names sort in time order.
        return DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
    }

    public static File makeAppDir() {
        // The external storage root is looked up once and kept in the static field.
        if (CellTracker.sdCardDir == null)
            CellTracker.sdCardDir = Environment.getExternalStorageDirectory();
        if (DEBUG) Log.v("makeAppDir", "sdCard " + CellTracker.sdCardDir);
        String dirPath = CellTracker.sdCardDir.getAbsolutePath();
        if (DEBUG) Log.v("makeAppDir", "dirPath " + dirPath);
        String dirName = dirPath + File.separator + "CellTracker";
        if (DEBUG) Log.v("makeAppDir", "dirName " + dirName);
        File dir = new File(dirName);
        // mkdirs returns false when the directory already exists, so only the isDirectory check
        // below reports a real problem; the File is returned in either case.
        boolean dirMade = dir.mkdirs();
        if (dirMade) Log.i("makeAppDir", "Made new directory " + dirName);
        if (! dir.isDirectory())
            Log.e("makeAppDir", dirName + " is not a directory");
        return dir;
    }

    private static File makeSubDir(String type) {
        File dir = null;
        // makeAppDir runs first, because it is the method that sets sdCardDir, and the path below
        // is built from sdCardDir.
        if (CellTracker.appDir == null) CellTracker.appDir = makeAppDir();
        String dirPath = CellTracker.sdCardDir.getAbsolutePath() + File.separator +
                  "CellTracker" + File.separator + type;
        dir = new File(dirPath);
        boolean dirMade = dir.mkdirs();
        if (dirMade) Log.i("makeSubDir", "Made new directory " + dirPath);
        if (! dir.isDirectory())
            Log.e("makeSubDir", dirPath + " is not a directory");
        return dir;
    }

    private void openCellFile(String type) {
        // Does nothing while a cell file is open. Otherwise it opens type_timestamp.csv, resets
        // the row count and writes the header; if the header write fails, the file is closed
        // again.
        if (cellStream == null) {
            if (DEBUG) Log.d("setupCellFile", "in [setupCellFile()]...");
            cellFileName = type + "_" + timestamp() + ".csv";
            if (cellDir  == null) cellDir = makeSubDir(type);
            cellFile = new File(cellDir, cellFileName);
            try {
                cellStream = new FileOutputStream(cellFile);
                if (DEBUG) Log.d("setupCellFile", "Opened: " + cellDir + File.separator + cellFileName);
            } catch (IOException e) {
                cellStream = null;
                Log.e("setupCellFile", "File open failed: e " + e);
            }
            // The header does not count as a row, so the rotation limit in writeCellRow counts
            // data rows only.
            cellLineCount = 0;
            // The header is written only while cell logging is enabled and the open succeeded; a
            // failed open leaves cellStream null, and all writers check for that.
            if (cellWriteEnabled && cellStream != null) {
                StringBuilder hdr = new StringBuilder(256);
                hdr.append("id,source,mUTC,connection");
                hdr.append(",c_dt");
                hdr.append(",MCC,MNC");
                hdr.append(",LAC,CID");
                hdr.append(",PSC");
                hdr.append(",SID,NID,BID");
                hdr.append(",s_dt");
                hdr.append(",gsmSS,gsmBER");
                hdr.append(",Cdma_Lat,Cdma_Lon");
                hdr.append(",CDMA_dBm,CDMA_Ecio");
                hdr.append(",EvDo_dBm,EvDo_Ecio,EvDo_Snr");
                hdr.append(",TAC,CI,PCI");
                hdr.append(",lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi");
                hdr.append(",n_dt");
                hdr.append(",NetworkType");
                hdr.append(",g_dt");
                hdr.append(",Provider,Phone_Lat,Phone_Lon,Phone_Alt");
                hdr.append(",Accuracy,Speed,Bearing");
                hdr.append(",UsedSats,TrackedSats");
                //  Fills in versionName.
                getVersionInfo();
                hdr.append("," + versionName);
                hdr.append("\n");
                String line = hdr.toString();
                boolean wrote = writeCellString(line);
                if (! wrote) closeCellFile();
            }
        }
    }

    private void openGpsNmeaFile(String type) {
        // Opens the GPS and NMEA file when none is open. It has no header line; each row is the
        // complete string passed to writeGpsRow.
        if (gpsStream == null) {
            if (DEBUG) Log.d("setupGpsNmeaFile", "in [setupGpsNmeaFile()]...");
            gpsFileName = type + "_" + timestamp() + ".csv";
            if (gpsDir  == null) gpsDir = makeSubDir(type);
            gpsFile = new File(gpsDir, gpsFileName);
                try {
                    gpsStream = new FileOutputStream(gpsFile);
                    if (DEBUG) Log.d("setupGpsNmeaFile", "Opened: " + gpsDir + File.separator + gpsFileName);
                } catch (IOException e) {
                    gpsStream = null;
                    Log.e("setupGpsNmeaFile", "File open failed: e " + e);
                }
            gpsLineCount = 0;
        }
    }

    private void closeCellFile() {
        // Clears the stream even when close throws, then asks the media scanner to index the file.
        // With no file open, nothing happens.
        if (cellStream != null) {
            try {
                cellStream.close();
                if (DEBUG) Log.d("closeCellFile", "Closed: " + cellDir + File.separator
                                 + cellFileName + " with " + cellLineCount + " rows");
            } catch (IOException e) {
                    Log.e("closeCellFile", "Cell data file close failed: e " + e);
            }
            cellStream = null;
            makeFileDiscoverable(cellFile);
       }
    }

    private void closeGpsNmeaFile() {
        // Works like closeCellFile, for the shared GPS and NMEA file.
        if (gpsStream != null) {
            try {                                   
                gpsStream.close();
                if (DEBUG) Log.d("closeGpsNmeaFile", "Closed: " + gpsDir + File.separator
                                 + gpsFileName + " with " + gpsLineCount + " rows");
            } catch (IOException e) {
                    Log.e("closeGpsNmeaFile", "GPS file close failed: e " + e);
            }
            gpsStream = null;
            makeFileDiscoverable(gpsFile);
       }
    }

    private void makeFileDiscoverable(File file) {
        // Sends the media-scanner broadcast so that the file is indexed by the media scanner,
        // which other apps and connected computers use to list files.
        Uri contentUri = Uri.fromFile(file);
        if (DEBUG) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        //  Make discoverable by Media Scanner.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(contentUri);
        sendBroadcast(intent);
    }

    private static double toRadians(double degrees) {
        return Math.PI * degrees / 180d;
    }

    public static double distanceMeters(double lat1Deg, double lon1Deg,
                                      double lat2Deg, double lon2Deg) {
        // The cosine is computed only while the cached factor is 0, from the mean latitude of that
        // first pair, and reused afterwards.
        if (cosLatFactor == 0d) cosLatFactor = 
            Math.cos(toRadians((lat1Deg + lat2Deg) / 2d));
        double dLat = lat2Deg - lat1Deg;
        double dLon = (lon2Deg - lon1Deg) * cosLatFactor;
        // Equirectangular estimate: the latitude difference and the scaled longitude difference
        // are combined by Pythagoras, converted to radians, and multiplied by the mean Earth
        // radius of 6371007 m. For 0.01° of latitude, 0.01 × π/180 × 6371007 ≈ 1112 m.
        double dist = toRadians(Math.sqrt(dLat * dLat + dLon * dLon)) * 6.371007e6;
        return dist;
    }

    public static double distanceFromBase(double latDeg, double lonDeg) {
        // Distance in metres from the given point to the phone position in baseLatitude and
        // baseLongitude.
        return distanceMeters(latDeg, lonDeg,
                              baseLatitude, baseLongitude);
    }
	
    void showMmapOverlay(boolean mmapSuccess, int lastMessageCase) {
        // On success, replaces the MMAP marker and the circle at mmapLat and mmapLon, with
        // mmapSeconds as the radius; on failure, removes both. The old ones are removed first, so
        // each exists at most once.
        String  cellInfo;
        if (mmapSuccess) {
            if (isGsm) {
                cellInfo = "" + gsmLac + ":" + gsmCid;
            } else {
                cellInfo = "" + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
            }
            double latitude = mmapLat;
            double longitude = mmapLon;
            int radius = mmapSeconds;
		    GeoPoint centerPoint = toGeoPoint(latitude, longitude);

		    if (mmapOverlayItem != null) markerOverlay.removeItem(mmapOverlayItem);
		    mmapOverlayItem = new OverlayItem(centerPoint, "MMAP " + cellInfo,
		                                              latitude + " " + longitude);
		    Drawable icon;
		
		    if (lastMessageCase >= 0 && lastMessageCase <= 3) {
		        icon = catIcons[lastMessageCase];
		    } else {
		        icon = catIcons[0];
		    }
		    markerOverlay.addItem(mmapOverlayItem, icon);
		    if (DEBUG) Log.i("showOverlayB", cellInfo + " " + latitude + " " + longitude + " " +
		    		lastMessageCase);
		    List<Overlay> mapOverlays = mapView.getOverlays();
		    // The circle is a separate entry in the map's overlay list, while the marker lives
		    // inside markerOverlay, so each is removed from its own container.
		    if (mmapCircle != null) mapOverlays.remove(mmapCircle);
		    mmapCircle = new CircleOverlay(latitude, longitude, radius);
		    mapOverlays.add(mmapCircle);
		} else {
		    if (mmapOverlayItem != null) markerOverlay.removeItem(mmapOverlayItem);
		    mmapOverlayItem = null;
		    if (mmapCircle != null) mapView.getOverlays().remove(mmapCircle);
		    mmapCircle = null;
		}
    }

    /**
     * Reads the phone type and the SIM operator, then parses the SIM's MCC and MNC. It does
     * nothing while there is no TelephonyManager.
     */
    final void refreshPhoneInfo() {
        if (telephonyManager != null) {
            phoneType = telephonyManager.getPhoneType();
            // When the reflective getCurrentPhoneType exists, its result replaces the value of
            // getPhoneType; if the call fails, the first value stays.
            if (getCurrentPhoneTypeMethod != null) {
                try {
                    Integer currentPhoneTypeObj = (Integer)
                            (getCurrentPhoneTypeMethod.invoke(telephonyManager));
                    phoneType = currentPhoneTypeObj.intValue();
                } catch (Exception e) {
                    Log.e("getPhoneInfo", "CurrentPhoneType " + e);
                }
            }
            // 0=none 1=GSM 2=CDMA 3=SIP
            isGsm = phoneType ==
                    TelephonyManager.PHONE_TYPE_GSM;
            simCountryIso = telephonyManager.getSimCountryIso();
            simOperator = telephonyManager.getSimOperator();
            simOperatorName = telephonyManager.getSimOperatorName();
            if (DEBUG) Log.d("getPhoneInfo", "SimOperator: " + simOperator +
                    " SimOperatorName: " + simOperatorName + " SimCountryCode: " +
                    simCountryIso);
            parseOperator(simOperator, true);
            if (DEBUG) Log.d("getPhoneInfo", "SIM PhoneType: " + phoneTypeName(phoneType) +
                    " MCC:MNC " + simMcc + ":" + simMnc);
        }
    }

    final void refreshRegisteredInfo() {
        networkCountryIso = telephonyManager.getNetworkCountryIso();
        networkOperator = telephonyManager.getNetworkOperator();
        networkOperatorName = telephonyManager.getNetworkOperatorName();
        // This exact operator name triggers a toast with tone type 2.
        if (networkOperatorName.equals("Searching for Service")) {
            showMessage(networkOperatorName, 2);
        }
          if (DEBUG) Log.d("getRegisteredInfo", "NetworkOperator: " + networkOperator +
                  " NetworkOperatorName: " + networkOperatorName + " NetworkCountryCode: " +
                  networkCountryIso);
          parseOperator(networkOperator, false);
          if (DEBUG) Log.d("getRegisteredInfo", "Network PhoneType: " +
                    phoneTypeName(phoneType) + " MCC:MNC " + networkMcc + ":" + networkMnc);
          networkType = telephonyManager.getNetworkType();
          if (DEBUG) Log.i("getRegisteredInfo", "Network Data: " + decodeNetworkType(networkType) +
                  " (" + networkType + ")");
        // lteAvailable is only ever set to true here, so the LTE columns stay in the cell rows
        // after the network leaves LTE, with the -1 values set just above.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            lteCqi = -1;
            lteRssnr = -1;
            lteRsrq = -1;
            lteRsrp = -1;
            lteSs = -1;
            updateLine6(1);
        } else {
            lteAvailable = true;
        }
    }

    /**
     * Splits an operator code into a three-digit MCC and the remaining MNC: "310260" gives 310 and
     * 260, and "31026" gives 310 and 26. Three characters give the MCC with an MNC of -1.
     */
    private int parseOperator(String operator, boolean forSim) {
        int result = -1;
        int len = operator.length();
        // An empty string returns -1 and leaves the stored values unchanged; every other input
        // stores its result and returns 0.
        if (len == 0) {
            Log.e("parseOperator", "operator " + operator +
              " string " + len + " length");
            return result;
        }
        int mcc = -1;
        int mnc = -1;
        try {
            if (len >= 3)  mcc = Integer.parseInt(operator.substring(0, 3));
            if (len >= 4)  mnc = Integer.parseInt(operator.substring(3));
        } catch (NumberFormatException e) {
            Log.e("parseOperator", "NumberFormatException " + e);
        } catch (StringIndexOutOfBoundsException e) {
            Log.e("parseOperator", "SubString " + e);
        }
        if (forSim) {
            simMcc = mcc;
            simMnc = mnc;
        } else {
            networkMcc = mcc;
            networkMnc = mnc;
        }
        result = 0;
        return result;
    }

    final void refreshIpInfo() {
        localIp = findLocalIp();
        if (localIp != null) Log.i("getIpInfo", "Local IP " + localIp);
        if (localIp != null) updateLine8();
        //  Look up the external IP on a worker thread.
        externalIp = null;
        ExternalIpFetcher externalIpFetcher = new ExternalIpFetcher(this);
        new Thread(externalIpFetcher).start();
    }

    static String describeNetwork(NetworkInfo netInfo) {
        // Returns "no connection" for null; otherwise the type and subtype names with their codes
        // and the availability flags.
        String result = null;
        if (netInfo == null) {
            result = "no connection";
        } else {
            int type = netInfo.getType();
            String typeName = netInfo.getTypeName();
            int subtype = netInfo.getSubtype();
            result = "NetType: " + typeName + " (" + type + ") " + " " +
                    netInfo.getSubtypeName() + " (" + subtype + ") " + "avail: " +
                     netInfo.isAvailable() + " connect: " + netInfo.isConnected();
        }
        return result;
    }

    @Override
    public void onStart() {
        if(DEBUG) Log.d("onStart", "in [onStart()]...");
        super.onStart();
    }

    @Override
    public void onResume() {
        if(DEBUG) Log.d("onResume", "in [onResume()]...");
        super.onResume();
        if (prefs == null) prefs = getPreferences(0);
        savedZoom = prefs.getInt("Zoom", 14);
        satelliteView = prefs.getBoolean("Satellite", true);
        centering = prefs.getBoolean("Centering", true);
        // Unlike onCreate's bundle defaults, a missing preference here means short time, small
        // step and no NMEA logging.
        longTime = prefs.getBoolean("LongTime", false);
        largeStep = prefs.getBoolean("LargeStep", false);
        cellWriteEnabled = prefs.getBoolean("CellWrite", true);
        gpsWriteEnabled = prefs.getBoolean("GpsWrite", true);
        nmeaWriteEnabled = prefs.getBoolean("NmeaWrite", false);
        soundEnabled = prefs.getBoolean("Sound", false);
        minTime = longTime ? 10000 : 2000;
        minDistance = largeStep ? 100f : 20f;
        String descr = describeState("restoreState");
        if (DEBUG) Log.w("restoreState", descr);
        if (soundEnabled && toneGenerator == null) toneGenerator = 
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        // The files are opened before the RESUME row, so that row can go into a file that was just
        // opened.
        if (cellWriteEnabled && cellStream == null) openCellFile("cell");
        if ((gpsWriteEnabled || nmeaWriteEnabled) && gpsStream == null) openGpsNmeaFile("gps");
        if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.RESUME);
        scheduleScreenDim();
        startUpdates();
        // The same receiver object is registered with seven separate filters.
        if (! receiverRegistered) {
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.BATTERY_LOW"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.BATTERY_OKAY"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.ACTION_POWER_CONNECTED"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.ACTION_POWER_DISCONNECTED"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter("android.intent.action.AIRPLANE_MODE"));
            this.registerReceiver(statusReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            Log.e(CellTracker.TAG, "onResume: broadcastReceiver already registered!");
        }
        // Set to true in both branches, so that onPause unregisters once.
        receiverRegistered = true;
        refreshPhoneInfo();
        if (connectivityManager != null) {
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            if (netInfo == null) {
                Log.e("getNetworkingInfo", "netInfo is null");
            } else {
                if (DEBUG) Log.d("getNetworkingInfo", "netInfo " + describeNetwork(netInfo));
            }
        }
        refreshRegisteredInfo();
        refreshIpInfo();
    }

    final void startUpdates() {
        // Signal strength, data connection and cell location events, plus cell info updates from
        // API 17.
        int phoneEvents = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
        phoneEvents |= PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
        phoneEvents |= PhoneStateListener.LISTEN_CELL_LOCATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) phoneEvents |= PhoneStateListener.LISTEN_CELL_INFO;
        // The listening flags make repeated calls harmless: nothing is registered twice.
        if (telephonyManager != null && ! phoneListening) {
            telephonyManager.listen(phoneListener, phoneEvents);
            phoneListening = true;
        }
        if (locationManager != null && ! locationListening) {
            // The interval and distance are recomputed from the flags, so a menu change made while
            // paused takes effect here.
            minTime = longTime ? 10000 : 2000;
            minDistance = largeStep ? 100f : 20f;
        // The GPS and network providers share one listener with the same limits.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
            locationListening = true;
       }
        if (locationManager != null) {
            // The GPS status and NMEA listeners are registered only when their logging flag is
            // set; the flags are checked again on the next call.
            if (gpsWriteEnabled && ! gpsStatusListening) {
                locationManager.addGpsStatusListener(gpsStatusListener);
                gpsStatusListening = true;
            }
            if (nmeaWriteEnabled && ! nmeaListening) {
                locationManager.addNmeaListener(nmeaListener);
                nmeaListening = true;
            }
        }
        if (myLocationOverlay != null && ! myLocationEnabled) {
            if (DEBUG) Log.d("startupOverlay", "in [startupOverlay()]...");
            if (DEBUG) Log.d("initOverlay", "in [initOverlay()]...");
            if (! myLocationEnabled) {
                myLocationOverlay.enableMyLocation();
                myLocationEnabled = true;
            }
            // firstFixTask runs once the my-location overlay gets its first fix.
            myLocationOverlay.runOnFirstFix(firstFixTask);
            mapView.setEnabled(true);
            mapView.setClickable(true);
            if (! myLocationEnabled) {
                myLocationOverlay.enableMyLocation();
                myLocationEnabled = true;
            }
            mapView.setEnabled(true);
            mapView.setClickable(true);
        }
    }

    private String describeState(String hdr) {
        // Collects the display and logging options into one line for the debug logs.
        StringBuilder descr = new StringBuilder(128);
        descr.append(hdr);
        descr.append(":  Zoom: ");
        descr.append(savedZoom);
        descr.append(" Satellite: ");
        descr.append(satelliteView);
        descr.append(" Center: ");
        descr.append(centering);
        descr.append(" LongTime: ");
        descr.append(longTime);
        descr.append(" LargeStep: ");
        descr.append(largeStep);
        descr.append(" CellWrite: ");
        descr.append(cellWriteEnabled);
        descr.append(" GpsWrite: ");
        descr.append(gpsWriteEnabled);
        descr.append(" NmeaWrite: ");
        descr.append(nmeaWriteEnabled);
        descr.append(" Sound: ");
        descr.append(soundEnabled);
        String descrString = descr.toString();
        return descrString;
    }

    /**
     * Saves the zoom level and the map mode taken from the map itself, plus the option flags.
     * commit writes synchronously and uses the same keys that onResume reads.
     */
    private void savePrefs() {
        if (prefs == null) prefs = getPreferences(0);
        SharedPreferences.Editor prefsWriter = prefs.edit();
        currentZoom = mapView.getZoomLevel();
        prefsWriter.putInt("Zoom", currentZoom);
        satelliteView = mapView.isSatellite();
        prefsWriter.putBoolean("Satellite", satelliteView);
        prefsWriter.putBoolean("Centering", centering);
        prefsWriter.putBoolean("LongTime", longTime);
        prefsWriter.putBoolean("LargeStep", largeStep);
        prefsWriter.putBoolean("CellWrite", cellWriteEnabled);
        prefsWriter.putBoolean("GpsWrite", gpsWriteEnabled);
        prefsWriter.putBoolean("NmeaWrite", nmeaWriteEnabled);
        prefsWriter.putBoolean("Sound", soundEnabled);
        prefsWriter.commit();
        String descr = describeState("saveState");
        if (DEBUG) Log.w("saveState", descr);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        currentZoom = mapView.getZoomLevel();
        state.putInt("Zoom", currentZoom);
      satelliteView = mapView.isSatellite();
        state.putBoolean("Satellite", satelliteView);
        state.putBoolean("Centering", centering);
        state.putBoolean("LongTime", longTime);
        state.putBoolean("LargeStep", largeStep);
        state.putBoolean("CellWrite", cellWriteEnabled);
        state.putBoolean("GpsWrite", gpsWriteEnabled);
        state.putBoolean("NmeaWrite", nmeaWriteEnabled);
        state.putBoolean("Sound", soundEnabled);
        if(DEBUG) Log.w("onSaveInstanceState", "in [onSaveInstanceState()]...");
    }

    @Override
    public void onRestoreInstanceState(Bundle state) {
        if(DEBUG) Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]...");
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        if(DEBUG) Log.w("onBackPressed", "in [onBackPressed()]...");
        super.onBackPressed();
    }
    
    @Override
    public void onRestart() {
        if(DEBUG) Log.w("onRestart", "in [onRestart()]...");
        super.onRestart();
    }
    
    @Override
    public void onPause() {
        if(DEBUG) Log.d("onPause", "in [onPause()]...");
        if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.PAUSE);
        stopUpdates();
        if (receiverRegistered) {
            this.unregisterReceiver(statusReceiver);
        } else {
            Log.e("onPause", "onPause: broadcastReceiver not registered?");
        }
        receiverRegistered = false;
        savePrefs();
        super.onPause();
    }

    @Override
    public void onStop() {
        if(DEBUG) Log.i("onStop", "in [onStop()]...");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(DEBUG) Log.d("onDestroy", "in [onDestroy()]...");
        if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.DESTROY);
        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();
        stopUpdates();
		savePrefs();
		if (toneGenerator != null) toneGenerator.release();
		toneGenerator = null;
		if (DEBUG) Log.i("onDestroy", "******************************************** onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
       Log.e("onLowMemory", "in [onLowMemory()]...");
       super.onLowMemory();
    }

    final void stopUpdates() {
        if (telephonyManager != null && phoneListening) {
            // LISTEN_NONE removes every event registration of this listener.
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListening = false;
        }
        if (locationManager != null && locationListening) {                                   
            locationManager.removeUpdates(locationListener);
            locationManager.removeUpdates(locationListener);
            locationListening = false;
        }
        if (locationManager != null) {
            if (gpsStatusListening) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListening = false;
            }
            if (nmeaListening) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListening = false;
            }
        }
        // Turns off the my-location overlay and the map input; startUpdates turns them back on.
        if (myLocationOverlay != null && myLocationEnabled) {
            myLocationEnabled = false;
            myLocationOverlay.disableMyLocation();
            mapView.setEnabled(false);
            mapView.setClickable(false);
        }
    }

    void recenterMap(boolean force) {
        // Unless forced, the map moves only when its centre is more than 1% of the visible span
        // away from targetPoint on either axis. With a latitude span of 20000 millionths, the
        // tolerance is 200.
        if (mapController != null && targetPoint != null) {
            GeoPoint map_center = mapView.getMapCenter();
            int latSpan = mapView.getLatitudeSpan();
            int lonSpan = mapView.getLongitudeSpan();
            int yDist = map_center.getLatitudeE6() - targetPoint.getLatitudeE6();
            int xDist = map_center.getLongitudeE6() - targetPoint.getLongitudeE6();
            if (!force && Math.abs(yDist) <= latSpan / 100 && Math.abs(xDist) <= lonSpan / 100) {
                new StringBuilder().append(targetPoint).append(" == ").append(mapView.getMapCenter());
            } else {
                new StringBuilder().append(targetPoint).append(" NOT ").append(mapView.getMapCenter());
                mapController.animateTo(targetPoint);
            }
        }
    }

    /**
     * Puts the 16 known low bits under the high bits of the reference, then tries one step of
     * 65536 up or down and keeps whichever candidate is closest. Example: with a reference of
     * 0x0008FFF0 and a trial value of 0x0005, the first candidate is 0x00080005, 65515 away, and
     * adding 65536 gives 0x00090005, 21 away, which is chosen.
     */
    private static int correctWrap(int correctValue, int trialValue) {
        int fixed = (correctValue & 0xFFFF0000) | trialValue;
        int diff = Math.abs(fixed - correctValue);
        int result = fixed;
        if (fixed < correctValue) {
            int overWrap = fixed + 0x00010000;
            if (Math.abs(overWrap - correctValue) < diff) result = overWrap;
        } else {
            int underWrap = fixed - 0x00010000;
            if (Math.abs(underWrap - correctValue) < diff) result = underWrap;
        }
        return result;
    }

    /**
     * Cases 2 and 3 show the base station when one is known, or the raw values as BAD when they
     * are set; otherwise they fall through to case 1, which shows the operator. Any other case
     * shows only the spinner.
     */
    void updateLine6(int lastMessageCase) {
        StringBuilder msg = new StringBuilder(64);
        switch (lastMessageCase) {
            case 2:
            case 3:
                if (hasBaseStation) {
                    msg.append( "BASE ");
                    msg.append( latFormat.format(stationLat) );
                    msg.append( " ");
                    msg.append( lonFormat.format(stationLon) );
                    if (baseLatitude != 0.0 && baseLongitude != 0.0 && showDetails) {
                        // The distance and bearing are computed only when the phone position is
                        // non-zero and details are on.
                        int baseDist = (int) distanceMeters(baseLatitude, baseLongitude,
                                stationLat, stationLon);
                        double Ax = baseLatitude;
                        double Ay = baseLongitude;
                        double Bx = stationLat;
                        double By = stationLon;
                        if (cosLatFactor == 0d) cosLatFactor = 
                                Math.cos(toRadians((Ax + Bx) / 2d));
                        // dx is the northward difference and dy the eastward difference, scaled by
                        // cosLatFactor. With dx = 1: dy = 0.3 gives N, because it stays below
                        // 0.414; dy = 1 gives NE; and dy = 3 gives E, because it is above 1/0.414
                        // ≈ 2.414.
                        double dx = Bx - Ax;
                        double dy = (By - Ay) * cosLatFactor;
                        //  0.4142135 is tan(22.5 degrees), the edge of each compass sector.
                        String bearing = dx >= 0d
                            ? Math.abs(dy) < 0.4142135 * dx ? "N "
                              : dy > dx / 0.4142135 ? "E "
                              : dy < -dx / 0.4142135 ? "W "
                              : dy > 0d ? "NE" : "NW"
                            : Math.abs(dy) < 0.4142135 * -dx ? "S "
                              : dy > -dx / 0.4142135 ? "E "
                              : dy < dx / 0.4142135 ? "W "
                              : dy > 0d ? "SE" : "SW";
                        msg.append(" d ");
                        msg.append(baseDist);
                        msg.append(" ");
                        msg.append(bearing);
                    }
                    // Tags that show whether the station position is fixed or came from the table.
                    if (stationFixed) msg.append (" (FXD)");
                    if (stationFromTable) msg.append (" (TBL)");
                    break;
                }
                // A raw coordinate that is neither 0 nor MAX_VALUE, with no accepted station, is
                // printed in hex after BAD.
                if ((rawLat != 0 && rawLat != Integer.MAX_VALUE) ||
                    (rawLon != 0 && rawLon != Integer.MAX_VALUE)) {
                    msg.append("BAD ");
                    msg.append( "(LAT ");
                    msg.append( Integer.toHexString(rawLat).toUpperCase(Locale.US) );
                    msg.append( " LONG ");
                    msg.append( Integer.toHexString(rawLon).toUpperCase(Locale.US) );
                    msg.append( ")" );
                    break;
                }
                //  Fall through to show the operator.
            case 1:
                // MCC:MNC appears only when both values were parsed and the operator code is
                // longer than three characters; otherwise the raw operator string is shown.
                if (networkMcc >= 0 && networkMnc >= 0) {
                    if (networkOperator.length() > 3) {
                        msg.append("MCC:MNC ");
                        msg.append(networkMcc);
                        msg.append(":");
                        msg.append(networkMnc);
                    } else {
                        msg.append("NetworkOperator ");
                        msg.append(networkOperator);
                    }
                } else {
                    msg.append("NetworkOperator ");
                    msg.append(networkOperator);
                }
                msg.append(" ");
                msg.append(networkOperatorName);
                break;
            default:
                break;
        }
        msg.append(SPINNER_CHARS[spinLine6++ & 0x03]);
        String outLine = msg.toString();
        line6.setText(outLine);
        if (DEBUG) Log.d("Line 6", lastMessageCase == 2
                ? outLine + " (Lat/Lon Raw " + rawLat + " " + rawLon + ")" : outLine);
    }

    /**
     * Shows the MMAP position and mmapSeconds on success, or else the status with the cell ids it
     * was about. The mmapStatus parameter shadows the field of the same name.
     */
    void updateLine7(int mmapStatus, boolean gsmCase) {
        StringBuilder msg = new StringBuilder("MMAP ");
	    if (mmapStatus == 0) {
	        msg.append(latFormat.format(mmapLat));
            msg.append(" ");
	        msg.append(lonFormat.format(mmapLon));
            msg.append(" s ");
	        msg.append(mmapSeconds);
	    } else {
            // Codes -6 to 1 are named through mmapStatusNames at index status + 6, so -6 gives
            // IDLE and 1 gives NOT FOUND; codes from 2 up, or below -6, print as numbers.
            if (mmapStatus >= 2 || mmapStatus < -6) {
                msg.append(mmapStatus);
            } else {
                msg.append(mmapStatusNames[mmapStatus + 6]);
            }
            msg.append(" for ");
            if (gsmCase) {
            if (cellMnc > 0) msg.append(cellMnc);
                else msg.append(simMnc);
                msg.append(":");
		        msg.append(gsmLac);
                msg.append(":");
		        msg.append(gsmCid);
            } else {
		        msg.append(cdmaSid);
                msg.append(":");
		        msg.append(cdmaNid);
                msg.append(":");
	    		msg.append(cdmaBid);
	    	}
        }
        msg.append(SPINNER_CHARS[spinLine7++ & 0x03]);
        String outLine = msg.toString();
    	line7.setText(outLine);
        // On success the debug log adds the cell ids, which the screen line leaves out.
        if (DEBUG) {
            if (mmapStatus == 0) {
                if (gsmCase) {
                    outLine += " for " + networkMnc + ":" + gsmLac + ":" + gsmCid;
                } else {
                    outLine += " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
                }
            }
            Log.d("Line 7", outLine);
    	}
    }

    final void updateLine8() {
        StringBuilder msg = new StringBuilder("IP ");
        if (localIp != null) msg.append(localIp);
		// An external IP of 17 or more characters, or none at all, shows MCC:MNC instead.
		if (externalIp != null && externalIp.length() < 17) {
		    msg.append(" " + externalIp);
			int extra = msg.length();
			// Drops one trailing newline, as a plain-text reply would carry, so the spinner
			// follows the address directly.
			if (msg.charAt(extra - 1) == '\n') msg.deleteCharAt( --extra );
		} else {
		    //  No usable external IP, show MCC:MNC instead.
        msg.append(" MCC:MNC ");    
            msg.append(networkMcc);
		    msg.append(":");
		    msg.append(networkMnc);
            msg.append(" (");
		    msg.append(simMcc);
		    msg.append(":");
		    msg.append(simMnc);
            msg.append(")");
		}
        msg.append(SPINNER_CHARS[spinLine8++ & 0x03]);
        String outLine = msg.toString();
    	line8.setText(outLine);
    }

    static boolean isWhole(double value) {
        // True when the value has no fractional part within int range: 25.0 is true and prints as
        // 25, while 25.5 is false.
        return value == (int)value;
    }

    /**
     * Builds one CSV row whose columns follow the header of openCellFile and appends it to the
     * cell file. An empty field means the value is unset or at its sentinel. Returns true when the
     * row was written or deliberately skipped, and false when no file is open, on re-entry or on a
     * failed write.
     */
    synchronized boolean writeCellRow(UpdateReason reason) {
        boolean success = false;
        if (cellStream != null) {
            // A TOUCH row right after another TOUCH row is skipped but reported as written, so
            // repeated touches add nothing new.
            if (reason == UpdateReason.TOUCH && lastWriteReason == UpdateReason.TOUCH) {
                success = true;
            } else if (cellWriting) {
                Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
            } else {
                cellWriting = true;
                int mSeconds = 0;
                int signalSeconds = 0;
                int netSeconds = 0;
                int gpsSeconds = 0;
                boolean gsmNetwork = false;
                // The GSM network type allows the SIM's MCC and MNC to fill empty cell columns.
                if (networkPhoneType == TelephonyManager.PHONE_TYPE_GSM) {
                    gsmNetwork = true;
                }
                // Each delta is utcTime minus the reference, cast to int, in the units of utcTime;
                // a reference of 0 prints 0.
                if (cellTimeRef != 0L) mSeconds = (int)(utcTime - cellTimeRef);
                if (signalTimeRef !=  0L) signalSeconds = (int)(utcTime - signalTimeRef);
                if (networkTimeRef != 0L) netSeconds = (int)(utcTime - networkTimeRef);
                if (gpsTimeRef != 0L) gpsSeconds = (int)(utcTime - gpsTimeRef);
                StringBuilder s = new StringBuilder(300);
                s.append( rowId );  //  id.
                s.append( "," );
                s.append( reason.toString() );  //  source.
                s.append( "," );     
                s.append( utcTime );  //  mUTC.
                s.append( "," );
                s.append( phoneTypeName(networkPhoneType) );  //  connection.
                s.append( "," );
                s.append( mSeconds );  //  c_dt.
                s.append( "," );
                // For CDMA connections the MCC and MNC columns stay empty when the cell values are
                // unknown.
                if (cellMcc > 0) s.append( cellMcc );  //  MCC.
                else if (gsmNetwork && simMcc > 0) s.append( simMcc );  //  MCC.
                s.append( "," );
                if (cellMnc > 0) s.append( cellMnc );  //  MNC.
                else if (gsmNetwork && simMnc > 0) s.append( simMnc );  //  MNC.
                s.append( "," );
                if (gsmLac > 0) s.append( gsmLac );  //  LAC.
                s.append( "," );
                if (gsmCid > 0) s.append( gsmCid );  //  CID.
                s.append( "," );
                if (gsmPsc > 0) s.append( gsmPsc );  //  PSC.
                s.append( "," );
                if (cdmaSid > 0) s.append( cdmaSid );  //  SID.
                s.append( "," );
                if (cdmaNid > 0) s.append( cdmaNid );  //  NID.
                s.append( "," );
                if (cdmaBid > 0) s.append( cdmaBid );  //  BID.
                s.append( "," );
                s.append( signalSeconds );  //  s_dt.
                s.append( "," );
                // An ASU of 99 is GSM's code for an unknown value, so the field is left empty.
                if (gsmAsu != 99) s.append( gsmAsu );  //  gsmSS, 99 is unknown.
                s.append( "," );
                if (gsmBer > 0) s.append( gsmBer );  //  GSM_BER.
                s.append( "," );
                // With a known station, the columns carry its degrees; otherwise they carry the
                // raw reported integers. In both cases MAX_VALUE leaves them empty.
                if (hasBaseStation) {
                    if (rawLat != Integer.MAX_VALUE) s.append( stationLat );  //  Latitude.
                    s.append( "," );
                    if (rawLon != Integer.MAX_VALUE) s.append( stationLon );  //  Longitude.
                } else {
                    if (rawLat != Integer.MAX_VALUE) s.append( rawLat );  //  Latitude.
                    s.append( "," );
                    if (rawLon != Integer.MAX_VALUE) s.append( rawLon );  //  Longitude.
                }
                s.append( "," );
                // These floors match the N/A test of updateLine2: -120 dBm and -160 tenths of a
                // dB.
                if (cdmaDbm > -120) s.append( cdmaDbm );  //  CDMA_dBm.
                s.append( "," );
                if (cdmaEcio > -160) s.append( cdmaEcio );  //  CDMA_Ecio.
                s.append( "," );
                if (evdoDbm > -120) s.append( evdoDbm );  //  EVDO_dBm.
                s.append( "," );
                if (evdoEcio > 0) s.append( evdoEcio );  //  EvDo_Ecio.
                s.append( "," );
                if (evdoSnr > 0) s.append( evdoSnr );  //  EvDo_SNR.
                s.append( "," );
                if (lteTac > 0) s.append( lteTac );  //  TAC.
                s.append( "," );
                if (lteCi > 0) s.append( lteCi );  //  CI.
                s.append( "," );
                if (ltePci > 0) s.append( ltePci );  //  PCI.
                s.append( "," );
                // Before LTE has been seen, the five LTE columns are written as four commas, the
                // same number of separators the LTE branch writes, so the later columns do not
                // shift.
                if (lteAvailable) {
                    s.append( lteSs );  //  LTE_SS.
                    s.append( "," );
                    s.append( lteRsrp );  //  LTE_RSRP.
                    s.append( "," );
                    s.append( lteRsrq );  //  LTE_RSRQ.
                    s.append( "," );
                    s.append( lteRssnr );  //  LTE_RSSNR.
                    s.append( "," );
                    if (lteCqi > 0 && lteCqi != Integer.MAX_VALUE) s.append( lteCqi );  //  LTE_CQI.
                } else s.append( ",,,," );
                s.append( "," );
                s.append( netSeconds );  //  n_dt.
                s.append( "," );
                s.append( decodeNetworkType(networkType) );  //  NetworkType.
                s.append( "," );
                s.append( gpsSeconds );  //  g_dt.
                s.append( "," );
                if (provider == null) s.append( providerDefault );  //  LocationProvider.
                 else s.append( provider );  //  LocationProvider.
                s.append( "," );
                s.append( baseLatitude );  //  Phone_Lat.
                s.append( "," );
                s.append( baseLongitude );  //  Phone_Lon.
                s.append( "," );
                // Whole altitude and accuracy values are written without ".0".
                if (isWhole(gpsAltitude)) s.append( (int)gpsAltitude );  //  Phone_Alt.
                else s.append( gpsAltitude );  //  Phone_Alt.
                s.append( "," );
                if (isWhole(gpsAccuracy)) s.append( (int)gpsAccuracy );  //  Accuracy.
                else s.append( gpsAccuracy );  //  Accuracy.
                s.append( "," );
                if (gpsVelocity != 0f) s.append( gpsVelocity );  //  Speed.
                s.append( "," );
                if (gpsAzimuth != 0f) s.append( gpsAzimuth );  //  Bearing.
                s.append( "," );
                if (satsInUse > 0) s.append( satsInUse );  //  UsedSats.
                s.append( "," );
                if (satsVisible > 0) s.append( satsVisible );  //  TrackedSats.
                s.append( "\n" );
                String line = s.toString();
                // On a failed write, writeCellString has already closed the file, and this close
                // call finds nothing to do.
                if (! writeCellString(line)) {
                    closeCellFile();
                } else {
                    rowId++;
                    cellLineCount++;
                    // After the 3334th row, the file is closed and a new one with a fresh header
                    // is opened; rowId keeps counting.
                    if (cellLineCount > 3333) {
                        closeCellFile();
                        openCellFile("cell");
                    }
                    // Only a written row updates the last reason, so a failed TOUCH row does not
                    // block the next TOUCH row.
                    lastWriteReason = reason;
                    success = true;
                }
                cellWriting = false;
           }
        }
        return success;
    }

    /**
     * Encodes the line with the platform's default charset. A failed write closes the file, after
     * which cellStream is null.
     */
    boolean writeCellString(String line) {
        boolean success = false;
        if (cellStream != null) {
            byte[] bytes = line.getBytes();
            try {
                cellStream.write(bytes, 0, bytes.length);
                success = true;
            } catch (IOException e) {
                Log.e("writeCellString", "File write failed " + e);
                // After a failed write the stream is closed, and callers then see cellStream as
                // null.
                closeCellFile();
            }
        }
        return success;
    }

    /**
     * Same pattern as writeCellString for the crash file: a failed write closes it, and later
     * calls return false.
     */
    boolean writeCrashString(String line) {
        boolean success = false;
        if (crashStream != null) {
            byte[] bytes = line.getBytes();
            if (DEBUG) Log.w("writeCrashString", line);
            try {
                crashStream.write(bytes, 0, bytes.length);
                success = true;
            } catch (IOException e) {
                Log.e("writeCrashString", "File write failed " + e);
                closeCrashFile();
            }
        }
        return success;
    }

    /**
     * Appends a complete caller-built row to the shared GPS and NMEA file; the counters and the
     * rotation follow the same pattern as writeCellRow.
     */
    synchronized boolean writeGpsRow(String row) {
        boolean success = false;
        if (gpsStream != null) {
            if (gpsWriting) {
                Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
            } else {
                gpsWriting = true;
                boolean wrote = writeGpsString(row);
                if (! wrote) {
                    closeGpsNmeaFile();
                } else {
                    success = true;
                    gpsRowId++;
                    gpsLineCount++;
                    // After the 6667th row, the file is closed and a fresh one is opened; gpsRowId
                    // keeps counting.
                    if (gpsLineCount > 6666) {
                        closeGpsNmeaFile();
                        openGpsNmeaFile("gps");
                    }
                }
                gpsWriting = false;
            }
        }
        return success;
    }

    /**
     * A failed write closes the GPS and NMEA file, so later rows are dropped until the file is
     * opened again.
     */
    private boolean writeGpsString(String line) {
        boolean success = false;
        if (gpsStream != null) {
            byte[] bytes = line.getBytes();
            try { 
                gpsStream.write(bytes, 0, bytes.length);
                success = true;
            } catch (IOException e) {
                Log.e("writeGpsString", "File write failed " + e);
                closeGpsNmeaFile();
            }            
        }
        return success;
    }

    /**
     * Resets the dimming timer, plays a 500 ms tone only when sound is on and soundType is
     * positive, and shows a long toast. Passing -1, as the version message does, gives a silent
     * toast.
     */
    void showMessage(CharSequence message, int soundType) {
        scheduleScreenDim();
        if (soundEnabled && soundType > 0 && toneGenerator != null)
            toneGenerator.startTone(soundType, 500);
        Toast bubble = Toast.makeText(this, message, Toast.LENGTH_LONG);
        bubble.show();
    }

     //  Override menu methods from Activity.
     @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(DEBUG) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            optionsMenu = menu;
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.mainmenu, menu);
        } else {
            super.onCreateOptionsMenu(menu);
            fillMenu(menu);
        }
        return true;
    }

    //  Override to know when menu about to be shown.
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (DEBUG) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");
        boolean displayed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MenuItem item = menu.findItem(R.id.menuSatellite);
            item.setChecked(satelliteView);
            item = menu.findItem(R.id.menuCenter);
            item.setChecked(centering);
            item = menu.findItem(R.id.menuLargeStep);
            item.setChecked(largeStep);
            item = menu.findItem(R.id.menuLongTime);
            item.setChecked(longTime);
            item = menu.findItem(R.id.menuCell);
            item.setChecked(cellWriteEnabled);
            item = menu.findItem(R.id.menuGps);
            item.setChecked(gpsWriteEnabled);
            item = menu.findItem(R.id.menuNmea);
            item.setChecked(nmeaWriteEnabled);
            item = menu.findItem(R.id.menuSound);
            item.setChecked(soundEnabled);
            item = menu.findItem(R.id.menuAirplane);
            item.setChecked(airplaneMode);
            item = menu.findItem(R.id.menuAirplane);
            // The airplane item is checked from the global setting, which replaces the value set
            // from airplaneMode just above.
            boolean isEnabled = Settings.Global.getInt(this.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
            item.setChecked(isEnabled);
        } else {
            menu.clear();
            fillMenu(menu);
        }
        return displayed;
    }

    /**
     * Writes a SAVE row, then closes each open file, reports its path and row count, and opens a
     * new one.
     */
    private void saveFiles() {
        if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.SAVE);
        if (cellStream != null) {
            closeCellFile();
            showMessage("Saved: " + cellDir + File.separator + cellFileName + " with "
                 + cellLineCount + " lines", 7);
            // The new file is opened right away, so logging continues after the save.
            openCellFile("cell");
        }
        if (gpsStream != null) {
            closeGpsNmeaFile();
            showMessage("Saved: " + gpsDir + File.separator + gpsFileName + " with "
                 + gpsLineCount + " lines", 7);
            openGpsNmeaFile("gps");
        }
    }

    /**
     * Writes an EXIT row and stops the listeners; exitApp with a null reason then ends the process
     * at once.
     */
    private void doExit() {
        if (cellWriteEnabled && cellStream != null) writeCellRow(UpdateReason.EXIT);
        if (DEBUG) Log.d("doExit", "leaving activity...");
        stopUpdates();
        exitApp(null, UpdateReason.EXIT);
    }

    //  Menu entry for Save.
    public void onMenuSave(MenuItem item) {
        if (DEBUG) Log.w("onMenuSave", "Save " + item);
        saveFiles();
    }

    //  Menu entry for Exit.
    public void onMenuExit(MenuItem item) {
        if (DEBUG) Log.w("onMenuExit", "Exit " + item);
        doExit();
    }

    /**
     * Hides the action bar.
     */
    public void onMenuFlush(MenuItem item) {
        if (DEBUG) Log.w("onMenuFlush", String.valueOf(item));
        actionBar.hide();
    }

    //  Menu entry for Version Info.
    public void onMenuVersion(MenuItem item) {
        if (DEBUG) Log.w("onMenuVersion", "Version " + item);
        showMessage(getVersionInfo(), -1);
    }

    /**
     * Flips the check mark and the satellite flag together and applies the new mode to the map.
     */
    public void onMenuSatellite(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            satelliteView = false;
        } else {
            item.setChecked(true);
            satelliteView = true;
        }
        mapView.setSatellite(satelliteView);
    }

    /**
     * Turning centring on moves the map to the target at once; turning it off leaves the map where
     * it is.
     */
    public void onMenuCenter(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            centering = false;
        } else {
            item.setChecked(true);
            centering = true;
            recenterMap(true);
        }
    }

    /**
     * Flips the step option, then updateGpsParams requests location updates again with the new
     * distance.
     */
    public void onMenuLargeStep(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            largeStep = false;
            minDistance = 20f;
        } else {
            item.setChecked(true);
            largeStep = true;
            minDistance = 100f;
        }
        updateGpsParams();
    }

    /**
     * Flips the time option, then updateGpsParams requests location updates again with the new
     * interval.
     */
    public void onMenuLongTime(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            longTime = false;
            minTime = 2000;
        } else {
            item.setChecked(true);
            longTime = true;
            minTime = 10000;
        }
        updateGpsParams();
    }

    /**
     * Turning logging off closes the file first. Turning it on opens a file when none is open, and
     * only then sets the flag.
     */
    public void onMenuCell(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (cellStream != null) closeCellFile();
            cellWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (cellStream == null) openCellFile("cell");
            cellWriteEnabled = true;
        }
    }

    /**
     * The GPS and NMEA logs share one file, which is closed only when NMEA logging is also off.
     * The GPS status listener follows the flag at the next startUpdates.
     */
    public void onMenuGps(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && ! nmeaWriteEnabled) closeGpsNmeaFile();
            gpsWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) openGpsNmeaFile("gps");
            gpsWriteEnabled = true;
        }
    }

    /**
     * Mirror of onMenuGps: the shared file is closed only when GPS logging is also off.
     */
    public void onMenuNmea(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            if (gpsStream != null && ! gpsWriteEnabled) closeGpsNmeaFile();
            nmeaWriteEnabled = false;
        } else {
            item.setChecked(true);
            if (gpsStream == null) openGpsNmeaFile("gps");
            nmeaWriteEnabled = true;
        }
    }

    /**
     * The tone generator is created when sound is first turned on and then kept until onDestroy.
     */
    public void onMenuSound(MenuItem item) {
        if (item.isChecked()) {
            item.setChecked(false);
            soundEnabled = false;
        } else {
            item.setChecked(true);
            soundEnabled = true;
            if (toneGenerator == null) toneGenerator = 
                        new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }
    }

    /**
     * Throws on purpose, so that the uncaught-exception handler installed in onCreate can be
     * exercised.
     */
    public void onMenuCrash(@SuppressWarnings("unused") MenuItem item) {
        throw new RuntimeException("Crash menu entry");
    }

    /**
     * Opens the system airplane-mode settings screen; the app does not switch the mode itself.
     */
    public void onMenuAirplane(@SuppressWarnings("unused") MenuItem item) {
        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Items are placed in groups by option pair, and each label ends in an asterisk when it
     * matches the current setting. For example, with minDistance 20 the small-step item reads
     * "Small Step 20 m *".
     */
    private void fillMenu(Menu menu) {
        if (DEBUG) Log.e("fillMenu", "in [FillMenu()]..." + menu);
        menu.add(Menu.FIRST, MenuAction.IEXIT.ordinal(), 3, "Exit");
        menu.add(Menu.FIRST, MenuAction.ISAVE.ordinal(), 6, "Save");
        menu.add(Menu.FIRST, MenuAction.IVERSION.ordinal(), 7, "Version Info");
        menu.add(Menu.FIRST, MenuAction.IAIRPLANE.ordinal(), 8, "Toggle Airplane Mode");
        String label = "Map View " + (satelliteView ? "" : "*");
        menu.add(Menu.FIRST+1, MenuAction.IMAPVIEW.ordinal(), 1, label);
        label = "Satellite " + (satelliteView ? "*" : "");
        menu.add(Menu.FIRST+1, MenuAction.ISATELLITE.ordinal(), 4, label);
        label = "Auto Center " + (centering ? "*" : "");
        menu.add(Menu.FIRST+2, MenuAction.ICENTERVIEW.ordinal(), 2, label);
        label = "Don't Center " + (centering ? "" : "*");
        menu.add(Menu.FIRST+2, MenuAction.IDONTCENTER.ordinal(), 5, label);
        label = "Small Step 20 m " + (minDistance == 20 ? "*" : "");
        menu.add(Menu.FIRST+3, MenuAction.ISMALLSTEP.ordinal(), 9, label);
        label = "Large Step 100 m " + (minDistance == 100 ? "*" : "");
        menu.add(Menu.FIRST+3, MenuAction.ILARGESTEP.ordinal(), 10, label);
        label = "Short Time 2 sec " + (minTime == 2000 ? "*" : "");
        menu.add(Menu.FIRST+4, MenuAction.ISHORTTIME.ordinal(), 11, label);
        label = "Long Time 10 sec " + (minTime == 10000 ? "*" : "");
        menu.add(Menu.FIRST+4, MenuAction.ILONGTIME.ordinal(), 12, label);
    }

    //  Handle action bar item clicks.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (DEBUG) Log.w("onOptionsItemSelected", "Menu Item: ID [" + id + "] selected");
        MenuAction action = MenuAction.fromCode(id);
        switch(action) {
        case ISAVE:  //    "Save":
        saveFiles();
                break;
        case IEXIT:  //    "Exit":
                doExit();
                break; 
        case IVERSION:  //    "Version Info":
                String versionInfo = getVersionInfo();
                showMessage(versionInfo, -1);
                break;
            case ISHORTTIME:
               longTime = false;
               updateGpsParams();
               break;
            case ILONGTIME:
               longTime = true;
               updateGpsParams();
               break;
            case ISMALLSTEP:
               largeStep = false;
               updateGpsParams();
               break;
            case ILARGESTEP:
               largeStep = true;
               updateGpsParams();
               break;
        case IMAPVIEW:
                satelliteView = false;
                mapView.setSatellite(satelliteView);
               break;
        case ISATELLITE:
                satelliteView = true;
                mapView.setSatellite(satelliteView);
               break;
        case ICENTERVIEW:
                centering = true;
                recenterMap(true);
               break;
        case IDONTCENTER:
               centering = false;
               break;
        case IAIRPLANE:
                break;
       default:
                //  Unknown
                boolean handled;
                if(DEBUG) Log.e("onOptionsItemSelected", "Menu: UNKNOWN ID selected: " + id);
                handled = super.onOptionsItemSelected(item);
                return handled;
        }
        return true;
    }
  
    /**
     * Builds the text "Version name (code) release" from the package info and stores the name in
     * versionName for the cell file header. When the package cannot be found, it returns a fixed
     * failure message.
     */
    final String getVersionInfo() {
        StringBuilder version = new StringBuilder(128);
        //  Get version info from the application package
        PackageManager pm = getPackageManager();
        String pkgName = getPackageName();
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            versionName = pi.versionName;
            version.append( "Version " + pi.versionName + "  (" + pi.versionCode + ")" );
            version.append( " release" );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("showVersionInfo", "Version info not found for " + pkgName);
            version.append( "Unable to obtain version info" );
        }
        return version.toString();
    }
  
    /**
     * Writes a final row, closes both files and saves the preferences. With a reason, it shows a
     * toast and posts exitTask ten seconds later; with null, it ends the process at once with
     * status 0.
     */
    void exitApp(String reason, UpdateReason cause) {
        if (cellWriteEnabled && cellStream != null) writeCellRow(cause);
        if (cellStream != null) closeCellFile();
        if (gpsStream != null) closeGpsNmeaFile();
        savePrefs();
        if (DEBUG) Log.i("exitApp", "******************************************** exitApp");
        if (reason != null) {
            showMessage("Exiting: " + reason, 11);
            handler.postDelayed(exitTask, 10000);
        } else {
            System.runFinalization();
            Runtime.getRuntime().exit(0); 
        }
    }

    /**
     * Removes the location listener, recomputes the interval and distance from the flags, and
     * requests GPS and network updates again; the new limits take effect only through this new
     * request.
     */
    private void updateGpsParams() {
        if (DEBUG) Log.d("setGPSParams", "in [setGPSParams()]...");
        if (locationManager != null) {
            if (locationListening) {
                locationManager.removeUpdates(locationListener);
                locationManager.removeUpdates(locationListener);
                locationListening = false;
            }
            minTime = longTime ? 10000 : 2000;
            minDistance = largeStep ? 100f : 20f;
            if (DEBUG) Log.d("setGPSParams", "GPS minDistance " + minDistance + " minTime " + minTime);
            if (! locationListening) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
                locationListening = true;
            }
        }
    }

    /**
     * Maps the four known phone types to short names, and any other code to a message that
     * includes the number.
     */
    private static String phoneTypeName(int type) {
        String name;
        switch (type) {
            case TelephonyManager.PHONE_TYPE_NONE:
                name = "NONE";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                name = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                name = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                name = "SIP";
                break;
            default:
        name = "Unknown PhoneType " + type;
        }
        return name;
  	}

     //  Returns the part after the last dot, or the whole string if there is none.
     static String actionName(String qualifiedName) {
        // Example: "android.intent.action.BATTERY_LOW" gives "BATTERY_LOW". A name ending in a
        // dot, or one without a dot, is returned whole.
        int len = qualifiedName.length();
        int nameStart = -1;
        String appName = qualifiedName;  //  In case substring fails.
        nameStart = qualifiedName.lastIndexOf('.');
        if (nameStart >= 0 && (nameStart + 1 < len)) {
            try {
                appName = qualifiedName.substring(nameStart + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds " + e);
                appName = qualifiedName;
            }
        }
        return appName;
     }

     /**
      * Prefers the platform's own name, found by reflection, and shortens two prefixes: "CDMA -
      * EvDo rev. A" first becomes "EvDo rev. A" and then "EvDo A". If reflection is missing or
      * fails, the switch below names the common types.
      */
     String decodeNetworkType(int type) {
          String typeName;
          if (getNetworkTypeNameMethod != null) {
               try {
                   typeName = (String)getNetworkTypeNameMethod.invoke(telephonyManager, type);
                   if (typeName.startsWith("CDMA - ")) typeName = typeName.substring(7);
                   if (typeName.startsWith("EvDo rev. ")) typeName = "EvDo " + typeName.substring(10);
                   return typeName;
               } catch (SecurityException e) {
                  Log.e("decodeNetworkType", "SecurityException " + e);
             } catch (InvocationTargetException e) {
                 Log.e("decodeNetworkType", "InvocationTargetException " + e);
             } catch (IllegalAccessException e) {
                 Log.e("decodeNetworkType", "IllegalAccessException " + e);
              } catch (IllegalArgumentException e) {
                 Log.e("decodeNetworkType", "IllegalArgumentException " + e);
             } catch (Exception e) {
                 Log.e("decodeNetworkType", "Exception " + e);  
              }
           }
         switch (type) {
             case TelephonyManager.NETWORK_TYPE_GPRS: typeName =  "GPRS"; break;
             case TelephonyManager.NETWORK_TYPE_EDGE: typeName =  "EDGE"; break;
             case TelephonyManager.NETWORK_TYPE_UMTS: typeName =  "UMTS"; break;
             case TelephonyManager.NETWORK_TYPE_UNKNOWN: typeName =  "UNKNOWN"; break;
             case TelephonyManager.NETWORK_TYPE_CDMA: typeName =  "CDMA"; break;
             case TelephonyManager.NETWORK_TYPE_1xRTT: typeName =  "1xRTT"; break;
             case TelephonyManager.NETWORK_TYPE_HSDPA: typeName =  "HSDPA"; break;
             case TelephonyManager.NETWORK_TYPE_HSUPA: typeName =  "HSUPA"; break;
             case TelephonyManager.NETWORK_TYPE_HSPA: typeName =  "HSPA"; break;
             case TelephonyManager.NETWORK_TYPE_IDEN: typeName =  "iDEN"; break;
             case TelephonyManager.NETWORK_TYPE_EVDO_0: typeName =  "EvDo 0"; break;
             case TelephonyManager.NETWORK_TYPE_EVDO_A: typeName =  "EvDo A"; break;
             case TelephonyManager.NETWORK_TYPE_EVDO_B: typeName =  "EvDo B"; break;
             case TelephonyManager.NETWORK_TYPE_LTE: typeName =  "LTE"; break;
             case TelephonyManager.NETWORK_TYPE_EHRPD: typeName =  "eHRPD"; break;
             case TelephonyManager.NETWORK_TYPE_HSPAP: typeName =  "HSPA+"; break;
             default: typeName =  "unknown " + type; break;
         }
         return typeName;
    }

    /**
     * Returns the reflective network class plus one, or otherwise 4 for LTE, 3 for the listed 3G
     * types, 2 for the listed 2G types, and 0 for anything else. An unknown type is read again
     * from the TelephonyManager before matching.
     */
    private int decodeNetworkClass(int type) {
          if (getNetworkClassMethod != null) {
               try {
                   Integer classInteger = (Integer)getNetworkClassMethod.invoke(telephonyManager, type);
                 return classInteger.intValue() + 1;
               } catch (SecurityException e) {
                  Log.e("decodeNetworkClass", "SecurityException " + e);
             } catch (InvocationTargetException e) {
                 Log.e("decodeNetworkClass", "InvocationTargetException " + e);
             } catch (IllegalAccessException e) {
                 Log.e("decodeNetworkClass", "IllegalAccessException " + e);
              } catch (IllegalArgumentException e) {
                 Log.e("decodeNetworkClass", "IllegalArgumentException " + e);
             } catch (Exception e) {
                 Log.e("decodeNetworkClass", "Exception " + e);  
              }
           }
        int realType = (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                     ?  telephonyManager.getNetworkType()
                     : type;
           //  4G: LTE.
           if (realType == TelephonyManager.NETWORK_TYPE_LTE) return 4;
         //  3G
           realType = (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                     ?  telephonyManager.getNetworkType()
                     : type;
           boolean typeFound = false;
           typeFound = (realType == TelephonyManager.NETWORK_TYPE_UMTS) 
                  || (realType == TelephonyManager.NETWORK_TYPE_EVDO_0)
                  || (realType == TelephonyManager.NETWORK_TYPE_EVDO_A)
                || (realType == TelephonyManager.NETWORK_TYPE_HSDPA)
                || (realType == TelephonyManager.NETWORK_TYPE_HSUPA)
                || (realType == TelephonyManager.NETWORK_TYPE_HSPA)
                // EvDo revision B.
                || (realType == TelephonyManager.NETWORK_TYPE_EVDO_B)
              // HSPA+.
                || (realType == TelephonyManager.NETWORK_TYPE_HSPAP)
              // eHRPD (Evolved HRPD).
                || (realType == TelephonyManager.NETWORK_TYPE_EHRPD);
        if (typeFound) return 3;
         //  2G
           realType = (type == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                     ?  telephonyManager.getNetworkType()
                     : type;
           typeFound = (realType == TelephonyManager.NETWORK_TYPE_GPRS) 
                  || (realType == TelephonyManager.NETWORK_TYPE_EDGE)
                || (realType == TelephonyManager.NETWORK_TYPE_1xRTT)
                  || (realType == TelephonyManager.NETWORK_TYPE_CDMA)
                 || (realType == TelephonyManager.NETWORK_TYPE_IDEN);
        if (typeFound) return 2;
         return 0;
    }

    /**
     * Returns the first non-loopback address whose text contains a dot, which skips plain IPv6
     * forms, or null when there is none or the interfaces cannot be read.
     */
    private String findLocalIp() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                  en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (! inetAddress.isLoopbackAddress()) {
                        localIp = inetAddress.getHostAddress();
                    if (localIp.indexOf('.') >= 0)  return localIp;
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("getAndroidIP", "SockedException in getting local IP " + e);
        }
        return null;
    }

    /**
     * Removes whole thousands from the part above the low byte, splits the low 24 bits into six
     * nibbles, and rebuilds a 16-bit value when nibbles 5 and 1 are zero; otherwise it returns -1.
     * Example: 0x030201 has nibbles 1, 0, 2, 0, 3, 0 and gives 0x3102, which is 12546.
     */
    private static int packLteCellId(int dataCid) {
        int dTMP = dataCid >>> 8;
        dTMP = ((dTMP / 1000) * 1000) << 8;
        dTMP = dataCid - dTMP;
        int[] hex_a = new int[6];
        for (int ctr = 0; ctr < 6; ctr++) {
            hex_a[ctr] = dTMP & 0x0F;
            dTMP = dTMP >>> 4;
        }
        int nonZero = (hex_a[5] == 0) && (hex_a[1] == 0) ? 0 : 1;
        if (nonZero == 0)
        {
            dataCid = (hex_a[4] <<12 | hex_a[0] << 8 | hex_a[3] << 4 | hex_a[2]);
        }
        else
        {
            dataCid = 0xFFFFFFFF;
        }
        return dataCid;
    }
}
