/*
 * Logs and maps the phone's serving cell alongside its position. Cell readings come from
 * TelephonyManager, partly through reflection cached at startup, and processCellInfos hands each
 * one to a per-technology handler. That handler fills shared fields, redraws the text lines and
 * appends CSV rows through writeCellRow. Position fixes from the fused client or from
 * LocationManager pass through handleLocation, which filters small moves, writes GNSS rows and
 * recenters the map. Each new primary cell starts a background lookup, and its reply is drawn on
 * the main handler as a marker with an accuracy circle. Log files open only after the storage
 * grant, and listeners only after the location grant.
 */
package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

/**
 * Implements the map-ready callback and both API client callbacks, so onMapReady, onConnected,
 * onConnectionFailed and onConnectionSuspended are all delivered to this activity.
 */
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    static boolean debugEnabled = false;

    // Permission requests
    private static boolean fineLocationOk = true;
    /**
     * Chooses the location source. When true, fixes come through the fused client and
     * locationCallback; when false, registerListeners and shutDown use LocationManager instead.
     * Both connection failure callbacks clear it, so the next onResume registers LocationManager
     * updates and onStart stops reconnecting.
     */
    private static boolean apiConnectEnabled = true;
    private static boolean autoStart = true;
    private static boolean legalShown = false;
    /**
     * Set only when the fine-location grant arrives. onResume registers the phone and location
     * listeners only once it is true, and on releases before M it stands in for
     * checkSelfPermission.
     */
    private static boolean fineLocationGranted = false;
    /**
     * Static flag set only in onRequestPermissionsResult. Every open*File method returns false
     * until it is true, and onResume calls ensureRecording only when it is set.
     */
    private static boolean storageGranted = false;
    private static boolean hasPhoneStatePermission = false;

    // Logging
    static boolean cellWriteEnabled = true;
    /**
     * When set, a touch or onResume queues cellInfoRunnable (30 s or 2 s later). If
     * locationUpdatesEnabled is also set, it asks for a fresh cell location report as well.
     */
    static boolean cellInfoPolling = true;
    static boolean locationUpdatesEnabled = true;
    static boolean dumpEnabled = false;
    /**
     * Persisted in preferences. playTone sounds only when this is set and a ToneGenerator exists;
     * onResume and onMenuSound create one on demand.
     */
    static boolean soundEnabled = false;
    private static boolean gpsFileEnabled = true;
    /**
     * Toggled by the debug menu item. When set, each cell handler also writes its raw CellInfo
     * text into the cell log as lines starting with //, and the lookup thread logs its request,
     * headers and response.
     */
    static boolean debugDump = false;

    // File support
    public static File storageRoot = null;
    public static File appDir = null;
    /**
     * Static cache of the cell log folder. The first successful openCellFile fills it, and later
     * opens reuse it.
     */
    public static File cellLogDir = null;
    public static File gpsLogDir = null;
    public static File crashLogDir = null;
    private File cellLogFile;
    private File crashFile;
    /**
     * Position returned by the last lookup, in degrees. requestMmapLocation zeroes it when a
     * lookup starts, and updateMmapLine and buildCellRow treat 0,0 as no result.
     */
    double cachedLatitude;
    double cachedLongitude;
    private File gpsLogFile;
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;

    private ActionBar actionBar;

    boolean baseStationFlag;


    // Map View and Map
    private boolean centering = true;
    /**
     * Null until onMapReady runs, because the map loads asynchronously after onCreate.
     */
    private GoogleMap map = null;

    /**
     * True while cellInfoRunnable is queued, so touches and onResume do not queue a second scan.
     * onPause and the runnable itself clear it.
     */
    boolean cellInfoPending = false;
    /**
     * Guards telephonyManager.listen, so registerListeners registers once until shutDown
     * unregisters.
     */
    private boolean phoneListening = false;
    int cdmaEncoding = TelephonyManager.PHONE_TYPE_NONE;
    int cdmaDbm = 0;
    int gsmCid = 0;
    int previousLac = 0;

    boolean activeFlag = false;
    /**
     * Wall-clock time of the last dim. scheduleScreenDim ignores calls in the following 1000 ms,
     * so a touch arriving right after the dim, such as the release of the long press, does not
     * undo it.
     */
    private long lastDimTime = 0;
    /**
     * Holds the event time (uptime ms) of the last dispatched touch. dispatchTouchEvent compares
     * the next event with it to skip touches less than a second apart.
     */
    private long lastLocationTime = 0;
    private int eventCount = 0;
    private boolean cellFileOpen = false;
    private boolean readyFlag = false;
    /**
     * Selects 20 s instead of 5 s as the LocationManager minimum interval and as the fused request
     * interval. Persisted in preferences.
     */
    private boolean longTime = false;
    /**
     * Time of the last fix from Location.getTime, in UTC milliseconds. It stamps GNSS rows and
     * feeds the fix age column of the CSV.
     */
    long lastFixTime = 0;

    /**
     * Each stream is null whenever its file is closed. The writers test for null first, and the
     * close methods reset it to null even when close throws.
     */
    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;

    /**
     * Rows in the current file, reset on each open. writeCellRow starts a new file after 3333 data
     * rows, and writeGpsRow after 6666.
     */
    private int cellLineCount = 0;
    private int gpsLineCount = 0;
    private String lastCellMessage = "";

    // Handler support
    Handler handler = null;

    // Reflection support
    private Method timeStampTypeMethod = null;
    private Method timeStampTypeNameMethod = null;
    private Method getNetworkTypeMethod = null;
    private Method getNetworkClassMethod = null;
    private Method currentPhoneTypeMethod = null;
    private Method levelMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method cqiMethod = null;
    private Method tdScdmaDbmMethod = null;

    Method lteCellIdMethod = null;
    Method lteTacMethod = null;

    // API 23 support
    private Method arfcnMethod = null;
    private Method bsicMethod = null;
    private Method earfcnMethod = null;
    private Method uarfcnMethod = null;

    // Reflected fields
    private Field lteSignalStrengthField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field lteTimingAdvanceField = null;
    private Field gsmSignalStrengthField = null;
    private Field gsmBitErrorRateField = null;
    private Field gsmTimingAdvanceField = null;
    private Field wcdmaSignalStrengthField = null;
    private Field wcdmaBitErrorRateField = null;


    /**
     * These option objects are reused for every redraw. showCellMarker and showCatMarker set each
     * property again before every addMarker call.
     */
    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker cellMarker = null;

    MarkerOptions catMarkerOptions = new MarkerOptions();
    Marker catMarker = null;
    CircleOptions accuracyCircleOptions = new CircleOptions();
    Circle accuracyCircle = null;
    /**
     * Table file handed to BaseStationLoader in the first onResume; convertLatLong consults the
     * loaded table.
     */
    private static String baseStationFileName = "base_station_coordinates.csv";
    /**
     * Persisted in preferences. Besides the GNSS text log, it gates registering the satellite
     * status callback.
     */
    static boolean gpsWriteEnabled = true;
    private static final int[] cdmaTypeCodes = new int[]{4106};
    /**
     * Last phone position in degrees, static so a re-created activity starts from it. Preferences
     * store it as a float, so a restored value keeps about seven significant digits.
     */
    static double latitude = 0.0d;
    static double longitude = 0.0d;
    /**
     * Indexed by cellDirection 0–3 in updateLine1; any other value prints two spaces.
     */
    private static final String[] compassLabels = new String[]{"  ", "SW", "NW", "E "};
    private double baseLatitude;
    private double baseLongitude;
    float batteryVoltage;
    /**
     * Accuracy of the last lookup in metres, used as the circle radius. It is set to 0 after a
     * failed lookup.
     */
    int accuracyMeters;
    private boolean receiverRegistered = false;
    private SharedPreferences preferences = null;
    private PackageManager packageManager = null;
    private String packageName = null;
    private TelephonyManager telephonyManager = null;
    /**
     * -1 until the table is loaded in the first onResume. After that it holds the count returned
     * by load(), and convertLatLong searches the table only when it is non-zero.
     */
    private int baseStationCount = -1;
    private BaseStationLoader baseStations = null;
    private int phoneType = 0;
    /**
     * Technology treated as serving: 0 none, 1 GSM or WCDMA, 2 CDMA, matching the TelephonyManager
     * phone type codes. updatePhoneType seeds it, and the GSM, WCDMA and CDMA handlers overwrite
     * it.
     */
    int cellRegistration = 0;
    private String networkCountryIso = "";
    private String networkOperator = "";
    private String carrierName = "";
    /**
     * MCC and MNC of the registered network and of the SIM. parseOperator fills them, and -1 means
     * not parsed.
     */
    int networkMcc = -1;
    int networkMnc = -1;
    int simMcc = -1;
    int simMnc = -1;
    boolean gsmPhone = false;
    /**
     * Set by updateNetworkInfo while the data network is LTE. buildCellRow fills the five LTE
     * metric columns only when it is true.
     */
    boolean lteActive = false;
    int cdmaSid = 0;
    int cdmaNid = 0;
    int baseStationId = 0;
    int previousSid = 0;
    /**
     * Raw CDMA base station latitude in quarter arc seconds. Integer.MAX_VALUE marks unknown or
     * out of range, and cdmaLongitude follows the same rule.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int gsmLac = 0;
    int evdoDbm = 0;
    int evdoSnr = 0;
    boolean fixAltitudeValid = false;
    private boolean statusFlag = false;
    private String localIp = null;
    private String publicIp = null;
    ConnectivityManager connectivityManager = null;
    /**
     * MCC and MNC copied from the serving or first cell. Labels prefer them over the network pair
     * when both are positive.
     */
    int servingMcc = -1;
    int servingMnc = -1;
    int lteTac = 0;
    int cellId = 0;
    /**
     * LTE metrics from the latest reading, where -1 means unknown. After normalising,
     * lteSignalStrength uses 99 for unknown instead.
     */
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    int networkType = 0;
    private LocationManager locationManager = null;
    /**
     * True while LocationManager updates are requested. shutDown and updateGpsParams remove them
     * only when it is set.
     */
    private boolean locationUpdating = false;
    /**
     * Latitude of the last accepted GPS or fused fix. Together with lastLon it is the reference
     * for the small-move filter in handleLocation.
     */
    double lastLat = 0.0d;
    private double distanceDelta = 0.0d;
    /**
     * Camera zoom. It is read from the map on save and applied in onMapReady.
     */
    private float zoomLevel = 11.0f;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    /**
     * Selects 100 m instead of 20 m as the LocationManager minimum distance. Persisted in
     * preferences.
     */
    private boolean largeStep = false;
    /**
     * True while a satellite status callback or listener is registered, so registerListeners adds
     * it once and shutDown removes it once.
     */
    private boolean gnssStatusRegistered = false;
    private int cellRowCount = 0;
    private int catRowCount = 0;
    private boolean writeFlag = false;
    private ToneGenerator toneGenerator = null;
    private GoogleApiClient apiClient = null;
    private int cellUpdates = 0;
    private int activeSetIndex = 0;
    private int updateCount = 0;
    /**
     * Created lazily on N and later, the first time registerListeners needs it, and kept so it can
     * be unregistered.
     */
    private GnssStatus.Callback gnssCallback = null;
    private static boolean apiConnect              = true;
    private static boolean cellLogFileNeeded       = false;
    static       boolean useLargeStep    = true;
    static       boolean useLongTimeout  = false;

    // CDMA system ids checked by checkCarrier()
    private static final int[] usCellularSystemIds = new int[] {
            271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482
    };
    /**
     * checkCarrier searches this table second, after the single-entry table and before the
     * twelve-entry one. A hit sets a flag that makes guessSectorDigitCdma read bits 8–11 of the
     * BID.
     */
    private static final int[] verizonSystemIds = new int[] { 2,28, 60, 119, 300, 428, 1746,1748,2020 };
    private static final int[] sprintSystemIds = new int[] {
            4106
    };
    float accuracyValue;
    /**
     * Written by the guessSectorDigit methods. sectorVal is the extracted digit and sectorMask the
     * bit mask it came from; both are 0 when no rule applied.
     */
    int  sectorMask;
    int sectorVal;
    private BaseStationLoader baseStationHash = null;

    /**
     * Recomputed on every checkCarrier call from the carrier name and the system id.
     */
    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    boolean gsmSeen = false;
    boolean wcdmaSeen = false;
    boolean lteSeen = false;
    int cdmaLongitude = Integer.MAX_VALUE;
    /**
     * CDMA Ec/Io as reported; updateLine2 shows it divided by 10.
     */
    int cdmaEcIo = 0;
    /**
     * WCDMA primary scrambling code. It is -1 when unknown or when the serving cell is not WCDMA.
     */
    int cellPsc = -1;
    int evdoEcio = 0;

    /**
     * Channel numbers and BSIC of the serving cell, -1 when unknown. updateLine3 shows the first
     * one known.
     */
    private int arfcn = -1;
    private int bsic = -1;
    private int earfcn = -1;

    /**
     * Kind of the latest fix. handleLocation sets exactly one of these, and fixIsWifi covers every
     * provider other than gps, fused and network.
     */
    boolean fixIsGps     = false;
    boolean fixIsNetwork = false;
    boolean fixIsFused   = false;
    boolean fixIsWifi    = false;

    /**
     * Kind of the previous accepted fix. The small-move filter only drops fixes that follow a GPS
     * or fused fix.
     */
    private boolean lastFixWasGps = false;
    private boolean lastFixWasFused = false;
    private int cellInfoCount = 0;
    String networkLocationType = null;
    private boolean locationUpdatesRequested = false;
    double altitude = -1.0;
    float accuracy = -1.0f;
    float speed = -1.0f;
    float bearing = -1.0f;
    String networkName = "none";
    double lastLon = 0.0;
    /**
     * Number of small moves dropped in a row; reset to 0 when a fix is accepted.
     */
    private int rejectCount = 0;

    /**
     * Wall-clock time of the latest fused callback. buildCellRow writes it as the row time and
     * measures every age column from it.
     */
    long lastCallbackTime = 0;
    private int baseStationLoadFails = 0;
    private int logErrorCount = 0;
    /**
     * Built by checkLocationSettings and reused by startLocationUpdates.
     */
    private LocationRequest locationRequest = null;
    boolean adjusted;
    boolean locationFromDb;
    /**
     * GSM or WCDMA signal in ASU 0–31, with 99 for unknown. berLevel holds the bit error rate with
     * the same 99 convention.
     */
    int gsmSignalStrength = 0;
    int berLevel = 0;
    private int gsmTimingAdvance = 0;
    private int uarfcn = -1;
    private int ltePci = 0;
    private int lteTimingAdvance = -1;
    /**
     * Timestamps of the last CellInfo processed; buildCellRow derives the two cell age columns
     * from them.
     */
    long cellDt = 0L;
    long signalDt = 0L;
    private int cellLogRows = 0;
    private boolean initialized = false;
    // rotating activity indicator appended to every status line
    private static final String[] spinnerFrames = new String[]{" |", " /", " -", " \\"};
    /**
     * Indexed by sectorStep + 1, so -1, 0 and 1 print R, a blank and L.
     */
    private static final String[] directionLabels = new String[]{"R", " ", "L"};
    /**
     * Indexed by the lookup result code. 0 comes from a good reply, 2 and 4–8 from
     * classifyException, and 9 from a rejected cell id; codes outside 0–9 are printed as numbers.
     */
    private static final String[] mmapStatusNames = new String[]{"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL",
            "EOF", "I/O EXP", "IDLE"};
    float batteryTemperature;
    int batteryPlugType;
    int batteryLevel;
    String batteryTechnology;
    int cellDirection;
    private TextView line1View = null;
    private TextView line2View = null;
    private TextView line3View = null;
    private TextView line4View = null;
    private TextView line5View = null;
    private TextView line6View = null;
    private TextView line7View = null;
    private TextView ipView = null;
    private TextView line9View = null;
    private TextView line10View = null;
    private boolean unpackCellIds = false;
    int previousNid = 0;
    int previousBid = 0;
    /**
     * Step between sectors. Values from -1 to 1 pick a label in updateLine1; any other value
     * prints a blank.
     */
    int sectorStep = 0;
    int gsmExtra = 0;
    private boolean updateFlag = false;
    /**
     * Per-line spinner counters; each redraw shows frame counter & 3 and then increments the
     * counter.
     */
    private int line1Spin = 0;
    private int line2Spin = 0;
    private int line3Spin = 0;
    int line4Spin = 0;
    private int line9Spin = 0;
    private int line6Spin = 0;
    private int line5Spin = 0;
    private int line7Spin = 0;
    private int line10Spin = 0;
    private int ipSpin = 0;
    int gpsSatellitesUsed = 0;
    int gpsSatellitesCount = 0;
    private boolean displayFlag = false;
    /**
     * Text saved by the lines that can redraw without rebuilding. When updateLine1 or updateLine5
     * is called with false, it reuses this text, so only the counter and spinner change.
     */
    private String line1Text = "";
    private String line2Text = "";
    private String line4Text = "";
    private String line5Text = "";
    private String line10Text = "";
    /**
     * Five decimals resolve about a metre of latitude.
     */
    DecimalFormat latitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat longitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat speedFormat = new DecimalFormat("#0.00");
    private int firstDebugCount = 0;
    private int secondDebugCount = 0;
    private int thirdDebugCount = 0;
    private int fourthDebugCount = 0;
    private int firstDebugTag = 0;
    private int secondDebugTag = 0;
    private int thirdDebugTag = 0;
    private int fourthDebugTag = 0;
	/**
	 * Counts taps on the version item; the debug toggle starts at the fourth tap.
	 */
	private static int pendingCounter = 0;
	private static boolean startupFlag = false;
	static boolean airplaneWarned = false;	//  Sound off by default!
	/**
	 * When true, the lookup position is written into the two mmap columns of each row.
	 */
	private static boolean logMapCenter = true;

	private static final int[] lteTypeCodes = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
	private static final int[] bandCodes = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private File gpsDataFile;
	/**
	 * Kept so onMenuVersion can show or hide the debug item.
	 */
	Menu optionsMenu;
	boolean cdmaFlag;
	private TextView message11View = null;

	boolean cellUpdateFlag = false;
	private boolean startedFlag = false;
	private boolean initFlag = false;
	int cdmaValue = 0;
	boolean cellChanged = false;
    /**
     * Event of the last row written. writeCellRow compares an incoming TOUCH event with it.
     */
    private RecordEvent exitReason = RecordEvent.NOREASON;
	private boolean locationFlag = false;
	double lastReading = 0.0d;
	long dataDt = 0L;
    private int gpsRowCount = 0;
    private int spinnerIndex = 0;
	/**
	 * Re-entry flags for writeCellRow and writeGpsRow.
	 */
	private boolean writingCell = false;
	private boolean writingGps = false;

    private String cellLogPrefix = "";
    private Field identityField = null;
    private Field signalField = null;

    private int attemptCount = 0;
    private static int connectionSeq = 0;
    /**
     * Written by the lookup thread and read by the reply that thread posts to the main handler.
     */
    int resultCode;
    // Lookups run one at a time and are numbered, so only the newest cell's reply is shown.
    private final Object mmapLock = new Object();
    /**
     * Volatile because lookup threads read it while the main thread increments it. Each lookup
     * captures its own number and gives up when a newer one exists.
     */
    private volatile int mmapRequest = 0;
    private int extraCount = 0;
    /**
     * Sent in every lookup request and compared with the reply header. readMmapResponse only logs
     * a mismatch and goes on reading.
     */
    int mmapHeaderShort = 21;
    int mmapHeaderByte = 27;
    int mmapRadioType = 4;
    private static boolean location_permission = false;
    private static boolean phone_permission = false;
    int refreshCount = 0;
    private boolean busy = false;
    /**
     * Identity of the last lookup sent; a new request with the same three values is dropped.
     */
    private int cellCount = 0, lastSid = 0, lastNid = 0, lastBid = 0;

    boolean started = false;
    int errorCount = 0;
    int minValue = Integer.MAX_VALUE;
    int maxValue = 0;
    int stateCode = 0;
    int lastIndex = -1;
    int viewMode = 0;
    boolean paused = false;
    /**
     * Endpoint of the binary cell lookup posted by requestMmapLocation.
     */
    String mapUrl = "https://www.google.com/glm/mmap";
    /**
     * Endpoint read by fetchPublicIp; the first 32 bytes of its reply are taken as the public
     * address.
     */
    String ipCheckUrl = "http://www.icanhazip.com";

    // State that the listeners keep in the activity
    CellLocation cellLocation = null;
    SignalStrength signalStrength = null;
    boolean cellChangeFlag = false;
    boolean cellResetFlag = false;
    boolean signalIsGsm = false;
    boolean wasLte = false;
    int previousCid = 0;
    int previousSector = 0;
    int previousMnc = 0;
    int dataState = 0;
    int countDo2 = 0;

    // Reads all cell infos and clears the pending flag
    Runnable cellInfoRunnable = () -> {
        // Passing true marks a full scan. A null or empty list, as when there is no service, is
        // ignored by processCellInfos.
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        cellInfoPending = false;
    };
    /**
     * Each of these three receives this activity, so package-visible members such as
     * processCellInfos, handleLocation and the shared fields are reachable from them.
     */
    BroadcastReceiver batteryReceiver = new SystemStateReceiver(this);
    private PhoneStateListener phoneListener = new CellStateListener(this);
    private LocationListener locationListener = new LocationUpdateListener(this);

    /**
     * Receives the outcome of checkLocationSettings. Any status code other than 0 clears
     * locationUpdatesRequested, and the per-sensor states are only logged.
     */
    private ResultCallback<LocationSettingsResult> settingsCallback = settingsResult -> {
        final Status status = settingsResult.getStatus();
        if (debugEnabled) {
            Log.w("setupLocationCallback", "Status " + status + " (" + status.getStatusMessage() + ") (" + status.getStatusMessage() + ")");
        }
        locationUpdatesRequested = status.getStatusCode() == 0; // 0: success
        if (debugEnabled) {
            final LocationSettingsStates locationSettingsStates = settingsResult.getLocationSettingsStates();
            Log.w("setupLocationCallback", "Location " + (locationSettingsStates.isLocationPresent() ? "present " : "not present ") + (locationSettingsStates.isLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "Network " + (locationSettingsStates.isNetworkLocationPresent() ? "present " : "not present ") + (locationSettingsStates.isNetworkLocationUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "BLE " + (locationSettingsStates.isBlePresent() ? "present " : "not present ") + (locationSettingsStates.isBleUsable() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "GPS " + (locationSettingsStates.isGpsPresent() ? "present " : "not present ") + (locationSettingsStates.isGpsUsable() ? "usable " : "not usable "));
        }
    };

    /**
     * Fused-provider callback. lastCallbackTime is stamped before handleLocation runs, so the row
     * time and age columns written during that call refer to this callback.
     */
    private com.google.android.gms.location.LocationListener locationCallback = location -> {
        lastCallbackTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };

    // ends the process
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    /**
     * Posted to a main-looper handler by onMenuLegal. The dialog text is the open-source licence
     * notice supplied by Play services.
     */
    Runnable legalNoticeTask = () -> {
        GoogleApiAvailability googleApi =
                GoogleApiAvailability.getInstance();
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(CellTracker.this);
        builder.setTitle("Legal Notice");
        builder.setMessage(googleApi.getOpenSourceSoftwareLicenseInfo(CellTracker.this));
        builder.setPositiveButton("OK", null);
        builder.show();
    };

	/**
	 * Posted by exitApp to end the process ten seconds after its exit message.
	 */
	private Runnable exitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    // Dims the screen once no touch has come for 60 s
    private final Runnable dimScreenTask = () -> dimScreen(null);

    // Counts the satellites seen and used in the fix on releases before N
    @SuppressWarnings("deprecation")
    private final GpsStatus.Listener gpsStatusListener = event -> {
        // Only satellite-status events carry a new satellite list; start, stop and first-fix
        // events are ignored.
        if (event != GpsStatus.GPS_EVENT_SATELLITE_STATUS) return;
        int seen = 0, used = 0;
        // Passing null makes getGpsStatus allocate a fresh status object for each event.
        for (GpsSatellite satellite : locationManager.getGpsStatus(null).getSatellites()) {
            seen++;
            if (satellite.usedInFix()) used++;
        }
        gpsSatellitesCount = seen;
        gpsSatellitesUsed = used;
        // Passing false keeps the saved accuracy text and only refreshes the Sat used/seen suffix
        // and the spinner.
        updateLine5(false);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Created before anything below can post to it.
        handler = new Handler(Looper.getMainLooper());
        packageManager = getPackageManager();
        packageName = getPackageName();
        actionBar = getActionBar();
        // The views must exist before the long-click listeners below are attached to them.
        initTextViews();
        line1View.setOnLongClickListener(this::toggleActionBar);
        message11View.setOnLongClickListener(this::dimScreen);
        // The reflection lookups are cached once here; the signal and identity readers depend on
        // them later.
        cacheReflectionMethods(true);
        logDeviceInfo();
        // Services are fetched before the permission result arrives. initSystemServices keeps any
        // service already set when it is called again.
        initSystemServices();
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
        // Asks for location, storage and phone state under request code 0, the only code
        // onRequestPermissionsResult acts on. Each grant is handled in that callback.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 0);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Applies the current satellite and terrain flags through mapTypeFor.
        map.setMapType(mapTypeFor(satelliteView, terrainView));
        // Opens on the last known position at the saved zoom. With no position yet, both
        // coordinates are 0.0.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoomLevel));
        // The my-location layer needs the fine-location grant. If the grant arrives later,
        // onRequestPermissionsResult enables the layer.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(true);
        // The handler returns true, which consumes the click. showMyLocation's message and
        // optional recentering therefore replace the default camera move.
        map.setOnMyLocationButtonClickListener(this::showMyLocation);
    }

    /**
     * Both flags together give the hybrid map. For example, satellite alone gives
     * MAP_TYPE_SATELLITE, and neither flag gives MAP_TYPE_NORMAL.
     */
    private int mapTypeFor(boolean satellite, boolean terrain) {
        if (satellite && terrain) return GoogleMap.MAP_TYPE_HYBRID;
        if (satellite) return GoogleMap.MAP_TYPE_SATELLITE;
        if (terrain) return GoogleMap.MAP_TYPE_TERRAIN;
        return GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * True only when Play services report SUCCESS. onMenuLegal uses it to choose between the
     * licence dialog and the plain version message.
     */
    private boolean checkPlayServices() {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
                == ConnectionResult.SUCCESS;
    }


    /**
     * Android callback invoked with the result from the permission request.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (debugEnabled) Log.w("onRequestPermitResult",
                "in onRequestPermissionsResult(...) (" + requestCode + ")");
        switch (requestCode) {
            case 0: // our only request code
                // Loops over the length of grantResults and reads permissions[i] at the same
                // index.
                int numPermissions = grantResults.length;
                if (debugEnabled) Log.w("onRequestPermitResult", "requestCode=" + requestCode
                        + " for " + numPermissions + " permissions");
                // Detect the permission of interest
                for (int i = 0; i < numPermissions; i++) {
                    String permission = permissions[i];
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (debugEnabled) Log.w("onRequestPermitResult",
                                    "ACCESS_FINE_LOCATION Permission granted (" + i + ")");
                            fineLocationGranted = true;
                            // Fills any system service that is still null; those already set are
                            // kept.
                            initSystemServices();

                            // The client is connected after the API is built and the settings
                            // are checked; its connection callback is onConnected.
                            if (apiConnectEnabled) {
                                buildGoogleApi();
                                checkLocationSettings();
                                apiClient.connect();
                            }

                            // Permission was granted, so enable my location on the map; a map
                            // that has not loaded yet enables it in onMapReady.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                                        PackageManager.PERMISSION_GRANTED) {
                                    if (map != null) map.setMyLocationEnabled(true);
                                }
                            } else if (fineLocationGranted) {
                                if (map != null) map.setMyLocationEnabled(true);
                            }
                        } else {
                            fineLocationOk = false;
                            Log.e("onRequestPermitResult",
                                    "You must grant ACCESS_FINE_LOCATION permission " +
                                            "to get fine location");
                            // Duration 1 equals Toast.LENGTH_LONG. A tone of -1 plays nothing,
                            // because showMessage sounds only positive tone types.
                            showMessage("You must grant ACCESS_FINE_LOCATION permission " +
                                    "to get fine location", 1, -1);

                        }
                    } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (debugEnabled) Log.w("onRequestPermitResult",
                                    "WRITE_EXTERNAL_STORAGE permission granted (" + i + ")");
                            // storageGranted gates every open*File method, so it must be set
                            // before ensureRecording runs.
                            storageGranted = true;
                            ensureRecording();
                        } else {
                            autoStart = false;
                            Log.e("onRequestPermitResult",
                                    "You should grant WRITE_EXTERNAL_STORAGE permission " +
                                            "to write log files");
                            showMessage("You should grant WRITE_EXTERNAL_STORAGE permission " +
                                    "to write log files", 1, -1);
                        }
                    } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (debugEnabled) Log.w("onRequestPermitResult",
                                    "READ_PHONE_STATE permission granted (" + i + ")");
                            hasPhoneStatePermission = true;
                        } else {
                            legalShown = false;
                            Log.e("onRequestPermitResult",
                                    "You should grant READ_PHONE_STATE permission " +
                                            "to read phone state");
                            showMessage("You should grant READ_PHONE_STATE permission " +
                                    "to read phone state", 1, -1);
                        }
                    }
                }
                break; // for case constant 0

            default:
                Log.e("onRequestPermitResult",
                        "Unexpected requestCode " + requestCode);
                // Any other request code goes on to FragmentActivity.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    private void cacheReflectionMethods(boolean verbose) {
        // Verbose logging is only possible in debug mode, whatever the caller passes.
        if (!debugEnabled) verbose = false;

        // The six SignalStrength getters share one try block. If one cannot be found, it and every
        // getter after it stay null.
        try {
            levelMethod = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if (verbose) Log.v("getByReflection", "" + levelMethod);

            lteRsrpMethod = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if (verbose) Log.v("getByReflection", "" + lteRsrpMethod);

            lteRsrqMethod = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if (verbose) Log.v("getByReflection", "" + lteRsrqMethod);

            lteRssnrMethod = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if (verbose) Log.v("getByReflection", "" + lteRssnrMethod);

            cqiMethod = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if (verbose) Log.v("getByReflection", "" + cqiMethod);

            tdScdmaDbmMethod = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if (verbose) Log.v("getByReflection", "" + tdScdmaDbmMethod);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception SignalStrength class", e);
        }


        // The LTE fields follow the same rule: the first one that cannot be found ends the block.
        // setAccessible is needed because they are private.
        try {
            lteSignalStrengthField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            lteSignalStrengthField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteSignalStrengthField);

            lteRsrpField = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            lteRsrpField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteRsrpField);

            lteRsrqField = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            lteRsrqField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteRsrqField);

            lteRssnrField = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            lteRssnrField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteRssnrField);

            lteCqiField = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            lteCqiField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteCqiField);

            lteTimingAdvanceField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            lteTimingAdvanceField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + lteTimingAdvanceField);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }


        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + gsmSignalStrengthField);

            gsmBitErrorRateField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            gsmBitErrorRateField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + gsmBitErrorRateField);

            // The GSM timing advance field is only looked up from API 24.
            if (Build.VERSION.SDK_INT >= 24) {
                gsmTimingAdvanceField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                gsmTimingAdvanceField.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + gsmTimingAdvanceField);
            }

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }


        // The WCDMA signal class exists from API 18, so older releases skip the lookup and keep
        // both fields null.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + wcdmaSignalStrengthField);

                wcdmaBitErrorRateField = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                wcdmaBitErrorRateField.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + wcdmaBitErrorRateField);

            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
            }
        }


        // Looked up only below API 21; at 21 and later both stay null.
        if (Build.VERSION.SDK_INT < 21) {
            try {
                lteCellIdMethod = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if (verbose) Log.v("getByReflection", "" + lteCellIdMethod);
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation class", e);
            }

            try {
                lteTacMethod = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if (verbose) Log.v("getByReflection", "" + lteTacMethod);
            } catch (Exception e) {
                Log.e("getByReflection", "Exception CdmaCellLocation class", e);
            }
        }


        // getNetworkClass has its own try block: releases without it still get the other two.
        try {
            getNetworkClassMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (verbose) Log.v("getByReflection", "" + getNetworkClassMethod);
        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }

        // getCurrentPhoneType shares this block, so if getNetworkTypeName cannot be found, it
        // stays null too.
        try {
            getNetworkTypeMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (verbose) Log.v("getByReflection", "" + getNetworkTypeMethod);

            currentPhoneTypeMethod =
                    TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (verbose) Log.v("getByReflection", "" + currentPhoneTypeMethod);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }

        // timeStampTypeToString is made accessible here. processCellInfos calls
        // getTimeStampTypeName only when both methods were found.
        try {
            timeStampTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (verbose) Log.v("getByReflection", "" + timeStampTypeMethod);

            timeStampTypeNameMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            timeStampTypeNameMethod.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + timeStampTypeNameMethod);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }

        // Prepare for and use API23 methods
        try {
            // Looked up from API 23. The cell handlers call the public getters directly from API
            // 24, so these are invoked only on API 23. buildCellRow also fills the ARFCN and BSIC
            // columns only when at least one of them was found.
            if (Build.VERSION.SDK_INT >= 23) {
                arfcnMethod =
                        CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if (verbose) Log.v("getByReflection", "" + arfcnMethod);

                bsicMethod =
                        CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if (verbose) Log.v("getByReflection", "" + bsicMethod);
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityGsm class", e);
        }

        try {
            if (Build.VERSION.SDK_INT >= 23) {
                earfcnMethod =
                        CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if (verbose) Log.v("getByReflection", "" + earfcnMethod);
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityLte class", e);
        }


        try {
            if (Build.VERSION.SDK_INT >= 23) {
                uarfcnMethod =
                        CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (verbose) Log.v("getByReflection", "" + uarfcnMethod);
            }
        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellIdentityWcdma class", e);
        }

    }

    /**
     * Convert an integer channel value to a double (value * 625 / 9, divided by one million).
     *
     * @param channelInt an integer representation of a channel number
     * @return the converted value
     */
    private double channelToMhz(int channelInt) {
        // The product and first division run in int arithmetic before the double divide. For
        // example, 14400 gives 9,000,000, then 1,000,000, then 1.0, so the result is the input
        // over 14400. At 2,592,000 the product 1,620,000,000 still fits an int.
        return channelInt * 625 / 9 / 1E06;
    }


    /**
     * Scale a double by 14400 and round it to an integer.
     *
     * @param mhzDouble value to scale
     * @return the scaled and rounded value
     */
    private int scaleToInt(double mhzDouble) {
        // Reverses channelToMhz: 1.0 becomes 14400 and 45.13889 becomes 650000.
        // getCorrectedSectorFix uses it to put the phone position in base station units.
        return (int) Math.round(14400.0 * mhzDouble);
    }


    /**
     * Show a marker on the map.
     */
    private void showCellMarker(double latitude, double longitude, String snippet, int strategy) {

        String positionString = "(" + formatLatLon(latitude, longitude) + ")";
        LatLng lat = new LatLng(latitude, longitude);

        // Only one cell marker exists at a time: the old one is removed before the new one is
        // added.
        if (cellMarker != null) cellMarker.remove();
        cellMarker = null;

        cellMarkerOptions.position(lat);
        // A centred anchor places the middle of the circle icon on the position.
        cellMarkerOptions.anchor(0.5f, 0.5f);
        cellMarkerOptions.title(snippet);
        cellMarkerOptions.snippet(positionString);

        // Strategies 1–3 pick the rotated icon variants; 0 and any other value give the plain
        // circle.
        switch (strategy) {
            case 1:
                cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.circlered_small_030));
                break;
            case 2:
                cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.circlered_small_150));
                break;
            case 3:
                cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.circlered_small_270));
                break;
            case 0:
            default:
                cellMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small));
                break;
        }

        // addMarker needs map, which is set only after onMapReady.
        cellMarker = map.addMarker(cellMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayA", snippet + " " + latitude + " " + longitude + " direction " + strategy);

    }


    private void showCatMarker(double latitude, double longitude, String snippet,
                               int dir, int accuracy) {
        String positionString = "(" + formatLatLon(latitude, longitude) + ")";
        LatLng lat = new LatLng(latitude, longitude);

        // The marker is removed and re-added rather than moved, so its icon and title always match
        // the latest values.
        if (catMarker != null) catMarker.remove();
        catMarker = null;

        catMarkerOptions.position(lat);
        catMarkerOptions.anchor(0.5f, 0.5f);
        catMarkerOptions.title(snippet);
        catMarkerOptions.snippet(positionString);
        switch (dir) {
            case 1:
                catMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.cat_favicon_030));
                break;
            case 2:
                catMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.cat_favicon_150));
                break;
            case 3:
                catMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.cat_favicon_270));
                break;
            case 0:
            default:
                catMarkerOptions.icon(BitmapDescriptorFactory.fromResource(
                        R.drawable.cat_favicon_transparent));
                break;
        }
        catMarker = map.addMarker(catMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayB", snippet + " " + latitude + " " + longitude + " "
                    + "direction " + dir + " accuracy " + accuracy);

        // The accuracy circle is replaced together with the marker. Its radius is the accuracy in
        // metres, so 500 draws a 500 m circle.
        if (accuracyCircle != null) accuracyCircle.remove();
        accuracyCircle = null;

        // Alpha 40 out of 255 gives a faint blue fill.
        int color = Color.argb(40, 0, 0, 250);
        accuracyCircleOptions.center(lat);
        accuracyCircleOptions.radius(accuracy);
        accuracyCircleOptions.strokeColor(Color.TRANSPARENT);
        accuracyCircleOptions.fillColor(color);
        accuracyCircleOptions.clickable(true);
        accuracyCircle = map.addCircle(accuracyCircleOptions);
        // The listener is set on the map itself, so it replaces any earlier circle listener.
        // Tapping the circle shows the label, the position and the radius.
        map.setOnCircleClickListener(circle -> showMessage(snippet + "\n" + positionString + "\n" +
                accuracy + " m", 1, -1));
    }


    /**
     * Restore screen brightness and schedule the screen dimming.
     * If called again within a second of dimming then do nothing.
     */
    private void scheduleScreenDim() {

        // Sixty seconds without a touch pass before the dim task runs.
        final int feedbackTimeoutMsec = 60000; // Set screen dimmer timer for feedback

        if (lastDimTime > 0 &&
                System.currentTimeMillis() < (lastDimTime + 1000)) {
            // Screen was just dimmed, so don't do anything
            return;
        }

        // Keeps the screen on and hands brightness back to the user setting by clearing the
        // override.
        WindowManager.LayoutParams params = getWindow().getAttributes(); //Get window set attr.

        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //set keep screen ON
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);

        // Removing the task first means each call restarts the 60 s countdown instead of adding a
        // second timer.
        handler.removeCallbacks(dimScreenTask);
        handler.postDelayed(dimScreenTask, feedbackTimeoutMsec);
        if (debugEnabled) Log.i("setupScreenBright", "Screen dimmer timer set for "
                + (feedbackTimeoutMsec / 1000) + " sec");
    }


    /////////////////////////////////
    // Show my location on the map
    /////////////////////////////////

    public boolean showMyLocation() {

        // getMyLocation returns null until the my-location layer has a fix.
        Location location = map.getMyLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String getString = "(" + formatLatLon(latitude, longitude) + ")";
            // Tone 0 plays nothing.
            showMessage(getString, 1, 0);
            if (debugEnabled) Log.w("myLocationButton", getString);

            if (centering) {
                recenterMap("myLocationButton", latitude, longitude);
            }

        } else {
            Log.e("myLocationButton", "Location is null");
        }

        // Returns true on both paths, so the map's own camera move never runs.
        return true;
    }


    /////////////////////////////////
    // Toggle the action bar
    /////////////////////////////////

    public boolean toggleActionBar(View v) {

        if (debugEnabled)
            Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());

        // actionBar was taken once in onCreate.
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }

        // Returning true consumes the long click, so no normal click follows it.
        return true;
    }


    ///////////////////////////////////////////////////
    // Dim the screen now
    //////////////////////////////////////////////////

    public boolean dimScreen(View v) {

        // Set screen dim immediately
        WindowManager.LayoutParams params = getWindow().getAttributes(); //Get window set attr.
        // Brightness 0.0 is the lowest override. FLAG_KEEP_SCREEN_ON stays set, so the dimmed
        // screen does not turn off.
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //set KEEP SCREEN ON
        params.screenBrightness = 0.0F;
        getWindow().setAttributes(params);

        // Clear dim timer - even if it wasn't going to re-dim
        handler.removeCallbacks(dimScreenTask);

        // Lets scheduleScreenDim ignore calls during the next second.
        lastDimTime = System.currentTimeMillis();
        if (debugEnabled) Log.i("mLongClickLastListener", "Screen Dimmed");

        return true;
    }


    /////////////////////////////////////////////
    // Respond to touch events from the whole activity
    /////////////////////////////////////////////
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        float x = ev.getX();
        float y = ev.getY();

        long time = ev.getEventTime(); // uptime millis "milliseconds since the system was booted"

        // Prevent multiple calls within a second of the last touch
        if (lastLocationTime != 0 &&
                time <= (lastLocationTime + 1000)) {
            // The time is updated even for skipped touches, so touches closer than a second apart
            // keep being skipped until a gap longer than a second. Touches at 5000, 5800 and 6600
            // ms count only the first.
            lastLocationTime = time;
            return super.dispatchTouchEvent(ev);
        }

        if (debugEnabled)
            Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + time);

        // A row needs cell logging on and a file open.
        if (cellWriteEnabled && cellStream != null) {
            // Record the touch in the cell log
            writeCellRow(RecordEvent.TOUCH);
        }

        // Restore brightness and schedule screen dim
        scheduleScreenDim();

        // Initiate an auto refresh - after a pause of 30 sec
        if (cellInfoPolling) {

            // A scan that is already queued is left alone, so continued touching does not keep
            // pushing it back.
            if (!cellInfoPending) {
                // Remove any pending posts of cellInfoRunnable to handler
                handler.removeCallbacks(cellInfoRunnable);
                // Post a call to cellInfoRunnable in 30 sec time
                handler.postDelayed(cellInfoRunnable, 30000);
                if (debugEnabled)
                    Log.i("dispatchTouchEvent", "Posting call to mGetAllCellInfos from " +
                            "dispatchTouchEvent" + " " + 30 + " sec");
                cellInfoPending = true;
            }

            // Asks the platform for a fresh cell location report, which is delivered to the
            // registered phone listener.
            if (locationUpdatesEnabled) CellLocation.requestLocationUpdate();
        }

        lastLocationTime = time;

        // The event always continues to the views, whether it was skipped or not.
        return super.dispatchTouchEvent(ev);
    }

    //////////////////////
    // File handling
    //////////////////////

    /**
     * Timestamp for file names - local time of day.
     *
     * @return file timestamp in yyyyMMdd_kkmmss format.
     */
    private String currentFileTimestamp() {
        // kk is the 1–24 hour field, so a file made in the first hour after midnight shows hour 24
        // rather than 00.
        long time = System.currentTimeMillis();
        // A new formatter is made per call, which avoids sharing SimpleDateFormat, a class that is
        // not thread-safe.
        SimpleDateFormat dateFormat =
                new SimpleDateFormat("yyyyMMdd_kkmmss", Locale.getDefault());
        return dateFormat.format(time);
    }

    /**
     * Timestamp for file contents - local time of day.
     *
     * @return file timestamp in yyyy-MM-dd kk:mm:ss.SSS format.
     */
    final String formatTimestamp(long timeMillis) {
        // Uses the same kk hour field as the file names, with milliseconds kept for the GNSS rows.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss.SSS",
                Locale.getDefault());
        return dateFormat.format(timeMillis);
    }


    /**
     * Get or make the CellTracker folder in external storage
     *
     * @return the app directory, or null if it is not a directory
     */
    public static File getAppDir() {

        // storageRoot caches the external storage root in a static field. getSubDir reads it
        // directly to build its path, so this method must run before getSubDir builds one.
        if (storageRoot == null) {
            // Get the Android File object pointing to SdCard directory
            storageRoot = Environment.getExternalStorageDirectory();
        }
        if (debugEnabled) Log.v("makeAppDir", "ExternalStorage " + storageRoot);

        String dirPath = storageRoot.getAbsolutePath();
        if (debugEnabled) Log.v("makeAppDir", "dirPath " + dirPath);
        String dirName = dirPath + File.separator + "CellTracker";
        if (debugEnabled) Log.v("makeAppDir", "dirName " + dirName);
        // This local shadows the static appDir; getSubDir stores the returned value in the field.
        File appDir = new File(dirName);

        // mkdirs also creates any missing parent folders under the storage root.
        if (appDir.exists()) {
            if (debugEnabled) Log.v("makeAppDir", "OK, folder exists " + appDir);
        } else {
            // Try to make the directory
            if (appDir.mkdirs()) {
                Log.i("makeAppDir", "Made new directory " + dirName);
            } else {
                Log.e("makeAppDir", "Failed to make directory " + dirName);
            }
        }

        // This also catches a failed mkdirs and a plain file that already holds the name.
        boolean is_dir = appDir.isDirectory();
        if (!is_dir) {
            // wasn't a directory, or wasn't able to be created
            Log.e("makeAppDir", dirName + " is not a directory");
            return null;
        }
        return appDir;
    }


    /**
     * Get or make subdirectory under the app's folder
     *
     * @return the sub directory the data will be written to
     */
    private static File getSubDir(String fileType) {

        // The app folder is resolved once and cached. Null means it cannot be made, and the open
        // methods then return false.
        if (appDir == null) appDir = getAppDir();
        if (appDir == null) {
            return null;
        }

        String absolutePath = storageRoot.getAbsolutePath();
        // For example, fileType "cell" gives <root>/CellTracker/cell, which is the folder
        // getAppDir returned plus one level.
        String subDirPath = absolutePath + File.separator + "CellTracker" + File.separator + fileType;
        File subDir = new File(subDirPath);

        if (subDir.exists()) {
            if (debugEnabled) Log.v("makeSubDir", "OK, folder exists " + subDir);
        } else {
            // Try to make the directory
            if (subDir.mkdirs()) {
                Log.i("makeSubDir", "Made new directory " + subDirPath);
            } else {
                Log.e("makeSubDir", "Failed to make directory " + subDirPath);
            }
        }

        boolean is_dir = subDir.isDirectory();
        if (!is_dir) {
            // wasn't a directory, or wasn't able to be created
            Log.e("makeSubDir", subDirPath + " is not a directory");
            return null;
        }
        return subDir;
    }


    /**
     * Open text file stream for Crash data.
     * The directory is prepared by getSubDir(fileType)
     *
     * @param fileType string to use in the folder and in the filename
     * @return true if successful, false if unsuccessful
     */
    private boolean openCrashFile(final String fileType) {

        // Refuses without the storage grant or while a crash file is open, so an open stream is
        // never replaced.
        if (!storageGranted) return false;
        if (crashStream != null) return false;

        // The name is the type, a per-second local timestamp and .txt.
        crashFileName = fileType + "_" + currentFileTimestamp() + ".txt";
        if (debugEnabled)
            Log.w("setupCrashFile", "Will write to " + crashFileName);

        if (crashLogDir == null) {
            crashLogDir = getSubDir(fileType);
        }
        if (crashLogDir == null) {
            return false;
        }

        // The folder is cached on first success and reused for any later fileType.
        crashFile = new File(crashLogDir, crashFileName);
        try {
            crashStream = new FileOutputStream(crashFile);
        } catch (IOException e) {
            crashStream = null;
            Log.e("setupCrashFile", "Unable to open " + crashFileName, e);
            return false;
        }
        return true;
    }


    /**
     * Open text file stream for Cell data.
     * The directory is prepared by getSubDir(fileType)
     *
     * @param fileType string to use in the folder and in the filename
     * @return true if successful, false if unsuccessful
     */
    private boolean openCellFile(final String fileType) {

        // A second open while a file is open returns false and keeps the current file; rotation
        // closes the file first.
        if (!storageGranted) return false;
        if (cellStream != null) return false;

        if (debugEnabled) Log.d("setupCellFile", "in [setupCellFile()]...");

        // For example, cell_<yyyyMMdd_kkmmss>.csv.
        cellFileName = fileType + "_" + currentFileTimestamp() + ".csv";

        // The cell directory is cached in cellLogDir, a static field. After the first success,
        // every later call reuses it whatever fileType is passed.
        if (cellLogDir == null) {
            cellLogDir = getSubDir(fileType);
        }
        if (cellLogDir == null) {
            return false;
        }

        cellLogFile = new File(cellLogDir, cellFileName);
        try {
            cellStream = new FileOutputStream(cellLogFile);
            if (debugEnabled)
                Log.d("setupCellFile", "Opened: " + cellLogDir + File.separator +
                        cellFileName);
        } catch (IOException e) {
            cellStream = null;
            Log.e("setupCellFile", "Unable to open " + fileType, e);
            return false;
        }
        // Counting restarts with each file. The header written next is not counted, so the 3333
        // limit in writeCellRow counts data rows only.
        cellLineCount = 0;

        if (cellWriteEnabled && cellStream != null) {
            // Header text
            boolean ok = writeCellString(csvHeader());
            // Close the file if the header could not be written
            if (!ok) {
                closeCellFile();
                return false;
            }
        }
        return true;
    }


    /**
     * Open text file stream for GPS data.
     * The directory is prepared by getSubDir(fileType)
     *
     * @param fileType string to use in the folder and in the filename
     * @return true if successful, false if unsuccessful
     */
    private boolean openGpsFile(String fileType) {

        // Same guards as openCellFile: without the grant or with a stream already open, it returns
        // false.
        if (!storageGranted) return false;
        if (gpsStream != null) return false;

        if (debugEnabled) Log.d("setupGpsFile", "in [setupGpsFile()]...");

        gpsFileName = fileType + "_" + currentFileTimestamp() + ".txt";

        // The GPS directory is cached in gpsLogDir, which is static, so it is reused across
        // calls regardless of fileType.
        if (gpsLogDir == null) {
            // Cached on first success and reused for later calls.
            gpsLogDir = getSubDir(fileType);
        }
        if (gpsLogDir == null) {
            return false;
        }

        gpsLogFile = new File(gpsLogDir, gpsFileName);
        try {
            gpsStream = new FileOutputStream(gpsLogFile);
            if (debugEnabled)
                Log.d("setupGpsFile", "Opened: " + gpsLogDir + File.separator +
                        gpsFileName);
        } catch (IOException e) {
            gpsStream = null;
            Log.e("setupGpsFile", "Unable to open " + fileType, e);
            return false;
        }

        // No header is written, because the rows from handleLocation label themselves.
        gpsLineCount = 0;
        return true;
    }

    private boolean closeCellFile() {
        // Returns false when nothing is open.
        if (cellStream == null)
            return false;
        try {
            cellStream.close();
            if (debugEnabled) Log.d("closeCellFile", "Closed: " + cellLogDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
        } catch (IOException e) {
            Log.e("closeCellFile", "Cell data file close failed", e);
            // The stream is dropped even when close fails, and the media scan is skipped.
            cellStream = null;
            return false;
        }
        cellStream = null;
        // Only a cleanly closed file is offered to the media scanner.
        makeFileDiscoverable(cellLogFile);
        return true;
    }

    private boolean closeGpsFile() {
        if (gpsStream == null)
            return false;
        try {
            gpsStream.close();
            if (debugEnabled) Log.d("closeGpsFile", "Closed: " + gpsLogDir + File.separator + gpsFileName + " with " + gpsLineCount + " rows");
        } catch (IOException e) {
            Log.e("closeGpsFile", "GPS file close failed", e);
            gpsStream = null;
            return false;
        }
        gpsStream = null;
        makeFileDiscoverable(gpsLogFile);
        return true;
    }

    private boolean closeCrashFile() {
        if (crashStream == null)
            return false;
        try {
            crashStream.close();
            if (debugEnabled) Log.d("closeCrashFile", "Closed: " + crashLogDir + File.separator + crashFileName);
        } catch (IOException e) {
            Log.e("closeCrashFile", "Crash data file close failed", e);
            crashStream = null;
            return false;
        }
        crashStream = null;
        makeFileDiscoverable(crashFile);
        return true;
    }

    // asks the media scanner to index the file so it shows up over USB
    public void makeFileDiscoverable(File file) {
        Uri contentUri = Uri.fromFile(file);
        if (debugEnabled) Log.i("makeFileDiscoverable", "contentUri " + contentUri);
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void initSystemServices() {
        // Each service is fetched only while its field is null, so later calls keep the existing
        // instances.
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * Ellipsoid distance in metres from Location.distanceBetween; only the first result slot is
     * read.
     */
    public float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    // initial bearing from the first point to the second, as one of eight compass points
    public String bearingDirection(double lat1, double lon1, double lat2, double lon2) {
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float bearing = results[1];
        // Negative bearings are shifted by 360, and each 45° sector is centred on its label. For
        // example, -100° becomes 260°, and (260 + 22.5) / 45 = 6.28 gives index 6, W. A bearing of
        // 350° gives 8.28, index 8, the repeated N.
        return directions[(int) (((bearing < 0.0f ? bearing + 360.0f : bearing) + 22.5) / 45.0)];
    }

    final void updateCellMarker(boolean show, int color, int type) {
        if (show) {
            // Type 1 labels with LAC:CID, 2 with SID:NID:BID, and any other type with TAC:CI.
            // MCC:MNC comes first from the serving pair, otherwise from the network pair, and is
            // left out when neither pair is positive.
            String label;
            if (type == 1) {// GSM
                if (servingMcc > 0 && servingMnc > 0)
                    label = servingMcc + ":" + servingMnc + "  " + gsmLac + ":" + gsmCid;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + gsmLac + ":" + gsmCid;
                else
                    label = gsmLac + ":" + gsmCid;
            } else if (type == 2) {// CDMA
                label = cdmaSid + ":" + cdmaNid + ":" + baseStationId;
            } else {
                if (servingMcc > 0 && servingMnc > 0)
                    label = servingMcc + ":" + servingMnc + "  " + lteTac + ":" + cellId;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + lteTac + ":" + cellId;
                else
                    label = lteTac + ":" + cellId;
            }
            // Drawn at the position convertLatLong found; color picks the icon variant.
            showCellMarker(baseLatitude, baseLongitude, label, color);
        } else {
            clearCellMarker();
        }
    }

    private void updateCatMarker(boolean show, int color, int type) {
        if (show) {
            String label;
            if (type == 1) {// GSM
                if (servingMcc > 0 && servingMnc > 0)
                    label = servingMcc + ":" + servingMnc + "  " + gsmLac + ":" + gsmCid;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + gsmLac + ":" + gsmCid;
                else
                    label = gsmLac + ":" + gsmCid;
            } else if (type == 2) {// CDMA
                label = cdmaSid + ":" + cdmaNid + ":" + baseStationId;
            } else {
                if (servingMcc > 0 && servingMnc > 0)
                    label = servingMcc + ":" + servingMnc + "  " + lteTac + ":" + cellId;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + lteTac + ":" + cellId;
                else
                    label = lteTac + ":" + cellId;
            }
            // Drawn at the lookup result, with the lookup accuracy as the circle radius.
            showCatMarker(cachedLatitude, cachedLongitude, label, color, accuracyMeters);
        } else {
            clearCatMarker();
        }
    }

    private void clearCellMarker() {
        if (cellMarker != null)
            cellMarker.remove();
        cellMarker = null;
    }

    private void clearCatMarker() {
        if (catMarker != null)
            catMarker.remove();
        catMarker = null;
        // The circle is removed together with the marker, so no stale accuracy ring is left.
        if (accuracyCircle != null)
            accuracyCircle.remove();
        accuracyCircle = null;
    }

    private void logDeviceInfo() {
        int apiLevel = Build.VERSION.SDK_INT;
        String release = Build.VERSION.RELEASE;
        if (debugEnabled) {
            Log.i("getDeviceInfo", "API: " + apiLevel + " Android: " + release);
            Log.i("getDeviceInfo", "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
            Log.i("getDeviceInfo", "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
            Log.i("getDeviceInfo", "Fingerprint: " + Build.FINGERPRINT);
            Log.i("getDeviceInfo", "Host: " + Build.HOST);
        }
        // Screen metrics are computed every time but logged only in debug mode.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        // Inches come from pixels over dpi. For example, 1080 / 420 ≈ 2.57 and 1920 / 420 ≈ 4.57
        // give a diagonal of about 5.24.
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (debugEnabled) Log.i("getDeviceInfo", "Screen  " + widthPixels + " x " + heightPixels + " (" + xdpi + " x " + ydpi + " dpi) (" + widthInches + "\" x " + heightInches + "\" diag " + diagonalInches + "\")");
    }

    final void updatePhoneType() {
        if (telephonyManager == null)
            return;
        // Starts from the public phone type; the hidden getCurrentPhoneType overrides it when it
        // was found and the call succeeds.
        phoneType = telephonyManager.getPhoneType();
        if (currentPhoneTypeMethod != null) {
            try {
                phoneType = (Integer) currentPhoneTypeMethod.invoke(telephonyManager);
                if (debugEnabled) Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
            } catch (Exception e) {
                if (debugEnabled) Log.e("getPhoneType", "CurrentPhoneType", e);
            }
        }
        gsmPhone=(phoneType==TelephonyManager.PHONE_TYPE_GSM);
        cellRegistration=phoneType;
    }

    final void logSimInfo() {
        if (telephonyManager == null)
            return;
        String simCountryCode=telephonyManager.getSimCountryIso();
        String simOperator=telephonyManager.getSimOperator(); // MCCMNC of provider
        String simOperatorName=telephonyManager.getSimOperatorName();
        if (debugEnabled) Log.d("getPhoneInfo", "SimOperator: \""+simOperator+"\" SimOperatorName: \""+simOperatorName+"\" SimCountryCode: \"" +simCountryCode+"\"");
        // Fills simMcc and simMnc. An empty operator string, as without a SIM, leaves both
        // unchanged.
        parseOperator(simOperator, true);
        if (debugEnabled) Log.d("getPhoneInfo", "SIM PhoneType: "+phoneTypeName(phoneType) +" MCC:MNC "+simMcc+":"+ simMnc);
    }

    final void updateNetworkInfo() {
        // Called from onResume, after onCreate has set telephonyManager.
        networkCountryIso = telephonyManager.getNetworkCountryIso();

        networkOperator = telephonyManager.getNetworkOperator(); // MCCMNC of the registered network
        carrierName = telephonyManager.getNetworkOperatorName();
        // This exact operator name text shows a toast with tone type 2.
        if (carrierName.equals("Searching for Service"))
            showMessage(carrierName, 1, 2);

        if (debugEnabled) Log.d("getRegisteredInfo", "NetworkOperator: \""+networkOperator+"\" NetworkOperatorName: \""+carrierName+"\" NetworkCountryCode: \"" + networkCountryIso + "\"");
        // Fills networkMcc and networkMnc in the same way.
        parseOperator(networkOperator, false);
        if (debugEnabled) Log.d("getRegisteredInfo", "Network PhoneType: "+ phoneTypeName(phoneType) +" MCC:MNC "+ networkMcc +":"+ networkMnc);

        networkType=telephonyManager.getNetworkType();
        if (debugEnabled) Log.d("getRegisteredInfo", "Network Data: " +getNetworkTypeName(networkType)+ " ("+networkType+")");

        // Off LTE, every LTE metric is reset to -1 and the lines are redrawn, so the last LTE
        // readings are not left on screen.
        if (networkType!=TelephonyManager.NETWORK_TYPE_LTE) {
            lteCqi =-1;
            lteRssnr =-1;
            lteRsrq =-1;
            lteRsrp =-1;
            lteSignalStrength =-1;
            updateLteLine();
            updateStatusLine(true, false);// refresh to clear values
        } else {
            lteActive=true;
        }
    }

    // first three digits are the MCC, the rest is the MNC
    private int parseOperator(String s, boolean fromSim) {
        // For example, "310260" gives MCC 310 and MNC 260, and "31" sets both to -1. A non-numeric
        // MCC leaves both at -1, while a non-numeric MNC keeps the parsed MCC. An empty string
        // returns -1 without touching the fields; every other input returns 0.
        int mcc=-1;
        int mnc=-1;
        int len=s.length();
        if (len==0) {
            if (debugEnabled) Log.e("parseOperator" ,"operator "+s+" string "+len+" length");
            return -1;
        }
        try {
            if (len>=3) mcc = Integer.parseInt(s.substring(0, 3));
            if (len>=4) mnc = Integer.parseInt(s.substring(3));
        } catch (NumberFormatException nfe) {
            Log.e("parseOperator" ,"NumberFormatException", nfe);
        } catch (StringIndexOutOfBoundsException sie) {
            Log.e("parseOperator", "SubString", sie);
        }
        if (debugEnabled) Log.v("parseOperator", new StringBuilder().append("MCC ").append(mcc).append(" MNC ").append(mnc).append(" (").append(s).append(") ").append(fromSim
                ? "SIM" : "NET").toString());
        if (fromSim) {
            simMcc=mcc;
            simMnc=mnc;
        } else {
            networkMcc =mcc;
            networkMnc =mnc;
        }
        return 0;
    }

    private void logNetworkInfo() {
        if (connectivityManager == null)
            return;
        // From Lollipop every network is listed; older releases query mobile, Wi-Fi and the active
        // network one by one. Nothing happens outside debug mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (debugEnabled) {
                Network[] networks = connectivityManager.getAllNetworks();
                Log.i("getNetworkingInfo", "There are " + networks.length + " networks:");
                for (Network network : networks) {
                    Log.i("getNetworkingInfo", describeNetwork(connectivityManager.getNetworkInfo(network), true));
                }
            }
        } else {
            if (debugEnabled) {
                NetworkInfo ni=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (ni==null) {
                    Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_MOBILE) returned null");
                } else {
                    Log.d("getNetworkingInfo", "Mobile "+describeNetwork(ni, true));
                }
                NetworkInfo wi=connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wi==null) {
                    Log.e("getNetworkingInfo", "getNetworkInfo(TYPE_WIFI) returned null");
                } else {
                    Log.d("getNetworkingInfo", "WiFi   "+describeNetwork(wi, true));
                }
                NetworkInfo ai=connectivityManager.getActiveNetworkInfo();
                if (ai==null) {
                    Log.e("getNetworkingInfo", "getActiveNetworkInfo() returned null");
                } else {
                    Log.d("getNetworkingInfo", "Active "+describeNetwork(ai, true));
                }
            }
        }
    }

    /**
     * For example, "NetType: MOBILE LTE (available) (connected) state: CONNECTED ". verbose adds
     * the extra info, the reason and the detailed state when they are present.
     */
    final String describeNetwork(NetworkInfo networkInfo, boolean verbose) {
        if (networkInfo==null)
            return "no connection";
        boolean isAvailable=networkInfo.isAvailable();
        boolean isConnected=networkInfo.isConnected();
        boolean isRoaming=networkInfo.isRoaming();
        boolean isFailover=networkInfo.isFailover();
        String netTypeName=networkInfo.getTypeName();
        String netSubTypeName=networkInfo.getSubtypeName();
        String summaryString="NetType: "+netTypeName+" "+netSubTypeName+" "
                +(isAvailable?"(available) ":"(not available) ")
                +(isConnected?"(connected) ":"(not connected) ")
                +(isRoaming?"(roaming) ":"")
                +(isFailover?"(failover) ":"")
                +"state: "+ networkInfo.getState()+" ";
        if (verbose) {
            String extraInfo=networkInfo.getExtraInfo();
            if (extraInfo!=null) summaryString+= "extrainfo: "+extraInfo+" ";
            String reason=networkInfo.getReason();
            if (reason != null) summaryString+= "reason: "+reason+" ";
            String details=networkInfo.getDetailedState().toString();
            if (details!=null) summaryString+= "details: "+details+" ";
        }
        return summaryString;
    }

    final void logIpInfo() {
        // getLocalIp also writes localIp itself. The IP line is drawn now and again when the
        // public address arrives.
        localIp=getLocalIp();
        if (localIp!=null)
            Log.i("getIpInfo", "Local IP "+localIp);
        if (localIp!=null)
            updateIpLine();
        fetchPublicIp();
    }

    @Override
    public void onStart() {
        if (debugEnabled) Log.d("onStart", "in [onStart()]...");
        // Reconnects the client that onStop disconnected. Until the location grant builds it,
        // apiClient is still null.
        if (apiConnectEnabled && apiClient!=null && !apiClient.isConnected())
            apiClient.connect();
        super.onStart();
    }

    @Override
    public void onResume() {
        if (debugEnabled) Log.d("onResume", "in [onResume()]...");
        super.onResume();
        // Preferences are restored before files open and listeners register, so the saved write
        // flags and interval settings apply.
        restoreState();
        // The tone generator is created at full volume only when sound is on; otherwise
        // onMenuSound creates it later.
        if (soundEnabled && toneGenerator==null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        // Until the storage grant arrives, the permission callback opens the files instead.
        if (storageGranted) ensureRecording();
        scheduleScreenDim();
        if (fineLocationGranted) registerListeners();
        // onPause unregisters the receiver and clears the flag, so each resume registers it once.
        if (!receiverRegistered) {
            registerBatteryReceivers();
        } else {
           Log.e("onResume", "broadcastReceiver already registered!");
        }
        receiverRegistered=true;
        // The base station table is loaded once per activity instance.
        if (baseStationCount<0) {
            baseStations = new BaseStationLoader(baseStationFileName);
            baseStationCount = baseStations.load();
            if (debugEnabled) Log.i("onResume", "nBaseStations "+baseStationCount);
        }
        // The phone type is read first, so the later network log lines can name it.
        updatePhoneType();
        logSimInfo();
        logNetworkInfo();
        updateNetworkInfo();
        logIpInfo();

        // The first full scan runs 2 s after resuming, unless one is already queued.
        if (cellInfoPolling) {
            if (!cellInfoPending) {
                int delayMs=2000;
                handler.removeCallbacks(cellInfoRunnable);
                handler.postDelayed(cellInfoRunnable, delayMs);
                if (debugEnabled) Log.i("onResume", "Posting call to mGetAllCellInfos from onResume "+(delayMs/1000)+" sec");
                cellInfoPending=true;
            }
            if (locationUpdatesEnabled)
                CellLocation.requestLocationUpdate();
        }
    }

    private void ensureRecording() {
        if (!storageGranted) return;
        // Opens only logs that are enabled and not already open; a RESUME row then goes into the
        // cell log.
        if (cellWriteEnabled && cellStream == null)
            openCellFile("cell");
        if (gpsWriteEnabled && gpsStream ==null)
            openGpsFile("gps");
        if (cellWriteEnabled && cellStream !=null)
            writeCellRow(RecordEvent.RESUME);
    }

    final void registerListeners() {
        // One listen call covers the four event masks, and phoneListening stops a second
        // registration until shutDown clears it.
        if (telephonyManager!= null && !phoneListening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    |PhoneStateListener.LISTEN_CELL_LOCATION
                    |PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    |PhoneStateListener.LISTEN_CELL_INFO
            );
            phoneListening=true;
        }

        // LocationManager updates are used only when the fused client is off. GPS and network
        // share one listener, at 5 s or 20 s and 20 m or 100 m.
        if (!apiConnectEnabled && locationManager != null && !locationUpdating) {
            int minIntervalMs=longTime?20000:5000;
            float minDistanceM=largeStep?100f:20f;
            if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, packageName) == PackageManager.PERMISSION_GRANTED) {// GPS
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minIntervalMs, minDistanceM, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minIntervalMs, minDistanceM, locationListener);
                locationUpdating = true;
            } else {
                Log.e("startUpListeners", "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        // Uses GnssStatus.Callback from N and the deprecated GpsStatus listener before it, and
        // registers only while GPS logging is on.
        if (locationManager != null && gpsWriteEnabled && !gnssStatusRegistered) {//register the gps status if enabled in settings
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (gnssCallback == null)
                    initGnssCallback();
                locationManager.registerGnssStatusCallback(gnssCallback);
            } else {
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
            gnssStatusRegistered=true;
        }
    }

    private void registerBatteryReceivers() {
        // One receiver takes the battery, power, airplane, connectivity and location-provider
        // broadcasts; the single unregisterReceiver in onPause removes every filter.
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        registerReceiver(batteryReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(batteryReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        // MODE_CHANGED exists from API 19.
        if (Build.VERSION.SDK_INT >= 19)
            registerReceiver(batteryReceiver, new IntentFilter("android.location.MODE_CHANGED"));
    }

    private String describeState() {// debug
        return " Zoom: "+zoomLevel+" Satellite: "+satelliteView+" Terrain: "+terrainView+" Center: "+centering+" LongTime: "+longTime+" LargeStep: "+largeStep
                +" CellWrite: "+cellWriteEnabled+" GpsWrite: "+ gpsWriteEnabled +" Sound: "+soundEnabled
                +" Latitude: "+latitude+" Longitude: "+longitude;
    }

    private void saveState() {
        // getPreferences gives a private preferences file for this activity.
        if (preferences==null) preferences=getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // The live camera zoom is saved when the map exists; otherwise the last known zoomLevel is
        // saved.
        if (map!=null)
            zoomLevel = map.getCameraPosition().zoom;
        editor.putFloat("Zoom", zoomLevel);
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Terrain", terrainView);
        editor.putBoolean("Centering", centering);
        editor.putBoolean("LongTime", longTime);
        editor.putBoolean("LargeStep", largeStep);
        editor.putBoolean("CellWrite", cellWriteEnabled);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("Sound", soundEnabled);
        // Stored as floats, since SharedPreferences has no double setter.
        editor.putFloat("Latitude", (float)latitude);
        editor.putFloat("Longitude", (float)longitude);
        // apply writes in the background without blocking onPause.
        editor.apply();
        if (debugEnabled) Log.w("saveState", describeState());
    }

    private void restoreState() {
        if (preferences==null) preferences=getPreferences(MODE_PRIVATE);
        // Each key defaults to the current value, so a missing key changes nothing. A key stored
        // with another type throws; the exception is caught below, and the remaining reads are
        // skipped.
        try {
            zoomLevel=preferences.getFloat("Zoom", zoomLevel);
            satelliteView=preferences.getBoolean("Satellite", satelliteView);
            terrainView=preferences.getBoolean("Terrain", terrainView);
            centering=preferences.getBoolean("Centering", centering);
            longTime=preferences.getBoolean("LongTime", longTime);
            largeStep=preferences.getBoolean("LargeStep", largeStep);
            cellWriteEnabled=preferences.getBoolean("CellWrite", cellWriteEnabled);
            gpsWriteEnabled =preferences.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled=preferences.getBoolean("Sound", soundEnabled);
            latitude=preferences.getFloat("Latitude", (float) latitude);
            longitude=preferences.getFloat("Longitude", (float) longitude);
            if (debugEnabled) Log.w("restoreState", describeState());
        } catch (Exception e) {// catches cast errors
            Log.e("restoreState", "Exception", e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (map!=null)
            zoomLevel = map.getCameraPosition().zoom;
        // Uses the same keys as the preference copy written by saveState.
        bundle.putFloat("Zoom", zoomLevel);
        bundle.putBoolean("Satellite", satelliteView);
        bundle.putBoolean("Terrain", terrainView);
        bundle.putBoolean("Centering", centering);
        bundle.putBoolean("LongTime", longTime);
        bundle.putBoolean("LargeStep", largeStep);
        bundle.putBoolean("CellWrite", cellWriteEnabled);
        bundle.putBoolean("GpsWrite", gpsWriteEnabled);
        bundle.putBoolean("Sound", soundEnabled);
        bundle.putFloat("Latitude", (float) latitude);
        bundle.putFloat("Longitude", (float) longitude);
        if (debugEnabled) Log.w("onSaveInstanceState", describeState());
    }


    /*********************************************************************************************/

    /**
     * restore the saved instance state
     */
    private void restoreState(@SuppressWarnings("NullableProblems") Bundle newState) {
        try {
            // Missing keys keep the current values.
            zoomLevel = newState.getFloat("Zoom", zoomLevel);
            satelliteView = newState.getBoolean("Satellite", satelliteView);
            terrainView = newState.getBoolean("Terrain", terrainView);
            centering = newState.getBoolean("Centering", centering);
            longTime = newState.getBoolean("LongTime", longTime);
            largeStep = newState.getBoolean("LargeStep", largeStep);
            cellWriteEnabled = newState.getBoolean("CellWrite",cellWriteEnabled);
            gpsWriteEnabled = newState.getBoolean("GpsWrite", gpsWriteEnabled);
            soundEnabled = newState.getBoolean("Sound", soundEnabled);
            latitude = newState.getFloat("Latitude",(float)latitude);
            longitude = newState.getFloat("Longitude", (float)longitude);
            if (debugEnabled) {
                Log.w("recoverInstanceState", describeState());
            }
        } catch (Exception e) {
            Log.e("recoverInstanceState", "Exception", e);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle newState) {
        if (debugEnabled) {
            Log.w("onRestoreInstanceState", "in [onRestoreInstanceState()]..." + newState);
        }
        super.onRestoreInstanceState(newState);
        // Runs after onStart and before onResume. The preference restore in onResume then replaces
        // these values with the ones saved in onPause.
        restoreState(newState);
    }

    @Override
    public void onBackPressed() {
        if (debugEnabled) {
            Log.w("onBackPressed", "in [onBackPressed()]...");
        }
        super.onBackPressed();
    }

    @Override
    public void onRestart() {
        if (debugEnabled) {
            Log.w("onRestart", "in [onRestart()]...");
        }
        super.onRestart();
    }

    @Override
    public void onPause() {
        if (debugEnabled) {
            Log.d("onPause", "in [onPause()]...");
        }
        // Files stay open across a pause; only the listeners, the receiver and the queued handler
        // work are stopped.
        if (cellWriteEnabled) {
            if (cellStream != null) {
                writeCellRow(RecordEvent.PAUSE);
            }
        }
        shutDown();
        if (receiverRegistered) {
            unregisterReceiver(batteryReceiver);
        } else {
            Log.e("onPause", "broadcastReceiver not registered?");
        }
        receiverRegistered = false;
        // Clearing the pending flag together with the post lets the next touch or resume queue a
        // new scan.
        handler.removeCallbacks(cellInfoRunnable);
        cellInfoPending = false;
        handler.removeCallbacks(dimScreenTask);
        // Settings are saved on every pause, so they survive a later process kill.
        saveState();
        super.onPause();
    }


    @Override
    public void onStop() {
        if (debugEnabled) {
            Log.i("onStop", "in [onStop()]...");
        }

        // Disconnecting stops fused updates until onStart reconnects.
        if (apiConnectEnabled && apiClient != null) {
            if (apiClient.isConnected()) {
                apiClient.disconnect();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (debugEnabled) {
            Log.d("onDestroy", "in [onDestroy()]...");
        }

        // The DESTROY row is written before the cell file closes.
        if (cellWriteEnabled) {
            if (cellStream != null) {
                writeCellRow(RecordEvent.DESTROY);
            }
        }

        if (cellStream != null) {
            closeCellFile();
        }

        if (gpsStream != null) {
            closeGpsFile();
        }
        // With no crash file open, this just returns false.
        closeCrashFile();

        // Each step in shutDown checks its own flag, so anything already removed in onPause is
        // skipped.
        shutDown();
        saveState();
        if (debugEnabled) {
            Log.i("onDestroy", "******************************************** onDestroy");
        }
        super.onDestroy();
    }


    /*********************************************************************************************/

    @Override
    public void onLowMemory() {
        Log.e("onLowMemory", "in [onLowMemory()]...");
        super.onLowMemory();
    }


    /*****************************************
     *
     * Initialize and connect Google Location services
     *
     *****************************************/

    private void buildGoogleApi() {
        // Built once, with the activity serving as both the connection callback and the failure
        // callback.
        if (apiClient == null) {
            apiClient = (new GoogleApiClient.Builder(this))
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Build a high accuracy location request and check the location settings for it.
     */

    protected void checkLocationSettings() {
        // A new request on each call picks up the current longTime setting; the fastest interval
        // stays at 5 s.
        locationRequest = new LocationRequest();

        int fixInterval = longTime ? 20000 : 5000;
        locationRequest.setInterval(fixInterval);  // msec
        locationRequest.setFastestInterval(5000L);     // msec
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder
                builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        PendingResult<LocationSettingsResult>
                result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        // The outcome arrives later in settingsCallback.
        result.setResultCallback(settingsCallback);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location location = null;
        // The last fused fix seeds the position, and then updates start. Both steps need the
        // fine-location grant, checked at runtime from M and through the stored flag before M.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                startLocationUpdates();
            }
        } else {
            if (fineLocationGranted) {
                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                startLocationUpdates();
            }
        }
        // A last fix only seeds latitude and longitude; nothing is drawn or logged until the first
        // update arrives.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            if (debugEnabled) {
                Log.w("onConnected (gApi)", "LastLocation: Lat " + latitude + " Lng " + longitude);
            }
        }
    }

    /**
     * Request location updates from the fused location provider if location permission is available.
     */
    protected void startLocationUpdates() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission( android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                // Updates are delivered to locationCallback.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
                locationUpdatesRequested = true;
            }
        } else {
            if (fineLocationGranted) {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationCallback);
                locationUpdatesRequested = true;
            }
        }
    }

    /**
     * Handles a new location fix from any provider.
     *
     * @param method   tag used for logging
     * @param location the new fix, ignored when null
     */
    final void handleLocation(String method, Location location) {
        if (location == null) {
            return;
        }
        // The provider name decides the kind of fix.
        networkName = location.getProvider();
        networkLocationType = null;
        // compareTo equal to 0 is plain string equality here.
        fixIsGps = networkName.compareTo(LocationManager.GPS_PROVIDER) == 0;
        fixIsFused = networkName.compareTo("fused") == 0;
        fixIsNetwork = networkName.compareTo("network") == 0;
        fixIsWifi = !fixIsGps && !fixIsFused && !fixIsNetwork;
        // Stamps GNSS rows and the fix age column.
        lastFixTime = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // -1 marks each optional value as absent, and later code tests for >= 0 before using it.
        altitude = -1.0;
        if (location.hasAltitude()) {
            altitude = location.getAltitude();
        }

        accuracy = -1.0f;
        if (location.hasAccuracy()) {
            accuracy = location.getAccuracy();
        }

        speed = -1.0f;
        if (location.hasSpeed()) {
            speed = location.getSpeed();
        }

        bearing = -1.0f;
        if (location.hasBearing()) {
            bearing = location.getBearing();
        }

        if (debugEnabled) {
            Log.v(method, networkName + " " + latitude + " " + longitude + " alt " + altitude + " acc " + accuracy + " vel " + speed + " bea " + bearing);
        }

        if (fixIsGps || fixIsFused) {
            // Identical coordinates skip distanceBetween and count as 0 m.
            if (latitude == lastLat && longitude == lastLon) {
                distanceDelta = 0.0;
            } else {
                distanceDelta = distanceMeters(lastLat, lastLon, latitude, longitude);
            }
            // Drops a fix that moved less than a tenth of its accuracy after a GPS or fused fix,
            // for example 3 m at an accuracy of 50 m (limit 5 m). rejectCount rises inside the
            // test, so after 8 drops the ninth small move is accepted. With no accuracy (-1) the
            // limit is negative, and nothing is dropped.
            if (distanceDelta < accuracy / 10.0f && rejectCount++ < 8 && (lastFixWasGps || lastFixWasFused)) {
                if (debugEnabled) {
                    Log.w(method, "Ignoring location update " + distanceDelta + " < " + accuracy + "/10 " + rejectCount + " ("
                                            + Math.round((latitude - lastLat) * 10000000) + ", " + Math.round((longitude - lastLon) * 10000000) + ") * 1E-7 degrees");
                }
                return;
            }
            lastLat = latitude;
            lastLon = longitude;
            rejectCount = 0;    // number of rejected locations in a row

            updateLine4(true);
            if (altitude >= 0.0 || accuracy >= 0.0 || speed >= 0.0) {
                updateLine5(true);
            }
            // Row shape: "GNSS LL <time> <lat> <lon> alt 87 acc 5 vel 0 bea -1", with absent
            // values printed as -1.
            if (gpsWriteEnabled && gpsStream != null) {
                final StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("GNSS LL ");
                stringBuilder.append(formatTimestamp(lastFixTime));
                stringBuilder.append(" ");
                stringBuilder.append(formatLatLon(latitude, longitude));
                stringBuilder.append(" alt ");
                // Whole values are written without a decimal part, so 87.0 appears as 87.
                if (isWholeNumber(altitude)) {
                    stringBuilder.append((int) altitude);
                } else {
                    stringBuilder.append(altitude);
                }
                stringBuilder.append(" acc ");
                if (isWholeNumber(accuracy)) {
                    stringBuilder.append((int) accuracy);
                } else {
                    stringBuilder.append(accuracy);
                }
                stringBuilder.append(" vel ");
                if (isWholeNumber(speed)) {
                    stringBuilder.append((int) speed);
                } else {
                    stringBuilder.append(speed);
                }
                stringBuilder.append(" bea ");
                if (isWholeNumber(bearing)) {
                    stringBuilder.append((int) bearing);
                } else {
                    stringBuilder.append(bearing);
                }
                stringBuilder.append("\n");
                writeGpsRow(stringBuilder.toString());
            }
        } else {
            if (debugEnabled) {
                String msg = (fixIsNetwork ? "NETWORK" : (fixIsWifi ? "WIFI" : "UNKNOWN")) + " " + formatLatLon(latitude, longitude)
                        + " acc " + accuracy + " deltaT " + (lastFixTime-lastCallbackTime);
                Log.v(method, msg + " (Location Listener)");
            }
        }

        // A rejected fix returned earlier, so these keep the kind of the last fix that got this
        // far.
        lastFixWasGps = fixIsGps;
        lastFixWasFused = fixIsFused;
        updateLine1(false, cellRegistration);
        // Redraws the base line, so its distance and direction use the new position.
        if (baseStationFlag) {
            updateLine6(2);
        }
        if (cellWriteEnabled) {
            if (cellStream != null) {
                // The row's event names the kind of fix.
                writeCellRow(fixIsGps ? RecordEvent.GPS : fixIsWifi ? RecordEvent.WIFI
                        : fixIsNetwork ? RecordEvent.NETWORK : fixIsFused ? RecordEvent.FUSED : RecordEvent.NOREASON);
            }
        }
        if (centering) {
            recenterMap(method, latitude, longitude);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("CellTracker", "Connection failed " + connectionResult);
        // Falls back to LocationManager. With the flag cleared, the next registerListeners
        // requests GPS and network updates, and onStart no longer reconnects.
        apiConnectEnabled = false;
        locationUpdatesRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e("CellTracker", "Connection suspended " + cause);
        // Same fallback as a failed connection.
        apiConnectEnabled = false;
        locationUpdatesRequested = false;
    }


    /*********************************************************************************************/

    /**
     * Removing location requests when it the app has paused
     */

    final void shutDown() {
        // Called from onPause, onDestroy and doExit. It undoes registerListeners step by step,
        // with each step guarded by its own flag.
        if (telephonyManager != null && phoneListening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListening = false;
        }
        // LocationManager updates exist only when the fused client is off, so they are removed
        // only then.
        if (!apiConnectEnabled) {
            if (locationManager != null && locationUpdating) {
                if (packageManager.checkPermission("android.permission.ACCESS_FINE_LOCATION", packageName) == PackageManager.PERMISSION_GRANTED) {
                    locationManager.removeUpdates(locationListener);
                    locationManager.removeUpdates(locationListener);
                    locationUpdating = false;
                } else {
                    Log.e("shutDown", "ACCESS_FINE_LOCATION permission not granted");
                }
            }
        }
        // Matches the API split used at registration: GnssStatus from 24, GpsStatus before.
        if (locationManager != null && gpsWriteEnabled && gnssStatusRegistered) {
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            gnssStatusRegistered = false;
        }
    }



    /**********************************************************************************************/

    private void playTone(int fallback, int pattern) {
        // The first argument is the ToneGenerator tone type and the second the duration in ms,
        // which is 500 when called from showMessage.
        if (soundEnabled && toneGenerator != null) {
            toneGenerator.startTone(fallback, pattern);
        }
    }

    // rebuilds the base station position from the low 16 bits of each coordinate packed in packedId
    private Pair getCorrectedSectorFix(int packedId, double currentLat, double currentLon) {
        // A zero packed value or a 0,0 phone position gives (0, 0).
        if (packedId == 0 || ((currentLat == 0.0 && currentLon == 0.0))) {
            return Pair.create(0, 0);
        }
        // The phone position, in the same 1/14400-degree units, supplies the high bits of each
        // coordinate.
        int scaledLat = scaleToInt(currentLat);
        int scaledLon = scaleToInt(currentLon);
        // The low 16 bits of packedId rebuild the latitude, and the high 16 bits, shifted
        // unsigned, rebuild the longitude.
        int bsLat = correctBaseStationId(scaledLat, 0xffff & packedId);
        int bsLon = correctBaseStationId(scaledLon, packedId >>> 16);
        if (debugEnabled) {
            Log.w("sgxLocationFix", "Corrected bsLat " + bsLat + "  corrected bsLon " + bsLon);
        }
        return Pair.create(bsLat, bsLon);
    }

    // combines the high bits of refLocation with lowBits and picks the 65536 wrap closest to refLocation
    private int correctBaseStationId(int refLocation, int lowBits) {
        // For example, refLocation 650000 (0x9EB10) and lowBits 0x10 give carrierFix 589840, which
        // is 60160 away. Adding 65536 gives 655376, only 5376 away, so that value is returned.
        int carrierFix = (~0xffff & refLocation) | lowBits;
        int ret = carrierFix;
        int delta0 = Math.abs(carrierFix - refLocation);
        int delta = 0;
        if (carrierFix < refLocation) {
            delta = Math.abs((carrierFix + 65536) - refLocation);
            if (delta < delta0) {
                ret = carrierFix + 65536;
            }
        } else {
            delta = Math.abs((carrierFix - 65536) - refLocation);
            if (delta < delta0) {
                ret = carrierFix - 65536;
            }
        }
        return ret;
    }

    private void checkCarrier(int sid) {
        // All flags are reset first, so they reflect only this call's carrier name and sid. The
        // name checks are substring matches.
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        if (carrierName.contains("Verizon")) {
            isVerizon = true;
        }
        if (carrierName.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (carrierName.contains("Sprint")) {
            isSprint = true;
        }
        // Name matches are made first and are not cleared by the tables. The first system id table
        // that contains sid adds its flag and ends the search, so two flags can be set at once.
        for(int i: sprintSystemIds) {
            if (sid == i) {
                isSprint = true;
                return;
            }
        }
        for (int i: verizonSystemIds) {
            if (sid == i) {
                isVerizon = true;
                return;
            }
        }
        for(int i: usCellularSystemIds) {
            if (sid == i) {
                isUsCellular = true;
                return;
            }
        }
    }

    final int guessSectorDigitCdma(int sid, int bid) {
        String sb;
        // Refreshes the carrier flags that choose the bit rule below.
        checkCarrier(sid);
        if (isVerizon || isSprint) {
            // Two carriers keep the sector in bits 8 to 11 of bid, so 0x1234 gives 2. The third
            // keeps it in the low nibble. sectorMask holds the mask that was used.
            sectorVal = (bid >>> 8) & 0x0f;
            sectorMask = 0x0f00;
        } else if (isUsCellular) {
            sectorVal = (bid & 0x0f);
            sectorMask = 0x000f;
        } else {
            sectorVal = 0;
            sectorMask = 0;
        }
        if (debugEnabled) {
            sb = "sectorDigit (CDMA) " + sectorVal + " " + bid + " (0x" + Integer.toHexString(bid).toUpperCase(Locale.US) + ") ";
            if (isVerizon) {
                sb = sb + " (verizon)";
            }
            if (isSprint) {
                sb = sb + " (SPRINT)";
            }
            if (isUsCellular) {
                sb = sb + " (US Cellular)";
            }
            if (sectorVal < 1 || sectorVal > 3) {
                Log.w("guessSectorDigit_cdma", sb);
            } else {
                Log.i("guessSectorDigit_cdma", sb);
            }
        }
        // Digits above 3 become 0, so the result is always 0–3. For example, a low nibble of 5
        // under the low-nibble rule returns 0.
        if (sectorVal > 3) {
            sectorVal = 0;
        }
        return sectorVal;
    }

    final int guessSectorDigitGsm(int cellId) {
        // Ids below 65535 take the last decimal digit, since cellId % 10 % 15 equals cellId % 10;
        // for example, 12343 gives 3. Larger ids below 0xFFFFFF take the low hex digit; for
        // example, 0x12345F gives 15, which the check below turns into 0. Negative ids give 0.
        if (cellId >= 0 && cellId < 65535) {
            sectorVal = cellId % 10 % 15;
            sectorMask = 0x0000;
        } else if (cellId >= 0 && cellId < 0x00ffffff) {
            sectorVal = cellId & 0x0f;
            sectorMask = 0x000f;
        } else {
            sectorVal = 0;
            sectorMask = 0;
        }
        // Built even outside debug mode, though logged only in it.
        String sb = "sectorDigit (GSM) " + sectorVal + " " + cellId + " (0x" + Integer.toHexString(cellId).toUpperCase(Locale.US) + ") ";
        if (debugEnabled) {
            if (sectorVal < 1 || sectorVal > 3) {
                Log.w("guessSectorDigit_gsm", sb);
            } else {
                Log.i("guessSectorDigit_gsm", sb);
            }
        }
        if (sectorVal > 3) {
            sectorVal = 0;
        }
        return sectorVal;
    }

    /*********************************************************************************************/

    private void processCellInfoCdma(CellInfoCdma info, int id) {
        // Entry 0 of the scan counts as primary even when it is not registered.
        boolean firstEntry = (id == 0);
        CellIdentityCdma serving;
        boolean regStatus = info.isRegistered();
        serving = info.getCellIdentity();

        if (debugEnabled) {
            Log.i("processCellInfo Cdma", "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ") + serving);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Cdma" + " " + "CDMA " + id + (regStatus ? " (reg " : " (not reg) ") + serving + "\n");
        }

        int currentSid = serving.getSystemId();
        int currentNid = serving.getNetworkId();
        int currentBid = serving.getBasestationId();

        cdmaLatitude = serving.getLatitude();
        cdmaLongitude = serving.getLongitude();

        // MAX_VALUE marks an unavailable id and becomes 0.
        if (currentSid == Integer.MAX_VALUE) {
            currentSid = 0;
        }
        if (currentNid == Integer.MAX_VALUE) {
            currentNid = 0;
        }
        if (currentBid == Integer.MAX_VALUE) {
            currentBid = 0;
        }
        // base station latitude/longitude are in units of 0.25 arc seconds; out of range values are invalid
        if (cdmaLatitude > 1296000 || cdmaLatitude < -1296000) {
            cdmaLatitude = Integer.MAX_VALUE;
        }
        // In these units 1,296,000 is 90° and 2,592,000 is 180°.
        if (cdmaLongitude > 2592000 || cdmaLongitude < -2592000) {
            cdmaLongitude = Integer.MAX_VALUE;
        }
        // A registered cell with any zero id is only logged. An unregistered entry 0 still updates
        // the fields, even with zero ids.
        if (regStatus && (currentBid == 0 || currentNid == 0 || currentSid == 0)) {
            if (debugEnabled) {
                Log.w("processCellInfo Cdma", "BAD CDMA ID  " + " SID " + currentSid + " NID " + currentNid + " BID " + currentBid);
            }
        } else {
            if (regStatus || firstEntry) {
                baseStationId = currentBid;
                cdmaNid = currentNid;
                cdmaSid = currentSid;
                uarfcn = -1;
                bsic = -1;
                arfcn = -1;
                gsmCid = 0;
                gsmLac = 0;
                cellPsc = -1;
                cellRegistration = 2;
                updateLine1(true, cellRegistration);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }  // end regStatus || firstEntry
            if (firstEntry) {
                // Only entry 0 starts a lookup. networkMcc is sent because the CDMA identity
                // carries no MCC.
                requestMmapLocation(networkMcc, cdmaSid, cdmaNid, baseStationId, 2);
            }
            if (cdmaLatitude != Integer.MAX_VALUE && cdmaLatitude != 0 && cdmaLongitude != Integer.MAX_VALUE && cdmaLongitude != 0) {
                convertLatLong();
                updateLine6(3);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
            if (debugEnabled) {
                Log.i("processCellInfo Cdma", "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ")
                        + " SID " + currentSid + " NID " + currentNid + " BID " + currentBid + " " + baseLatitude + " " + baseLongitude);
            }
        }
        CellSignalStrengthCdma css = info.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Cdma", "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ") + css );
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Cdma" + " " + "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ") + css + "\n");
        }
        cdmaDbm = css.getCdmaDbm();           // CDMA rssi (1x signal strength)
        cdmaEcIo = css.getCdmaEcio();         // CDMA ec/io (1x signal / noise ratio)
        evdoDbm = css.getEvdoDbm();           // EVDO rssi (EVDO signal strength)
        evdoEcio = css.getEvdoEcio();         // EVDO ec/io (EVDO signal / noise ratio)
        evdoSnr = css.getEvdoSnr();           // (EVDO signal / noise)
        // The signal lines update only for the registered or first cell. A reading of -120 dBm or
        // below, or MAX_VALUE, counts as no reading.
        if (regStatus || firstEntry) {
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                updateLine2(cellRegistration);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            } else {
                if (debugEnabled) {
                    Log.w("processCellInfo Cdma", "No useful CDMA SIGNAL info " + "cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcIo);
                }
            }
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                updateLine3(true);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            } else {
                if (arfcn < 0 && uarfcn < 0 && earfcn < 0) {
                    updateLine3(true);
                }
            }
        }
    }

    /**
     * sixLet is true when entry 0 of the scan was LTE.
     */
    private void processLteCellInfo(CellInfoLte cellInfoLte, int index, boolean sixLet) {
        boolean primary = (index == 0);
        boolean registered = cellInfoLte.isRegistered();
        CellIdentityLte id = cellInfoLte.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Lte", "LTE  " + index +
                    (registered ? " (reg) " : " (not reg) ") + id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Lte" + ' ' + "LTE   " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        // Unavailable values come as Integer.MAX_VALUE
        int cellMcc = id.getMcc();
        int cellMnc = id.getMnc();
        int tac = id.getTac();
        int ci = id.getCi();
        int pci = id.getPci();
        // EARFCN is read only for the serving or first cell: through the public getter from N,
        // through reflection on API 23, and otherwise it stays -1.
        if (registered || primary) {
            earfcn = -1;	// Default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                earfcn = id.getEarfcn();
            } else {
                // Older Api levels, through reflection
                if (earfcnMethod != null) {
                    try {
                        earfcn = (Integer) earfcnMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Lte", "getEarfcn failed " + id, e);
                    }
                }
            }
        }
        // An MCC of 0 also counts as unknown.
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) {
            cellMcc = -1;
        }
        if (cellMnc == Integer.MAX_VALUE) {
            cellMnc = -1;
        }
        if (tac == Integer.MAX_VALUE) {
            tac = -1;
        }
        if (ci == Integer.MAX_VALUE) {
            ci = -1;
        }
        if (pci == Integer.MAX_VALUE) {
            pci = -1;
        }
        // A registered cell also needs a PCI in the range 0–503.
        if (registered && (cellMcc == -1 || cellMnc == -1 || tac == -1 || ci == -1 || pci < 0 || pci > 503)) {
            if (debugEnabled) {
                Log.w("processCellInfo Lte", "BAD LTE ID MCC " + cellMcc + " MNC " + cellMnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + earfcn);
            }
        } else if (cellMcc != -1 && cellMnc != -1 && tac != -1 && ci != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Lte", "LTE  " + index +
                        (registered ? " (reg) " : " (not reg) ") +
                        "MCC " + cellMcc + " MNC " + cellMnc + " TAC " + tac +
                        " CI " + ci + " PCI " + pci + " EARFCN " + earfcn);
            }
            if (registered || primary) {
                // The servingMcc and servingMnc fields receive the MCC and MNC here, as in
                // the GSM and WCDMA handlers.
                servingMcc = cellMcc;
                servingMnc = cellMnc;
                lteTac = tac;
                cellId = ci;
                ltePci = pci;
                // The operator line is drawn only while no base station position is known.
                if ( ! baseStationFlag) {
                    updateLine6(1);
                }
            }
            if (primary) {
                // MNC, TAC and CI go into the sid, nid and bid parameters, and type 3 selects the
                // LTE labels.
                requestMmapLocation(servingMcc, servingMnc, lteTac, cellId, 3);
            }
        }
        CellSignalStrengthLte ss = cellInfoLte.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Lte", "LTE  " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Lte" + ' ' + "LTE  " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        int signalStrengthDBm = ss.getDbm();
        if (signalStrengthDBm == Integer.MAX_VALUE) {
            signalStrengthDBm = -1;
        }
        // The private fields replace the LTE metric fields with this cell's values.
        extractLteSignal(ss);
        if (lteCqi != -1) {
            Log.w("processCellInfo Lte", "CQI: " + lteCqi);
        }
        if (lteTimingAdvance != -1) {
            Log.w("processCellInfo Lte", "LTE TA: " + lteTimingAdvance);
        }
        if (lteRsrp != signalStrengthDBm) {
            Log.w("processCellInfo Lte", "RSRP " + lteRsrp + " Dbm " + signalStrengthDBm);
        }
        if (registered && (lteSignalStrength == -1 || lteRsrp == -1 || lteRsrq == -1)) {
            if (debugEnabled) {
                Log.w("processCellInfo Lte", "BAD LTE " + index +
                        " (reg)  SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
        } else {
            if (debugEnabled) {
                Log.i("processCellInfo Lte", "LTE  " + index +
                        (registered ? " (reg) " : " (not reg) ") + "SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
        }
        if (index == 0 || (index == 1 && !sixLet)) {
            if (lteSignalStrength > 0 && tac > 0 && ci > 0) {
                updateLteLine();
                updateStatusLine(true, true);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

    private void processGsmCellInfo(CellInfoGsm cellInfoGsm, int index) {
        boolean primary = (index == 0);
        boolean registered = cellInfoGsm.isRegistered();
        CellIdentityGsm id = cellInfoGsm.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Gsm","GSM  " + index + (registered ? " (reg) " : " (not reg) ") + id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Gsm" + ' ' + "GSM  " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        int cellMcc = id.getMcc();
        int cellMnc = id.getMnc();
        int cid = id.getCid();
        int lac =  id.getLac();
        // ARFCN and BSIC come from the serving or first cell only: public getters from N,
        // reflection on API 23, and otherwise -1.
        if (registered || primary) {
            bsic = -1;
            arfcn = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                arfcn = id.getArfcn();
                bsic = id.getBsic();
            } else {
                // Older Api levels, through reflection
                if (arfcnMethod != null) {
                    try {
                        arfcn = (Integer) arfcnMethod.invoke(id);
                        bsic = (Integer) bsicMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Gsm", "getArfcn or getBsic failed " + id, e);
                    }
                }
            }
        }
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) {
            cellMcc = -1;
        }
        if (cellMnc == Integer.MAX_VALUE) {
            cellMnc = -1;
        }
        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }
        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }
        // A registered cell needs LAC and CID both known and at most 0xFFFF.
        if (registered && (cid == -1 || lac == -1 || cid > 0xffff || lac > 0xffff)) {
            if (debugEnabled) {
                Log.w("processCellInfo Gsm", "BAD GSM MCC " + cellMcc + " MNC " + cellMnc + " LAC " + lac + " CID " +cid);
            }
        } else if (cid != -1 && lac != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Gsm", "GSM  " + index +
                        (registered ? " (reg) " : " (not reg) ") + "MCC " + cellMcc + " MNC " + cellMnc + " LAC " + lac + " CID " + cid);
            }
            // Only the serving or first cell replaces the shared identity and sets registration to
            // 1.
            if (registered || primary) {
                gsmCid = cid;
                servingMcc = cellMcc;
                servingMnc = cellMnc;
                gsmLac = lac;
                gsmCid = cid;
                // cellPsc holds no PSC for GSM. The CDMA-only fields are zeroed so values from an
                // earlier CDMA cell do not carry over.
                cellPsc = -1;
                cellRegistration = 1;
                baseStationId = 0;
                cdmaNid = 0;
                cdmaSid = 0;
                updateLine1(true, cellRegistration);
                updateLine6(1);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
            if (primary) {
                // Type 1 sends the GSM labels and radio type.
                requestMmapLocation(servingMcc, servingMnc, gsmLac, gsmCid, 1);
            }
        }
        CellSignalStrengthGsm ss = cellInfoGsm.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Gsm", "GSM  " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Gsm" + ' ' + "GSM  " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        // GSM timing advance, read through reflection
        if (gsmTimingAdvanceField != null) {
            try {
                gsmTimingAdvance = (Integer) gsmTimingAdvanceField.get(ss);
                if (gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e("processCellInfo Gsm", "GSM TimingAdvance " + gsmTimingAdvance);
                }
            }
            catch(Exception e) {
                Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed");
            }
        }
        // Reads strength and BER from the private fields or from the public getters.
        extractGsmSignal(ss);
        // MAX_VALUE or negative readings become 99, so the display and the CSV treat them alike.
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
            gsmSignalStrength = 99;
        }
        // 99 == unknown
        if (berLevel == Integer.MAX_VALUE || berLevel < 0) {
            berLevel = 99;
        }
        if (registered || primary) {
            if (gsmSignalStrength != 99 || berLevel != 99) {
                updateLine2(cellRegistration);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

    private void processWcdmaCellInfo(CellInfoWcdma cellInfoWcdma,  int index) {
        // The WCDMA classes exist from API 18, so older releases skip the entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        boolean primary = (index == 0);
        boolean registered = cellInfoWcdma.isRegistered();
        CellIdentityWcdma id = cellInfoWcdma.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Wcdma", "WCDMA " + index +
                    (registered ? " (reg) " : " (not reg) ") +  id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Wcdma" + ' ' + "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        int mcc = id.getMcc();
        int mnc = id.getMnc();
        int cid = id.getCid();
        int lac =  id.getLac();
        int psc =  id.getPsc();
        // UARFCN comes from the public getter from N, from reflection on API 23, and is -1
        // otherwise.
        if (registered || primary) {
            uarfcn = -1;	// Default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                uarfcn = id.getUarfcn();
            } else {
                // Older Api levels, through reflection
                if (uarfcnMethod != null) {
                    try {
                        uarfcn = (Integer) uarfcnMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " + id, e);
                    }
                }
            }
        }
        if (mcc == Integer.MAX_VALUE || mcc == 0) {
            mcc = -1;
        }
        if (mnc == Integer.MAX_VALUE) {
            mnc = -1;
        }
        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }
        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }
        if (psc == Integer.MAX_VALUE) {
            psc = -1;
        }
        // A registered cell also needs a PSC in the range 0–511.
        if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511)) {
            if (debugEnabled) {
                Log.w("processCellInfo Wcdma", "BAD WCDMA  LAC " + lac + " CID " + cid + " PSC " + psc);
            }
        } else if (cid != -1 && lac != -1 && psc != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Wcdma", "WCDMA " + index +
                        (registered ? " (reg) " : " (not reg) ") + " LAC " + lac + " CID " + cid + " PSC " + psc);
            }
            if (registered || primary) {
                gsmCid = cid;
                servingMcc = mcc;
                servingMnc = mnc;
                gsmLac = lac;
                gsmCid = cid;
                cellPsc = psc;
                cellRegistration = 1;
                baseStationId = 0;
                cdmaNid = 0;
                cdmaSid = 0;
                updateLine1(true, cellRegistration);
                updateLine6(1);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
            // Looked up like a GSM cell, using LAC and CID.
            if (primary) {
                requestMmapLocation(servingMcc, servingMnc, gsmLac, gsmCid, 1);
            }
        }
        CellSignalStrengthWcdma ss = cellInfoWcdma.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Wcdma", "WCDMA " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Wcdma" + ' ' + "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        // Writes into the GSM strength and BER fields.
        extractWcdmaSignal(ss);

        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
            gsmSignalStrength = 99;
        }
        // 99 == unknown
        if (berLevel == Integer.MAX_VALUE || berLevel < 0) {
            berLevel = 99;
        }
        if (registered || primary) {
            if (gsmSignalStrength != 99 || berLevel != 99) {
                updateLine2(cellRegistration);
                if (cellWriteEnabled && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

	/**
	 * flagSixlets only changes the debug wording, "all" versus "single".
	 */
	final void processCellInfos(List<CellInfo> cellInfos, boolean flagSixlets) {
		// Null and empty lists, as when there is no service, return without touching any field.
		if (cellInfos == null) {
			if (debugEnabled) {
				Log.w("processCellInfos", "cellInfos is null (no connection?)");
			}
			return;
		}
		int size = cellInfos.size();
		if (size == 0) {
			if (debugEnabled) {
				Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
			}
			return;
		}
		if (debugEnabled) {
			Log.i("processCellInfos","cellInfos for " + size + " cells " + (flagSixlets ? " (all)" : " (single)") + ":");
		}
		if (debugDump) {
			writeCellString("// " + "processCellInfos" + ' ' + "cellInfos for " + size + " cells " + (flagSixlets ? " (all)" : " (single)") + ":" + '\n');
		}
		int regCount = 0;
		int cellInfoCounter = 0;
		boolean sixLet = false;
		// cellInfoCounter counts non-null entries only, so entry 0 is the first non-null one.
		for (CellInfo cellInfo : cellInfos) {
			if (cellInfo == null) {
                continue;
            }
			boolean registered = cellInfo.isRegistered();
			if (registered) {
				regCount++;
			}
			// Every entry overwrites both stamps, so after the loop they hold the last entry's.
			cellDt = signalDt = cellInfo.getTimeStamp();
			if (timeStampTypeMethod != null && timeStampTypeNameMethod != null) {
				getTimeStampTypeName(cellInfo);
			}
			if (cellInfo instanceof CellInfoCdma) {
				processCellInfoCdma((CellInfoCdma) cellInfo, cellInfoCounter);
			} else if (cellInfo instanceof CellInfoLte) {
				// sixLet becomes true only when entry 0 is LTE, and it stays true for the later
				// entries.
				if (cellInfoCounter == 0) {
					sixLet = true;
				}
				processLteCellInfo((CellInfoLte) cellInfo, cellInfoCounter, sixLet);
			} else if (cellInfo instanceof CellInfoGsm) {
				processGsmCellInfo((CellInfoGsm) cellInfo, cellInfoCounter);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
				processWcdmaCellInfo((CellInfoWcdma) cellInfo, cellInfoCounter);
			} else {
				// Any other kind of entry zeroes the registration and the identity fields below.
				cellRegistration = 0;
				Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
				Log.e("processCellInfos", "CellInfo " + cellInfoCounter + (registered ? " (reg) " : " (not reg) ") + cellInfo);
				// Flag cell data is bad
				gsmCid = 0;
				gsmLac = 0;
				cellPsc = -1;
				baseStationId = 0;
				cdmaNid = 0;
				cdmaSid = 0;
				if (debugEnabled) {
					writeCellString("// ERROR: processCellInfos " + cellInfo + '\n');
				}
			}
			cellInfoCounter++;
		}
		// The registered counts are only logged.
		if (debugEnabled) {
			if (regCount == 0) {
				Log.i("processCellInfos", "No registered cells");
			}
			if (regCount > 2) {
				Log.e("processCellInfos", "More than two registered cells " + regCount + " ?");
			} else if (regCount > 1) {
				Log.i("processCellInfos", "Two registered cells");
			}
		}
	}

	// Reads the time stamp type and its name through reflection
	private String getTimeStampTypeName(CellInfo cellInfo) {
		int timeStampType;
		String str;
		try {
			// Returns null on any reflection failure.
			timeStampType = (int) timeStampTypeMethod.invoke(cellInfo);
			str = (String) timeStampTypeNameMethod.invoke(cellInfo, timeStampType);
			return str;
		} catch (Exception ex) {
			Log.e("getTimeStampType", "Exception", ex);
		}
		return null;
	}

	void convertLatLong() {
        // In-range raw values are divided by 14400; for example, 650000 gives 45.138888.
        if (cdmaLatitude >= -1296000 && cdmaLatitude <= 1296000 && cdmaLongitude >= -2592000 && cdmaLongitude <= 2592000) {
            // Within range
            baseLatitude = channelToMhz(cdmaLatitude);
            baseLongitude = channelToMhz(cdmaLongitude);
            baseStationFlag = true;
            locationFromDb = false;
            adjusted = false;
        } else if (cdmaLatitude == 0 || cdmaLatitude == Integer.MAX_VALUE) {
            if (baseStationCount != 0) {
                // Look the base station up in the database
                Pair baseStation = baseStations.lookup(cdmaSid, cdmaNid, baseStationId);
                baseLatitude = (Double) baseStation.first;
                baseLongitude = (Double) baseStation.second;
                // Only a non-zero table hit sets the flags.
                if (baseLatitude != 0 && baseLongitude != 0) {
                    locationFromDb = true;
                    baseStationFlag = true;
                    adjusted = false;
                }
            }
        }
        else if (latitude != 0 && longitude != 0) {
            // Correct the out-of-range position using the current location
            Pair sectorFix = getCorrectedSectorFix(cdmaLatitude, latitude, longitude);
            // Only cdmaLatitude is passed as the packed value: its low 16 bits give the latitude
            // and its high 16 bits the longitude.
            int bsLat = ((Integer) sectorFix.first);
            int bsLon = ((Integer) sectorFix.second);
            baseLatitude = channelToMhz(bsLat);
            baseLongitude = channelToMhz(bsLon);
            adjusted = true;
            baseStationFlag = true;
            locationFromDb = false;
            if (debugEnabled) {
                Log.w("convertLatLong", "bsLat/bsLon Adjusted " + bsLat + ' ' + bsLon + " => " + baseLatitude + ' ' + baseLongitude);
            }
        }
    }

    /**
     * Listener variant. The hidden getters are called in order, and the first failure ends the
     * try, leaving the later fields with their previous values.
     */
    void extractLteSignalStrength(SignalStrength lteSs) {
        // Hidden LTE getters are called through reflection
        try {
            if (levelMethod != null) {
                lteSignalStrength = (Integer) levelMethod.invoke(lteSs);
            }
            if (lteRsrpMethod != null) {
                lteRsrp = (Integer) lteRsrpMethod.invoke(lteSs);
            }
            if (lteRsrqMethod != null) {
                lteRsrq = (Integer) lteRsrqMethod.invoke(lteSs);
            }
            if (lteRssnrMethod != null) {
                lteRssnr = (Integer) lteRssnrMethod.invoke(lteSs);
            }
            if (cqiMethod != null) {
                lteCqi = (Integer) cqiMethod.invoke(lteSs);
            }
            if (tdScdmaDbmMethod != null) {
                int tdScdmaDbm = (Integer) tdScdmaDbmMethod.invoke(lteSs);
                if (tdScdmaDbm != Integer.MAX_VALUE && debugEnabled) {
                    Log.w("extractSignalStrengthLteSS", "TD-SCDMA Dbm " + tdScdmaDbm);
                }
            }
        } catch (Exception e) {
		    Log.e("extractSignalStrengthLteSS", "Exception", e);
        }
        // Newer releases report RSSI in dBm (-113..-51) where older ones report ASU (0..31).
        if (lteSignalStrength < 0) {
            // For example, -85 dBm gives (-85 + 113) / 2 = 14.
            lteSignalStrength = (lteSignalStrength + 113) / 2;
        }
        if (lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && debugEnabled) {
            if (lteSignalStrength < 0 || lteSignalStrength > 31) {
                Log.e("extractSignalStrengthLteSS", "SS " + lteSignalStrength);
            }
            if (lteRsrp < -140 || lteRsrp > -44) {
                Log.e("extractSignalStrengthLteSS", "RSRP " + lteRsrp);
            }
            if (lteRsrq < -20 || lteRsrq > -3) {
                Log.e("extractSignalStrengthLteSS", "RSRQ " + lteRsrq);
            }
            if (lteRssnr < -200 || lteRssnr > 300) {
                Log.e("extractSignalStrengthLteSS", "RSSNR " + lteRssnr);
            }
            if (lteCqi < 0 || lteCqi > 15) {
                Log.e("extractSignalStrengthLteSS", "CQI " + lteCqi);
            }
        }
        if (debugEnabled && (levelMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || cqiMethod == null)) {
            Log.w("extractSignalStrengthLteSS", "missing methods");
        }
        if (lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE &&
                lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE) {
            if (debugEnabled) {
                Log.i("extractSignalStrengthLteSS", "SS: " + lteSignalStrength + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
        }
        // 0 and MAX_VALUE both become 99 (unknown), while the other metrics use -1.
        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = 99;
        }
        if (lteRsrp == Integer.MAX_VALUE) {
            lteRsrp = -1;
        }
        if (lteRsrq == Integer.MAX_VALUE) {
            lteRsrq = -1;
        }
        if (lteRssnr == Integer.MAX_VALUE) {
            lteRssnr = -1;
        }
        if (lteCqi == Integer.MAX_VALUE) {
            lteCqi = -1;
        }
    }

    /**
     * CellInfo variant that reads private fields, with the same normalising as
     * extractLteSignalStrength plus the timing advance. A failing field read ends the try and
     * keeps the later fields unchanged.
     */
    void extractLteSignal(CellSignalStrengthLte lte) {
        try {
            if(lteSignalStrengthField != null) {
                lteSignalStrength = (Integer) lteSignalStrengthField.get(lte);
            }

            if(lteRsrpField != null) {
                lteRsrp = (Integer) lteRsrpField.get(lte);
            }

            if(lteRsrqField != null) {
                lteRsrq = (Integer) lteRsrqField.get(lte);
            }

            if(lteRssnrField != null) {
                lteRssnr = (Integer) lteRssnrField.get(lte);
            }

            if(lteCqiField != null) {
                lteCqi = (Integer) lteCqiField.get(lte);
            }

            if(lteTimingAdvanceField != null) {
                lteTimingAdvance = (Integer) lteTimingAdvanceField.get(lte);
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthLte", "Fields LTE", e);
        }

        // Newer releases report RSSI in dBm (-113..-51) where older ones report ASU (0..31).
        if(lteSignalStrength < 0) {
            // For example, -97 dBm gives 8.
            lteSignalStrength = (lteSignalStrength + 113) / 2;
        }

        // out-of-range readings are only reported in debug mode
        if(lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && debugEnabled) {
            if(lteSignalStrength < 0 || lteSignalStrength > 31) {
                Log.e("extractSignalStrengthLte", "SS " + lteSignalStrength);
            }

            if(lteRsrp < -140 || lteRsrp > -44) {
                Log.e("extractSignalStrengthLte", "RSRP " + lteRsrp);
            }

            if(lteRsrq < -20 || lteRsrq > -3) {
                Log.e("extractSignalStrengthLte", "RSRQ " + lteRsrq);
            }

            if(lteRssnr < -200 || lteRssnr > 300) {
                Log.e("extractSignalStrengthLte", "RSSNR " + lteRssnr);
            }

            if(lteCqi < 0 || lteCqi > 15) {
                Log.e("extractSignalStrengthLte", "CQI " + lteCqi);
            }
        }

        if(lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = 99;
        }

        if(lteRsrp == Integer.MAX_VALUE) {
            lteRsrp = -1;
        }

        if(lteRsrq == Integer.MAX_VALUE) {
            lteRsrq = -1;
        }

        if(lteRssnr == Integer.MAX_VALUE) {
            lteRssnr = -1;
        }

        if(lteCqi == Integer.MAX_VALUE) {
            lteCqi = -1;
        }

        // MAX_VALUE becomes -1, so updateStatusLine leaves out the TA part.
        if(lteTimingAdvance == Integer.MAX_VALUE) {
            lteTimingAdvance = -1;
        }
    }

    void extractGsmSignal(CellSignalStrengthGsm gsm) {
        try {
            // Releases without the mSignalStrength field give the same values through getters.
            if(gsmSignalStrengthField != null) {
                gsmSignalStrength = (Integer) gsmSignalStrengthField.get(gsm);
            } else {
                gsmSignalStrength = gsm.getAsuLevel();
            }

            if(gsmBitErrorRateField != null) {
                berLevel = (Integer) gsmBitErrorRateField.get(gsm);
            } else {
                berLevel = gsm.getBitErrorRate();
            }

            // The timing advance is read again here and logged when known.
            if(gsmTimingAdvanceField != null) {
                gsmTimingAdvance = (Integer) gsmTimingAdvanceField.get(gsm);
                if(gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e("extractSignalStrengthGsm", "Gsm Timing Advance " + gsmTimingAdvance);
                }
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthGsm", "Fields GSM", e);
        }
    }

    void extractWcdmaSignal(CellSignalStrengthWcdma wcdma) {
        try {
            if(wcdmaSignalStrengthField != null) {
                gsmSignalStrength = (Integer) wcdmaSignalStrengthField.get(wcdma);
            } else {
                // getAsuLevel() answers the RSCP here when one is known; the field held the RSSI.
                int rssi = wcdma.getRssi();
                // For example, -79 dBm gives 17, and UNAVAILABLE gives 99.
                gsmSignalStrength = rssi == CellInfo.UNAVAILABLE ? 99 : (rssi + 113) / 2;
            }

            if(wcdmaBitErrorRateField != null) {
                berLevel = (Integer) wcdmaBitErrorRateField.get(wcdma);
            } else {
                berLevel = wcdma.getBitErrorRate();
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthWcdma", "Fields WCDMA", e);
        }
    }

    final String formatLatLon(double latitude, double longitude) {
        // For example, 45.123456 and -75.5 give "45.12346 -75.50000".
        return this.latitudeFormat.format(latitude) + " " + this.longitudeFormat.format(longitude);
    }

    private void initGnssCallback() {
        // Created on N and later by registerListeners.
        this.gnssCallback = new GnssStatusCallback(this);
    }

    /**
     * Returns the last GPS-provider fix, or null without the grant; 0 is PERMISSION_GRANTED.
     */
    final Location getLastLocation() {
        if(Build.VERSION.SDK_INT >= 23) {
            if(checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                return this.locationManager.getLastKnownLocation("gps");
            }
        } else if(fineLocationGranted) {
            return this.locationManager.getLastKnownLocation("gps");
        }

        return null;
    }

    final void updateLine1(boolean updateText, int phoneType) {
        // Passing true rebuilds the identity text; passing false reuses line1Text and only
        // advances the counter and spinner.
        StringBuilder builder = new StringBuilder(64);
        int tower;
        if(updateText) {
            switch(phoneType) {
                case 0:
                    builder.append("NONE - no radio?");
                    tower = -1;
                    break;
                case 1:
                    builder.append("GSM  ");
                    if(networkMcc > 0 && networkMnc > 0) {
                        builder.append(networkMcc);
                        builder.append(":");
                        builder.append(networkMnc);
                        builder.append(" ");
                    }

                    // Shows N/A only when both LAC and CID are negative.
                    if(gsmLac < 0 && gsmCid < 0) {
                        builder.append("N/A");
                        tower = -1;
                    } else {
                        builder.append(gsmLac);
                        builder.append(":");
                        builder.append(gsmCid);
                        tower = gsmCid;
                        // The cellPsc is appended only when it is non-negative and not
                        // Integer.MAX_VALUE.
                        if(cellPsc >= 0 && cellPsc != Integer.MAX_VALUE) {
                            builder.append(":");
                            builder.append(cellPsc);
                        }
                    }
                    break;
                case 2:
                    builder.append("CDMA ");
                    // Shown when any of the three is non-negative. A BID under 1000 gets a
                    // trailing space to keep the columns steady.
                    if(cdmaSid >= 0 || cdmaNid >= 0 || baseStationId >= 0) {
                        builder.append(cdmaSid);
                        builder.append(":");
                        builder.append(cdmaNid);
                        builder.append(":");
                        builder.append(baseStationId);
                        if(baseStationId < 1000) {
                            builder.append(" ");
                        }

                        tower = baseStationId;
                        break;
                    }

                    builder.append("N/A");
                    tower = -1;
                    break;
                case 3:
                    builder.append("SIP  ");
                    tower = -1;
                    break;
                default:
                    builder.append("PhoneType ");
                    builder.append(this.phoneType);
                    tower = -1;
            }

            // Unknown shows 0xFFFF. Ids under four hex digits get one leading 0, so 0x1A3 becomes
            // 0x01A3 and 0x5 becomes 0x05.
            String cellIdHex;
            if(tower == -1) {
                cellIdHex = "FFFF";
            } else {
                cellIdHex = Integer.toHexString(tower).toUpperCase(Locale.US);
            }

            if(cellIdHex.length() < 4) {
                cellIdHex = "0x0" + cellIdHex;
            } else {
                cellIdHex = "0x" + cellIdHex;
            }

            builder.append(" (");
            builder.append(cellIdHex);
            builder.append(") ");
            if(cellDirection >= 0 && cellDirection <= 3) {
                builder.append(compassLabels[cellDirection]);
            } else {
                builder.append("  ");
            }

            builder.append(" ");
            if(sectorStep >= -1 && sectorStep <= 1) {
                builder.append(directionLabels[sectorStep + 1]);
            } else {
                builder.append(" ");
            }

            this.line1Text = builder.toString();
        } else {
            builder.append(this.line1Text);
        }

        builder.append(" (");
        builder.append(this.updateCount);
        builder.append(")");
        // & 3 keeps the index in 0–3 even after the counter wraps negative.
        builder.append(spinnerFrames[this.line1Spin++ & 3]);
        String line = builder.toString();
        this.line1View.setText(line);
        if(updateText && debugEnabled) {
            Log.d("Line 1", line);
        }

    }

    /**
     * 99 (unknown) maps to -120; otherwise the result is 2 × ASU − 113, so 15 gives -83.
     */
    private int asuToDbm(int asu) {
        int result;
        if(asu == 99) {
            result = -120;
        } else {
            result = asu * 2 - 113;
        }

        return result;
    }

    /**
     * Draws the signal line for the given registration code. The GSM case converts ASU to dBm, and
     * the CDMA case shows dBm and Ec/Io.
     */
    final void updateLine2(int phoneType) {
        StringBuilder builder = new StringBuilder(64);
        switch(phoneType) {
            case 0:
                builder.append("NONE - no radio?");
                break;
            case 1:
                builder.append("GSM");
                builder.append(" dBm ");
                builder.append(this.asuToDbm(gsmSignalStrength));
                builder.append(" BER ");
                builder.append(berLevel);
                break;
            case 2:
                // Shows N/A only when both CDMA dBm and Ec/Io are at or below their floors.
                if(cdmaDbm <= -120 && cdmaEcIo <= -160) {
                    builder.append("CDMA N/A");
                } else {
                    builder.append("CDMA dBm ");
                    if(cdmaDbm > -100) {
                        builder.append(" ");
                    }

                    builder.append(cdmaDbm);
                    builder.append(" EcIo ");
                    // Ec/Io is divided by 10, with decimals only when needed, so -75 gives -7.5
                    // and -80 gives -8.
                    if(this.isWholeNumber(cdmaEcIo / 10.0D)) {
                        builder.append((int)(cdmaEcIo / 10.0D));
                    } else {
                        builder.append(cdmaEcIo / 10.0D);
                    }
                }
                break;
            case 3:
                builder.append("SIP  ");
                break;
            default:
                builder.append("PhoneType ");
                builder.append(this.phoneType);
        }

        builder.append(spinnerFrames[line2Spin++ & 3]);
        String str = builder.toString();
        this.line2View.setText(str);
        // Saved for the combined debug log, which updateLine3 writes and then clears.
        line2Text = str;
    }

    final void updateLine3(boolean logLine) {
        StringBuilder builder = new StringBuilder(64);
        // Precedence is EARFCN, then UARFCN, then ARFCN with BSIC, then the EV-DO signal.
        if(this.earfcn >= 0) {
            builder.append("LTE EARFCN ");
            builder.append(this.earfcn);
            builder.append(" ");
        } else if(this.uarfcn >= 0) {
            builder.append("WCDMA UARFCN ");
            builder.append(this.uarfcn);
            builder.append(" ");
        } else if(this.arfcn >= 0 && this.bsic >= 0) {
            builder.append("GSM ARFCN ");
            builder.append(this.arfcn);
            builder.append(" BSIC ");
            builder.append(this.bsic);
            builder.append(" ");
        } else if(this.evdoDbm > -120 && this.evdoDbm != Integer.MAX_VALUE) {
            builder.append("EvDo dBm ");
            if(this.evdoDbm > -100) {
                builder.append(" ");
            }

            builder.append(this.evdoDbm);
            builder.append(" ");
            if(this.evdoEcio != -1) {
                builder.append("EcIo ");
                builder.append(this.evdoEcio);
                builder.append(" ");
            }

            builder.append("SNR ");
            if(this.evdoSnr >= 0) {
                builder.append(" ");
            }

            builder.append(this.evdoSnr);
            builder.append(" ");
        } else {
            builder.append("EVDo N/A --- ");
        }

        String netType = this.getNetworkTypeName(networkType);
        builder.append(netType);
        if(debugEnabled) {
            builder.append(" ");
            builder.append(this.firstDebugTag);
            builder.append(this.firstDebugCount);
            builder.append(" ");
            builder.append(this.secondDebugTag);
            builder.append(this.secondDebugCount);
            builder.append(" ");
            builder.append(this.thirdDebugTag);
            builder.append(this.thirdDebugCount);
            builder.append(" ");
            builder.append(this.fourthDebugTag);
            builder.append(this.fourthDebugCount);
        }

        builder.append(spinnerFrames[this.line3Spin++ & 3]);
        String line = builder.toString();
        this.line3View.setText(line);
        if(logLine && debugEnabled) {
            String combined = line2Text + " " + line;
            Log.d("Line 2 & 3", combined);
        }

        line2Text = "";
    }

    private void updateLine4(boolean updateText) {
        StringBuilder builder = new StringBuilder(64);
        // The network location type, when set, replaces the provider name.
        if(this.networkLocationType != null) {
            builder.append(this.networkLocationType.toUpperCase(Locale.US));
        } else {
            builder.append(this.networkName.toUpperCase(Locale.US));
        }

        if(fixIsGps) {
            builder.append("  ");
        } else if(fixIsFused) {
            builder.append(" ");
        }

        builder.append(" ");
        builder.append(this.latitudeFormat.format(latitude));
        builder.append(" ");
        builder.append(this.longitudeFormat.format(longitude));
        // Height is shown for GPS or network fixes with a known altitude.
        if((fixIsGps || fixIsNetwork) && this.altitude >= 0.0D) {
            builder.append(" h ");
            builder.append(Math.round(this.altitude));
        }

        builder.append(spinnerFrames[line4Spin++ & 3]);
        String line = builder.toString();
        this.line4View.setText(line);
        // Saved only in debug mode, for the combined log in updateLine5, which clears it.
        if(updateText && debugEnabled) {
            line4Text = line;
        }

    }

    final void updateLine5(boolean updateText) {
        StringBuilder builder = new StringBuilder(64);
        if(updateText) {
            // Accuracy is right-aligned to three characters, so 5 becomes "  5".
            int acc = (int)this.accuracy;
            builder.append("acc ");
            if(acc < 10) {
                builder.append("  ");
            } else if(acc < 100) {
                builder.append(" ");
            }

            builder.append(acc);
            // Speed and azimuth are shown only for GPS or network fixes.
            if(fixIsGps || fixIsNetwork) {
                builder.append(" vel ");
                builder.append(this.speedFormat.format(this.speed));
                int azimuth = (int)this.bearing;
                builder.append(" azi ");
                if(azimuth < 10) {
                    builder.append("  ");
                } else if(azimuth < 100) {
                    builder.append(" ");
                }

                builder.append(azimuth);
            }

            line5Text = builder.toString();
        } else {
            builder.append(line5Text);
        }

        // Satellites are appended once any accuracy text has been saved.
        if(line5Text.length() > 0 && (gpsSatellitesCount > 0 || gpsSatellitesUsed > 0)) {
            builder.append(" Sat ");
            builder.append(gpsSatellitesUsed);
            builder.append("/");
            builder.append(gpsSatellitesCount);
        }

        builder.append(spinnerFrames[line5Spin++ & 3]);
        String line = builder.toString();
        this.line5View.setText(line);
        if(updateText && debugEnabled) {
            String withDelta = line + " (dR " + (int)this.distanceDelta + ")";
            String combined = line4Text + " " + withDelta;
            Log.d("Line 4 & 5", combined);
        }

        line4Text = "";
    }

    final void updateLine6(int mode) {
        StringBuilder builder = new StringBuilder(64);
        // Modes 2 and 3 show the base position when it is known, else the raw values in hex, else
        // fall through to mode 1's operator line.
        switch(mode) {
            case 2:
            case 3:
                if(baseStationFlag) {
                    builder.append("BASE ");
                    builder.append(this.latitudeFormat.format(baseLatitude));
                    builder.append(" ");
                    builder.append(this.longitudeFormat.format(baseLongitude));
                    // Distance and compass point from phone to base are shown only for GPS or
                    // network fixes.
                    if(latitude != 0.0D && longitude != 0.0D && (fixIsGps || fixIsNetwork)) {
                        int mtrs = (int)this.distanceMeters(latitude, longitude, baseLatitude, baseLongitude);
                        String direction = this.bearingDirection(latitude, longitude, baseLatitude, baseLongitude);
                        builder.append(" d ");
                        builder.append(mtrs);
                        builder.append(" ");
                        builder.append(direction);
                    }

                    if(adjusted) {
                        builder.append(" (FXD)");
                    }

                    if(locationFromDb) {
                        builder.append(" (TBL)");
                    }
                    break;
                }

                // && binds tighter than ||, so this reads as a known latitude or a known
                // longitude.
                if(cdmaLatitude != 0 && cdmaLatitude != Integer.MAX_VALUE || cdmaLongitude != 0 && cdmaLongitude != Integer.MAX_VALUE) {
                    builder.append("BAD ");
                    builder.append("(LAT ");
                    builder.append(Integer.toHexString(cdmaLatitude).toUpperCase(Locale.US));
                    builder.append(" LONG ");
                    builder.append(Integer.toHexString(cdmaLongitude).toUpperCase(Locale.US));
                    builder.append(")");
                    break;
                }
                // no base position known: show the operator line instead
            case 1:
                if(networkMcc >= 0 && networkMnc >= 0) {
                    // Shows MCC:MNC when the operator string is long enough to hold an MNC, and
                    // the raw string otherwise.
                    if(this.networkOperator.length() > 3) {
                        builder.append("MCC:MNC ");
                        builder.append(networkMcc);
                        builder.append(":");
                        builder.append(networkMnc);
                    } else {
                        builder.append("NetworkOperator ");
                        builder.append(this.networkOperator);
                    }
                } else {
                    builder.append("NetworkOperator ");
                    builder.append(this.networkOperator);
                }

                builder.append(" ");
                builder.append(this.carrierName);
                break;
            default:
                break;
        }

        builder.append(spinnerFrames[line6Spin++ & 3]);
        String str = builder.toString();
        this.line6View.setText(str);
        if(debugEnabled) {
            if(mode == 2) {
                str = str + " (Lat/Lon Raw " + cdmaLatitude + " " + cdmaLongitude + ")";
            }

            Log.d("Line 6", str);
        }

    }

    private void updateMmapLine(int mmapCode, int mode) {
        StringBuilder builder = new StringBuilder("MMAP ");
        // Code 0 with no position leaves the line unchanged.
        if(mmapCode == 0) {
            if(cachedLatitude == 0.0D && cachedLongitude == 0.0D) {
                return;
            }

            builder.append(this.latitudeFormat.format(cachedLatitude));
            builder.append(" ");
            builder.append(this.longitudeFormat.format(cachedLongitude));
            builder.append(" s ");
            builder.append(accuracyMeters);
        } else {
            // Codes 0–9 have names; any other code prints as a number.
            if(mmapCode >= 0 && mmapCode <= 9) {
                builder.append(mmapStatusNames[mmapCode]);
            } else {
                builder.append(mmapCode);
                builder.append(" (");
                builder.append(mmapCode);
                builder.append(")");
            }

            builder.append(" for ");
            if(mode == 1) {
                if(servingMcc > 0 && servingMnc > 0) {
                    builder.append(networkMcc);
                    builder.append(":");
                    builder.append(networkMnc);
                    builder.append(" ");
                }

                builder.append(gsmLac);
                builder.append(":");
                builder.append(gsmCid);
            } else if(mode == 2) {
                builder.append(cdmaSid);
                builder.append(":");
                builder.append(cdmaNid);
                builder.append(":");
                builder.append(baseStationId);
            } else {
                if(servingMcc > 0 && servingMnc > 0) {
                    builder.append(networkMcc);
                    builder.append(":");
                    builder.append(networkMnc);
                    builder.append(" ");
                }

                builder.append(this.lteTac);
                builder.append(":");
                builder.append(this.cellId);
            }
        }

        builder.append(spinnerFrames[this.line7Spin++ & 3]);
        String str = builder.toString();
        this.line7View.setText(str);
        if(debugEnabled) {
            if(mmapCode == 0) {
                if(mode == 1) {
                    str = str + " for " + networkMcc + ":" + networkMnc + " " + gsmLac + ":" + gsmCid;
                } else if(mode == 2) {
                    str = str + " for " + cdmaSid + ":" + cdmaNid + ":" + baseStationId;
                } else {
                    str = str + " for " + networkMcc + ":" + networkMnc + " " + this.lteTac + ":" + this.cellId;
                }
            } else {
                str = str + "mmapCode " + mmapCode;
            }

            Log.d("Line 7", str);
        }

    }

    private void updateIpLine() {
        StringBuilder builder = new StringBuilder("IP ");
        if(localIp != null) {
            builder.append(localIp);
        }

        // A public address under 16 characters, which fits any IPv4 text, is shown with a trailing
        // newline trimmed. Otherwise the network pair is shown, plus the SIM pair when it differs.
        if(publicIp != null && publicIp.length() < 16) {
            builder.append(" ");
            builder.append(publicIp);
            int length = builder.length();
            if(builder.charAt(length - 1) == '\n') {
                builder.deleteCharAt(length - 1);
            }
        } else {
            builder.append(" MCC:MNC ");
            builder.append(networkMcc);
            builder.append(":");
            builder.append(networkMnc);
            if(simMcc != networkMcc || this.simMnc != networkMnc) {
                builder.append(" ");
                builder.append(this.simMcc);
                builder.append(":");
                builder.append(this.simMnc);
                builder.append(" (SIM)");
            }
        }

        builder.append(spinnerFrames[ipSpin++ & 3]);
        String line = builder.toString();
        this.ipView.setText(line);
    }

    final void updateBatteryLine(boolean updateText) {
        StringBuilder builder = new StringBuilder(64);
        // Plug types follow BatteryManager: 1 AC, 2 USB, 4 wireless, and 0 on battery.
        switch(this.batteryPlugType) {
            case 0:
                builder.append("BAT ");
                break;
            case 1:
                builder.append("PWR ");
                break;
            case 2:
                builder.append("USB ");
                break;
            case 4:
                builder.append("WiF ");
                break;
            default:
                builder.append("??? ");
        }

        builder.append(this.batteryLevel);
        builder.append("% ");
        builder.append(this.batteryVoltage);
        builder.append(" V ");
        if(isWholeNumber(this.batteryTemperature)) {
            builder.append((int)this.batteryTemperature);
        } else {
            builder.append(this.batteryTemperature);
        }

        builder.append(" C ");
        builder.append(this.batteryTechnology);
        builder.append(spinnerFrames[this.line9Spin++ & 3]);
        String line = builder.toString();
        this.line9View.setText(line);
        if(updateText && debugEnabled) {
            Log.d("Line 9", line);
        }

    }

    final void updateLteLine() {
        StringBuilder builder = new StringBuilder(64);
        // Shows the full LTE identity only when TAC, CI and signal strength are positive;
        // otherwise it shows the generation from getNetworkClass and an MCC:MNC pair.
        if(lteTac > 0 && cellId > 0 && lteSignalStrength > 0) {
            builder.append("LTE ");
            builder.append(servingMcc);
            builder.append(":");
            builder.append(servingMnc);
            builder.append(" ");
            builder.append(lteTac);
            builder.append(":");
            builder.append(cellId);
            builder.append(" (");
            String hexStr = Integer.toHexString(cellId).toUpperCase(Locale.US);
            builder.append("0x").append(hexStr);
            builder.append(") ");
            builder.append(this.ltePci);
            checkCarrier(cdmaSid);
            if(unpackCellIds) {
                int unpacked = this.unpackCellId(cellId);
                if(unpacked > 0) {
                    builder.append(" (");
                    builder.append(unpacked);
                    builder.append(")");
                }
            }
        } else {
            builder.append(this.getNetworkClass(networkType));
            builder.append("G ");
            // Uses the serving pair when both values are positive, otherwise the SIM pair marked
            // (SIM).
            if(servingMcc > 0 && servingMnc > 0) {
                builder.append(servingMcc);
                builder.append(":");
                builder.append(servingMnc);
            } else {
                builder.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }

        builder.append(spinnerFrames[this.line10Spin++ & 3]);
        String line = builder.toString();
        this.line10View.setText(line);
        line10Text = line;
    }

	//  Status line: LTE values when an LTE cell is known, else network class and type, plus a spinner
	final void updateStatusLine(boolean logLine, boolean incoming) {
		StringBuilder builder = new StringBuilder(64);
		if (lteTac > 0 && cellId > 0 && lteSignalStrength > 0) {
			builder.append("LTE SS ");
			// Padding keeps the columns steady, so strength 7 prints as " 7".
			if (lteSignalStrength >= 0 && lteSignalStrength < 10)
				builder.append(" ");
			builder.append(lteSignalStrength);
			if (lteRsrp > -100)
				builder.append(" ");
			builder.append(" RP ");
			builder.append(lteRsrp);
			if (lteRsrq > -10)
				builder.append(" ");
			builder.append(" RQ ");
			builder.append(lteRsrq);
			builder.append(" SN ");
			if (lteRssnr >= 100)
				builder.append(" ");
			else if (lteRssnr >= 0)
				builder.append("  ");
			else if (lteRssnr > -100)
				builder.append(" ");
			// RSSNR is shown divided by 10, so 125 prints as 12.5.
			builder.append(lteRssnr / 10.0f);
			builder.append(" CQ ");
			builder.append(lteCqi);
			if (lteTimingAdvance >= 0) {
				builder.append(" TA ");
				builder.append(lteTimingAdvance);
			}
			if (debugEnabled && incoming)
				builder.append(" (IN) ");
		} else {
			if (debugEnabled)
				Log.e("showLine11", " TAC " + lteTac + "CI " + cellId + " SS " + lteSignalStrength +
						" RP " + lteRsrp + " RQ " + lteRsrq + " RSSNR " + lteRssnr);
			builder.append(getNetworkClass(networkType));
			builder.append("G ");
			builder.append(getNetworkTypeName(networkType));
		}
		// The status line uses its own counter, spinnerIndex.
		String line = builder.append(spinnerFrames[spinnerIndex++ & 3]).toString();
		message11View.setText(line);
		if (logLine && debugEnabled)
			Log.d("Line 10 & 11", cellLogPrefix + " " + line);
	}

	private String csvHeader() {
		// The column order matches the appends in buildCellRow.
		return "id,source,mUTC,connection,c_dt," +
				"MCC,MNC,LAC,CID,PSC," +
				"SID,NID,BID," +
				"s_dt,gsmSS,gsmBER," +
				"Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio," +
				"EvDo_dBm,EvDo_Ecio,EvDo_Snr," +
                "TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi,"+
				"n_dt,NetworkType,g_dt,Provider," +
				"Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing," +
				"UsedSats,TrackedSats," +
				"mmap_Lat,mmap_Lon,ARFCN,BSIC," +
				"2.3.450\n";
	}

	/**
	 * Assembles one CSV line from the shared fields, using empty cells for unknown values.
	 */
	private String buildCellRow(RecordEvent recordEvent) {
		String str = "";

        //  Get appropriate time deltas for this record

        StringBuilder stringBuilder = new StringBuilder(300);
        // Each age is lastCallbackTime minus the matching stamp, or 0 when the stamp is unset.
        int ageC = signalDt != 0 ? (int) (lastCallbackTime - signalDt) : 0;

        int ageD = cellDt != 0 ? (int) (lastCallbackTime - cellDt) : 0;
        int ageE = dataDt != 0 ? (int) (lastCallbackTime - dataDt) : 0;
        int ageF = lastFixTime != 0 ? (int) (lastCallbackTime - lastFixTime) : 0;

        stringBuilder.append(cellRowCount).append(",");
        stringBuilder.append(recordEvent.toString()).append(",");
        stringBuilder.append(lastCallbackTime).append(",");

        stringBuilder.append(phoneTypeName(cellRegistration)).append(",");
        stringBuilder.append(ageD).append(",");

        // Unknown or non-positive values become empty cells through the empty str.
        stringBuilder.append(servingMcc > 0 ? servingMcc : str).append(",");
        stringBuilder.append(servingMnc > 0 ? servingMnc : str).append(",");
        stringBuilder.append(gsmLac > 0 ? gsmLac : str).append(",");
        stringBuilder.append(gsmCid > 0 ? gsmCid : str).append(",");
        stringBuilder.append(cellPsc > 0 ? cellPsc : str).append(",");

        stringBuilder.append(cdmaSid > 0 ? cdmaSid : str).append(",");
        stringBuilder.append(cdmaNid > 0 ? cdmaNid : str).append(",");
        stringBuilder.append(baseStationId > 0 ? baseStationId : str).append(",");

        stringBuilder.append(ageC).append(",");
        stringBuilder.append(gsmSignalStrength != 99 ? gsmSignalStrength : str).append(",");
        stringBuilder.append(berLevel != 99 ? berLevel : str).append(",");

        // With baseStationFlag set, the double base coordinates are written, also when they come
        // from the base station table rather than the raw CDMA values.
        if (baseStationFlag) {
            stringBuilder.append(baseLatitude).append(",");
            stringBuilder.append(baseLongitude).append(",");
        } else {
            stringBuilder.append(cdmaLatitude != Integer.MAX_VALUE ? cdmaLatitude : str).append(",");
            stringBuilder.append(cdmaLongitude != Integer.MAX_VALUE ? cdmaLongitude : str).append(",");
        }
        // Readings at or below the -120 and -160 floors, or MAX_VALUE, leave their cells empty.
        stringBuilder.append(cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE ? cdmaDbm : str).append(",");
        stringBuilder.append(cdmaEcIo > -160 && cdmaEcIo != Integer.MAX_VALUE ? cdmaEcIo : str).append(",");

        stringBuilder.append(evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE ? evdoDbm : str).append(",");
        stringBuilder.append(evdoEcio > -160 && evdoEcio != Integer.MAX_VALUE ? evdoEcio : str).append(",");
        stringBuilder.append(evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE ? evdoSnr : str).append(",");

        stringBuilder.append(lteTac > 0 && lteTac != Integer.MAX_VALUE ? lteTac : str).append(",");
        stringBuilder.append(cellId > 0 && cellId != Integer.MAX_VALUE ? cellId : str).append(",");
        stringBuilder.append(ltePci > 0 && ltePci != Integer.MAX_VALUE ? ltePci : str).append(",");

        // The LTE metric columns fill only once LTE has been seen. Otherwise four commas, plus the
        // next one, keep the five columns empty.
        if (lteActive) {
            stringBuilder.append(lteSignalStrength).append(",");
            stringBuilder.append(lteRsrp).append(",");
            stringBuilder.append(lteRsrq).append(",");
            stringBuilder.append(lteRssnr).append(",");
            stringBuilder.append(lteCqi > 0 && lteCqi != Integer.MAX_VALUE ? lteCqi : str);
        } else
            stringBuilder.append(",,,,");
        stringBuilder.append(",");

        stringBuilder.append(ageE).append(",");
        stringBuilder.append(getNetworkTypeName(networkType)).append(",");
        stringBuilder.append(ageF).append(",");
        if (networkLocationType != null)
            stringBuilder.append(networkLocationType);
        else
            stringBuilder.append(networkName);
        stringBuilder.append(",");

        stringBuilder.append(latitude).append(",");
        stringBuilder.append(longitude).append(",");
        // Absent altitude, accuracy, speed and bearing (-1) leave empty cells.
        if (altitude >= 0d) {
            if (isWholeNumber(altitude))
                stringBuilder.append((int) altitude);
            else
                stringBuilder.append(altitude);
        }

        stringBuilder.append(",");
        if (accuracy >= 0f) {
            if (isWholeNumber(accuracy))
                stringBuilder.append((int) accuracy);
            else
                stringBuilder.append(accuracy);
        }

        stringBuilder.append(",");
        if (speed >= 0f)
            stringBuilder.append(speed);

        stringBuilder.append(",");
        if (bearing >= 0f)
            stringBuilder.append(bearing);

        stringBuilder.append(",");
        if (gpsSatellitesUsed > 0)
            stringBuilder.append(gpsSatellitesUsed);

        stringBuilder.append(",");
        if (gpsSatellitesCount > 0)
            stringBuilder.append(gpsSatellitesCount);

        stringBuilder.append(",");
        // The lookup columns need logMapCenter and a non-zero result.
        if (logMapCenter && cachedLatitude != 0.0d && cachedLongitude != 0.0d) {
            stringBuilder.append(cachedLatitude).append(",");
            stringBuilder.append(cachedLongitude).append(",");
        } else
            stringBuilder.append(str).append(",").append(str).append(",");

        // The ARFCN column takes the first non-negative value of earfcn, uarfcn,
        // then arfcn. With none of the reflected methods present, both ARFCN and BSIC stay empty.
        if (arfcnMethod != null || uarfcnMethod != null || earfcnMethod != null) {
            if (earfcn >= 0)
                stringBuilder.append(earfcn);
            else if (uarfcn >= 0)
                stringBuilder.append(uarfcn);
            else if (arfcn >= 0)
                stringBuilder.append(arfcn);
            stringBuilder.append(",");
            if (bsic >= 0)
                stringBuilder.append(bsic);
            stringBuilder.append(",");
        } else
        	stringBuilder.append(",").append(",");

        stringBuilder.append("\n");
		return stringBuilder.toString();
	}

	private boolean isWholeNumber(double d) {
        // For example, 87.0 is whole, 87.5 is not, and -1.0 also counts as whole.
        return d % 1.0d == 0.0d;
	}

	/**
	 * synchronized keeps threads apart, and writingCell catches a nested call on the same thread,
	 * which synchronized would let through.
	 */
	final synchronized boolean writeCellRow(RecordEvent recordEvent) {
		if (!cellWriteEnabled) return false;
		if (cellStream == null) return false;   //  Closed already!
		if (recordEvent == RecordEvent.TOUCH) {
			//  Skip a TOUCH row right after another TOUCH row

			if (this.exitReason == RecordEvent.TOUCH)
				return true;
		}
		
		if (writingCell) {
			Log.e("writeCellRow", "ERROR:  RE-ENTERED!");
			return false;
		}
		writingCell = true;
		//  Flag that we're inside to prevent re-entrance
		
		if (!writeCellString(buildCellRow(recordEvent))) {
			closeCellFile();   //  Failed to write for some reason: close the file and exit
			writingCell = false;
			return false;
		}
		
		// cellRowCount runs across files for the id column, while cellLineCount restarts with each
		// file.
		this.cellRowCount++;
		this.cellLineCount++;
		//  Success:  increment row count and file line count
		
		if (this.cellLineCount > 3333) {
			//  Line count exceeded: close this file and open a new one
			
			closeCellFile();
			openCellFile("cell");
		}
		
		// Recorded only for rows actually written.
		this.exitReason = recordEvent;
		
		writingCell = false;
		//  Flag that we're no longer inside this function
		
		return true;
	}
	
	/**
	 * Returns false when no file is open, so callers need no check of their own.
	 */
	final boolean writeCellString(String outString) {
		if (cellStream == null) return false;   //  Closed already!

		// getBytes uses the platform default charset, which is UTF-8 on Android.
		byte[] byteArray = outString.getBytes();
		try {
			cellStream.write(byteArray, 0, byteArray.length);
		} catch (IOException ioException) {
			Log.e("writeCellString", "File write failed", ioException);
			// The stream is closed and dropped after a failed write, so later calls return false
			// at once instead of writing to it again.
			closeCellFile();
			return false;
		}
		
		return true;
	}

	@SuppressWarnings("unused")
	private boolean writeCrashString(String outString) {
		
		byte[] byteArray = outString.getBytes();
		// Logged even when no crash file is open.
		Log.e("writeCrashString", outString);
		
		if (this.crashStream == null) return false;   //  Closed already!
			
		try {
			crashStream.write(byteArray, 0, byteArray.length);
		} catch (IOException ioException) {
			Log.e("writeCrashString", "File write failed", ioException);
			closeCrashFile();
			return false;
		}
		
		return true;
	}

	/**
	 * Uses the same re-entry rule as writeCellRow; the file rotates after 6666 rows.
	 */
	final synchronized boolean writeGpsRow(String outString) {

		if (gpsStream == null) return false;   //  Closed already!

		if (writingGps) {
			Log.e("writeGpsRow", "ERROR:  RE-ENTERED!");
			return false;
		}
		writingGps = true;
		//  Flag that we're inside to prevent re-entrance
		
		if (!writeGpsString(outString)) {
			closeGpsFile();   //  Failed to write: close the file and exit
			writingGps = false;
			return false;
		}

		// gpsRowCount runs across files, while gpsLineCount restarts with each file.
		this.gpsRowCount++;
		this.gpsLineCount++;

		if (this.gpsLineCount > 6666) {
			//  Line count exceeded: close this file and open a new one

			closeGpsFile();
			openGpsFile("gps");
		}
		
		writingGps = false;
		//  Flag that we're no longer inside this function

		return true;
	}
	
	private boolean writeGpsString(String outString) {
		
		if (gpsStream == null) return false;   //  Closed already!

		byte[] byteArray = outString.getBytes();
		try {
			gpsStream.write(byteArray, 0, byteArray.length);
		} catch (IOException ioException) {
			Log.e("writeGpsString", "File write failed", ioException);
			// writeGpsRow, the only caller, closes the file.
			return false;
		}
		
		return true;
	}

    private void initTextViews() {
    	if (debugEnabled) Log.d("initializetxt", "in [initializetxt()]...");
    	
    	// txt_message_8 holds the IP line; the other views follow their numbers.
    	this.line1View   = findViewById(R.id.txt_message_1);
    	this.line2View   = findViewById(R.id.txt_message_2);
    	this.line3View  = findViewById(R.id.txt_message_3);
    	this.line4View   = findViewById(R.id.txt_message_4);
    	this.line5View   = findViewById(R.id.txt_message_5);
    	this.line6View   = findViewById(R.id.txt_message_6);
    	this.line7View   = findViewById(R.id.txt_message_7);
    	this.ipView     = findViewById(R.id.txt_message_8);
    	this.line9View = findViewById(R.id.txt_message_9);
    	this.line10View  = findViewById(R.id.txt_message_10);
    	this.message11View = findViewById(R.id.txt_message_11);
    }

    @SuppressWarnings("SameParameterValue")
	final void showMessage(CharSequence message, int duration, int toneType) {
    	// Any message restores brightness and restarts the dim timer.
    	scheduleScreenDim();
    	
    	// A tone plays only when sound is on and toneType is positive; callers pass -1 or 0 for
    	// silence.
    	if (soundEnabled && toneType > 0)
    		playTone(toneType, 500);
    	Toast.makeText(this, message, duration).show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (debugEnabled) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
		// Kept for onMenuVersion, which shows or hides the debug item.
		this.optionsMenu = menu;

		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (debugEnabled) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");

		// The check marks are synced with the fields each time the menu opens.
		menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
		menu.findItem(R.id.menuTerrain).setChecked(terrainView);
		menu.findItem(R.id.menuCenter).setChecked(centering);
		menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
		menu.findItem(R.id.menuLongTime).setChecked(longTime);
		menu.findItem(R.id.menuCell).setChecked(cellWriteEnabled);
		menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
		menu.findItem(R.id.menuSound).setChecked(soundEnabled);

		// The airplane state is read live from settings.
		menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));

		menu.findItem(R.id.menuDebug).setChecked(debugDump);

		if (!debugEnabled) {
			menu.findItem(R.id.menuDebug).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);

		return true;
	}

	private void saveFiles() {
    	//  User has commanded a "Save" on one or both of the files

		if (cellWriteEnabled && this.cellStream != null)
			writeCellRow(RecordEvent.SAVE);

		// Each open log is closed, which makes it visible to the scanner, and a fresh timestamped
		// file is opened, so Save splits the log. The count shown is read after the close and
		// before the reopen resets it.
		if (this.cellStream != null) {
			closeCellFile();
			showMessage("Saved: " + cellLogDir + File.separator + this.cellFileName +
						" with " + this.cellLineCount + " lines",
					Toast.LENGTH_LONG, 7);
			openCellFile("cell");
		}
		
		if (this.gpsStream != null) {
			closeGpsFile();
			showMessage("Saved: " + gpsLogDir + File.separator + this.gpsFileName +
						" with " + this.gpsLineCount + " lines",
					Toast.LENGTH_LONG, 7);
			openGpsFile("gps");
		}
	}
	
	public void onMenuSave(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuSave", "Save " + ignored);
		saveFiles();
	}
	
	private void doExit() {
    	//  User has commanded an exit

		if (cellWriteEnabled && this.cellStream != null)
			writeCellRow(RecordEvent.EXIT);
		if (debugEnabled) Log.d("doExit", "leaving activity...");

		// Listeners are removed before exitApp ends the process.
		shutDown();
		exitApp(null, RecordEvent.EXIT);
	}

	public void onMenuExit(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuExit", "Exit " + ignored);
		doExit();
	}

	public void onMenuFlush(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuFlush", "" + ignored);
		// Only hides the action bar.
		this.actionBar.hide();
	}
    
	public void onMenuVersion(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuVersion", "Version " + ignored);
		// Post-increment means taps 1–3 do nothing, and from the fourth tap on each tap flips
		// debug mode.
		if (pendingCounter++ >= 3) {
			debugEnabled = !debugEnabled;
			
			this.optionsMenu.findItem(R.id.menuDebug).setVisible(debugEnabled);
		}
		showMessage(versionString(), Toast.LENGTH_LONG, -1);
	}

	public void onMenuSatellite(MenuItem item) {
		// The new state is the inverse of the item's current check.
		satelliteView = !item.isChecked();
		item.setChecked(satelliteView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

	public void onMenuTerrain(MenuItem item) {
		terrainView = !item.isChecked();
		item.setChecked(terrainView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

	private void recenterMap(String label, double lat, double lon) {
        // 0,0 is treated as no position, and the zoom is kept.
        if (lat != 0.0d || lon != 0.0d) {
	        LatLng recenterPoint = new LatLng(lat, lon);
			if (debugEnabled) Log.v(label, "recenterPoint LatLng " + recenterPoint);
	        map.moveCamera(CameraUpdateFactory.newLatLng(recenterPoint));
        }
	}
	
	public void onMenuCenter(MenuItem item) {
		this.centering = !item.isChecked();
		item.setChecked(this.centering);
		if (this.centering)
            recenterMap("onMenuCenter", latitude, longitude);
		item.setChecked(this.centering);
	}
	
	public void onMenuLargeStep(MenuItem item) {
		largeStep = !item.isChecked();
		item.setChecked(largeStep);
		// Re-requests LocationManager updates with the new minimum distance.
		updateGpsParams();
	}
	
	public void onMenuLongTime(MenuItem item) {
		longTime = !item.isChecked();
		item.setChecked(longTime);
		updateGpsParams();
	}
	
	public void onMenuCell(MenuItem item) {
		cellWriteEnabled = !item.isChecked();
		item.setChecked(cellWriteEnabled);
		// Opens a fresh log when enabled and closes the current one when disabled.
		if (cellWriteEnabled) {
			if (cellStream == null)
				openCellFile("cell");
		} else {
			if (cellStream != null)
				closeCellFile();
		}
		
	}
	
	public void onMenuGps(MenuItem item) {
		gpsWriteEnabled = !item.isChecked();
		item.setChecked(gpsWriteEnabled);
		if (gpsWriteEnabled) {
			if (gpsStream == null)
				openGpsFile("gps");
		} else {
			if (gpsStream != null)
				closeGpsFile();
		}
	}

	public void onMenuSound(MenuItem item) {
		soundEnabled = !item.isChecked();
		item.setChecked(soundEnabled);

		if (soundEnabled) {
			// Volume 100 is ToneGenerator.MAX_VOLUME.
			if (toneGenerator == null)
				toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		}
	}

	public void onMenuDebug(MenuItem item) {
		debugDump = !item.isChecked();
		item.setChecked(debugDump);
		applyDebugSettings();
	}

	private void applyDebugSettings() {

		// Both run on new threads and only log.
		logComparison(1, 2, 3, 4);
		runComparison(1, 2, 3, 4);
	}

	public void showVersion(MenuItem ignored) {
		showMessage("CellTracker " + versionString(), Toast.LENGTH_LONG, -1);
	}

	public void onMenuLegal(MenuItem ignored) {
    	if (checkPlayServices()) {
			showMessage("This may take a while...", Toast.LENGTH_LONG, -1);
            // This local handler shadows the field. The notice shows one second after the toast,
            // so the message appears first.
            Handler handler = new Handler(Looper.getMainLooper());
            //  Delay between message and action

            handler.postDelayed(legalNoticeTask, 1000);
        } else
            showVersion(ignored);
	}

	public void onMenuAirplane(MenuItem ignored) {

		startActivity(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS));
	}
	
	private static boolean isAirplaneModeOn(Context context) {

        // Settings.Global needs API 17.
        return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private String versionString() {
        return "Version 2.3.450 (450)  (release)" + (debugEnabled ? " (DBG)" : "");
	}
	
	final void exitApp(String reason, RecordEvent event) {
    	// The event row is written before both logs close and the settings are saved.
    	if (cellWriteEnabled) {
        	//  Record termination, then close the Cell file ...
			
			if (cellStream != null)
				writeCellRow(event);
		}
		
		if (cellStream != null) closeCellFile();
		if (gpsStream != null) closeGpsFile();
		
		saveState();

		if (debugEnabled) Log.i("exitApp", "******************************************** exitApp");
		
		// With a reason, the message shows and exitTask ends the process 10 s later; without one,
		// the process ends at once.
		if (reason != null) {
			showMessage("Exiting: " + reason, Toast.LENGTH_LONG, 11);
			handler.postDelayed(exitTask, 10 * 1000);
		} else {
	        System.runFinalization();
	        Runtime.getRuntime().exit(0);   //  Immediate death
		}
	}

	@SuppressWarnings({"deprecation"})
	private void updateGpsParams() {
		if (debugEnabled) Log.d("setGPSParams", "in [setGPSParams()]...");

		if (this.locationManager == null) return;
        
        // Existing updates are removed first, so the new interval and distance replace them.
        if (this.locationUpdating) {
			if (this.packageManager.checkPermission(
					Manifest.permission.ACCESS_FINE_LOCATION, this.packageName) == PackageManager.PERMISSION_GRANTED) {

				this.locationManager.removeUpdates(locationListener);
				this.locationManager.removeUpdates(locationListener);
				this.locationUpdating = false;
			} else
				Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
		}
        
        // 20 s or 5 s, and 100 m or 20 m, as in registerListeners.
        long minTime = longTime ? 20 * 1000 : 5 * 1000;
		
        float minDistance = largeStep ? 100f : 20f;
        if (debugEnabled) Log.d("setGPSParams", "GPS minDistance " + minDistance + " minTime " + minTime);
        if (!this.locationUpdating) {
			if (this.packageManager.checkPermission(
					Manifest.permission.ACCESS_FINE_LOCATION, this.packageName) == PackageManager.PERMISSION_GRANTED) {

				this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, locationListener);
				this.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, locationListener);
				this.locationUpdating = true;
			} else
				Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
        }
    }

	/**
	 * Codes 0–3 have names; others print as "Unknown PhoneType n".
	 */
	private String phoneTypeName(int phoneTypeCode) {
		switch(phoneTypeCode) {
			case TelephonyManager.PHONE_TYPE_NONE:
				return "NONE";
			case TelephonyManager.PHONE_TYPE_GSM:
				return "GSM";
			case TelephonyManager.PHONE_TYPE_CDMA:
				return "CDMA";
			case TelephonyManager.PHONE_TYPE_SIP:
				return "SIP";
			default:
				return "Unknown PhoneType " + phoneTypeCode;
		}
	}

    /**
     * Returns the text after the last dot, so "android.intent.action.SCREEN_ON" gives "SCREEN_ON".
     * No dot, or a trailing dot, returns the input unchanged.
     */
    final String simpleName(String str) {
        int length = str.length();
        int dot = str.lastIndexOf('.');
        if (dot >= 0 && (dot + 1) < length) {
            try {
                return str.substring(dot + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds", e);
            }
        }
        return str;
    }

    final String describeServiceState(int n) {
        switch (n) {
            case LocationProvider.AVAILABLE:
                return "Available";
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return "Temporarily unavailable";
            case LocationProvider.OUT_OF_SERVICE:
                return "Out of service";
        }
        return "unknown " + n;
    }

    final String getNetworkTypeName(int n) {
        if (getNetworkTypeMethod != null) {
            try {
                // Strips a "CDMA - " prefix and shortens "EvDo rev. A" to "EvDo A". Without the
                // hidden method, or when the call fails, the result is "unknown".
                String name = (String) getNetworkTypeMethod.invoke(telephonyManager, n);
                if (name.startsWith("CDMA - ")) {
                    name = name.substring(7);
                }
                if (name.startsWith("EvDo rev. ")) {
                    return "EvDo " + name.substring(10);
                }
                return name;
            } catch (SecurityException ex) {
                Log.e("decodeNetworkType", "SecurityException", ex);
            } catch (InvocationTargetException ex) {
                Log.e("decodeNetworkType", "InvocationTargetException", ex);
            } catch (IllegalAccessException ex) {
                Log.e("decodeNetworkType", "IllegalAccessException", ex);
            } catch (IllegalArgumentException ex) {
                Log.e("decodeNetworkType", "IllegalArgumentException", ex);
            } catch (Exception ex) {
                Log.e("decodeNetworkType", "Exception", ex);
            }
        }
        return "unknown";
    }

    final String decodeConnectionState(int i) {
        String s;
        switch (i) {
            case TelephonyManager.DATA_DISCONNECTED:
                s = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                s = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                s = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                s = "suspended";
                break;
            default:
                s = "unknown";
                break;
        }
        // For example, 2 gives "connected (2)".
        s = s + " (" + i + ")";
        return s;
    }

    private boolean is2G(int n) {
        // UNKNOWN is replaced by the live network type before matching; is3G and isLte do the
        // same.
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_EDGE ||
                n == TelephonyManager.NETWORK_TYPE_GPRS ||
                n == TelephonyManager.NETWORK_TYPE_IDEN ||
                n == TelephonyManager.NETWORK_TYPE_CDMA ||
                n == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    private boolean is3G(int n) {
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_UMTS ||
                n == TelephonyManager.NETWORK_TYPE_HSDPA ||
                n == TelephonyManager.NETWORK_TYPE_HSUPA ||
                n == TelephonyManager.NETWORK_TYPE_HSPA ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                n == TelephonyManager.NETWORK_TYPE_HSPAP ||
                n == TelephonyManager.NETWORK_TYPE_EHRPD;
    }

    private boolean isLte(int n) {
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_LTE;
    }

    private int getNetworkClass(int n) {
        if (getNetworkClassMethod != null) {
            Integer result;
            try {
                // Adds 1 to the hidden method's result. The fallback below classifies the type
                // only when that method is absent or the call throws.
                result = (Integer) getNetworkClassMethod.invoke(telephonyManager, n);
                return result.intValue() + 1;
            } catch (SecurityException ex) {
                Log.e("decodeNetworkClass", "SecurityException", ex);
            } catch (InvocationTargetException ex) {
                Log.e("decodeNetworkClass", "InvocationTargetException", ex);
            } catch (IllegalAccessException ex) {
                Log.e("decodeNetworkClass", "IllegalAccessException", ex);
            } catch (IllegalArgumentException ex) {
                Log.e("decodeNetworkClass", "IllegalArgumentException", ex);
            } catch (Exception ex) {
                Log.e("decodeNetworkClass", "Exception", ex);
            }
        }
        // Fallback: 4 for LTE, 3 for the 3G types, 2 for the 2G types, and 0 otherwise.
        if (isLte(n)) {
            return 4;
        } else if (is3G(n)) {
            return 3;
        } else if (is2G(n)) {
            return 2;
        }
        return 0;
    }

    final void requestMmapLocation(final int mcc, final int sid, final int nid, final int bid, final int type) {
        String method = null;
        // The cached result is cleared at once, so no earlier result is drawn for the new cell.
        cachedLongitude = 0;
        cachedLatitude = 0;
        if (debugEnabled) {
            if (type == TelephonyManager.PHONE_TYPE_GSM) {
                method = "MCC " + mcc + " MNC " + sid + " LAC " + nid + " CID " + bid + " GSM";
            } else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
                method = "MCC " + mcc + " SID " + sid + " NID " + nid + " BID " + bid + " CDMA";
            } else {
                method = "MCC " + mcc + " MNC " + sid + " TAC " + nid + " CID " + bid + " LTE";
            }
            Log.d("requestMmapLocation", method);
        }
        if (sid <= 0 || nid <= 0 || bid <= 0 || nid == 65535 || bid == 65535 || nid == Integer.MAX_VALUE || bid == Integer.MAX_VALUE) {
            method = "Bad cell ID " + method;
            if (debugEnabled) {
                Log.w("requestMmapLocation", method);
            }
            mmapRequest++;
            resultCode = 9;
            updateMmapLine(resultCode, type);
            updateCatMarker(false, cellDirection, type);
            return;
        }
        // The MCC is not part of the repeat check.
        if (bid == lastBid && nid == lastNid &&  sid == lastSid) {
            method = "Ignoring repeated MMAP request " + method;
            if (debugEnabled) {
                Log.w("requestMmapLocation", method);
            }
            return;
        }

        lastSid = sid;
        lastNid = nid;
        lastBid = bid;
        // The number captured here is compared before sending and again before drawing.
        final int request = ++mmapRequest;
        Runnable readFromConn = new Runnable() {
            @Override
            public void run() {
                String method = "requestMmapLocation";
                // A later cell's request replaces this one before it is sent.
                if (request != mmapRequest) return;
                try {
                    URL url = new URL(mapUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    try {
                        httpURLConnection.setConnectTimeout(10000);
                        httpURLConnection.setReadTimeout(10000);
                        httpURLConnection.setDoOutput(true);
                        // Uses chunked streaming with the default chunk size, since no body length
                        // is set in advance.
                        httpURLConnection.setChunkedStreamingMode(0);
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            if (debugDump) logRequest(httpURLConnection);
                            writeMmapRequest(outputStream, mcc, sid, nid, bid, type);
                            if (debugDump) logHeaders(httpURLConnection);
                            if (debugDump) logResponse(httpURLConnection);
                            InputStream inputStream = httpURLConnection.getInputStream();
                            try {
                                if (debugDump) logResponse(httpURLConnection);
                                // A well-formed reply sets resultCode to the server's code.
                                resultCode = readMmapResponse(inputStream);
                            } catch (Exception e) {
                                // Any failure maps to a status code through classifyException.
                                resultCode = classifyException(e);
                                Log.e(method, "HTTP in", e);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception ex) {}
                            }
                        } catch (Exception e) {
                            resultCode = classifyException(e);
                            Log.e(method, "HTTP out", e);
                        } finally {
                            try {
                                outputStream.close();
                            } catch (Exception ex) {}
                        }
                    } catch (Exception e) {
                        resultCode = classifyException(e);
                        Log.e(method, "HTTP connection", e);
                    } finally {
                        // disconnect runs whether or not the exchange succeeded.
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    resultCode = classifyException(e);
                    Log.e(method, "HTTP URL", e);
                }
                // The view and log updates run on the handler's thread; resultCode is read there
                // after this thread has written it, and no other lookup writes it until a later
                // cell's request makes this reply stale.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, since a newer request may have started
                        // while this one was on the network.
                        if (request != mmapRequest) return;
                        updateMmapLine(resultCode, type);
                        updateCatMarker(resultCode == 0, cellDirection, type);
                        if (cellWriteEnabled && cellStream != null) writeCellRow(RecordEvent.MMAP);
                    } // run
                }); // post
            } // run  HTTP
        }; // Runnable
        // Each request gets its own thread; a thread created while another holds the lock waits
        // for it.
        Thread thread = new Thread(() -> {
            synchronized (mmapLock) {
                readFromConn.run();
            }
        });
        thread.start();
    } // requestMmapLocation
    private void logHeaders(HttpURLConnection connect) {
        if (!debugEnabled) return;
        int len = connect.getContentLength();
        String ctype = connect.getContentType();
        long date = connect.getDate();
        Log.d("showHeader", "Content length: " + len + " type: " + ctype + " date: " + date);
        // Reads at most 32 headers, stopping at the first null key.
        for (int i = 0; i < 32; i++) {
            String key = connect.getHeaderFieldKey(i);
            if (key == null) break;
            String value = connect.getHeaderField(i);
            date = connect.getHeaderFieldDate(key, -1);
            if (date == -1) Log.d("showHeader",
                    "Header " + i + ":  key: " + key + " value: " + value);
            else Log.d("showHeader",
                    "Header " + i + ":  key: " + key + " value: " + value + "  date: " + date);
        }
    }
    private void logResponse(HttpURLConnection connect) {
        try {
            // The response code and message are logged only in debug mode.
            int respCode = connect.getResponseCode();
            String RespMsg = connect.getResponseMessage();
            if (debugEnabled) Log.d("ShowResponse", "Response code: " + respCode + " message: " + RespMsg);
        } catch (Exception ex) {
            Log.e("ShowResponse", "Exception" + ex);
        }
    }

    private void logRequest(HttpURLConnection connect) {
        String method = connect.getRequestMethod();
        URL url = connect.getURL();
        if (debugEnabled) Log.d("showRequest", "Got output stream - request: " + method + " URL: " + url);
    }

    int classifyException(Exception e) {
        // Subclasses are tested before IOException, so a SocketTimeoutException gives 4 (TIMEOUT)
        // rather than 8. Non-I/O exceptions give 2 (ERROR).
        if (e instanceof SocketTimeoutException) return 4;
        if (e instanceof ProtocolException) return 6;
        if (e instanceof EOFException) return 7;
        if (e instanceof IOException) return 8;
        return 2;
    }

    private int readMmapResponse(InputStream inputStream) throws IOException {
        DataInputStream data = new DataInputStream(inputStream);
        // Reads a big-endian header short and byte; a mismatch is only logged.
        short n1r = (short) data.readShort();
        byte n2r = data.readByte();
        if (n1r != mmapHeaderShort || n2r != mmapHeaderByte) {
            Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + mmapHeaderShort + " " + mmapHeaderByte);
        }
        // Stored in the shared field as well as returned.
        resultCode = data.readInt();
        int latitude, longitude;
        if (resultCode == 0) {
            // Coordinates come in millionths of a degree, so 45123456 gives 45.123456. The int
            // after the accuracy is read and dropped, and then a length-prefixed UTF string
            // follows.
            latitude = data.readInt();
            longitude = data.readInt();
            accuracyMeters = data.readInt();
            data.readInt();
            String address = data.readUTF();
            if (address.length() > 0) {
                Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + latitude + " " + longitude + " " + address);
            }
            cachedLatitude = ((double) latitude) / 1000000.;
            cachedLongitude = ((double) longitude) / 1000000.;
        } else {
            Log.e("readMmapData", "Bad MMAP return error code " + resultCode);
            // Any non-zero code zeroes the cached position and accuracy.
            accuracyMeters = 0;
            cachedLongitude = 0;
            cachedLatitude = 0;
        }
        if (debugDump && debugEnabled) {
            Log.d("readMmapData", "end of readMmapData");
        }
        return resultCode;
    }
    // end of readMmapResponse

    /**
     * Compose outgoing MMAP message. Numbers are packed in big-endian order.
     *
     * @param op           stream the message is written to.
     * @param mcc          mobile country code.
     * @param sid          SID, or MNC for GSM and LTE.
     * @param nid          NID, or LAC / TAC for GSM and LTE.
     * @param bid          BID, or cell ID for GSM and LTE.
     * @param network_type is GSM, CDMA, or LTE
     * @throws IOException if there is an OutputStream write failure
     */
    private void writeMmapRequest(OutputStream op, int mcc, int sid, int nid, int bid, int network_type) throws IOException {
        // GSM and LTE both send radio type 0, and CDMA sends 4.
        if (network_type == TelephonyManager.PHONE_TYPE_GSM) {
            mmapRadioType = 0;
        } else if (network_type == TelephonyManager.PHONE_TYPE_CDMA) {
            mmapRadioType = 4;
        } else {
            mmapRadioType = 0;
        }
        if (debugEnabled) Log.d("writeMmapData", "MCC: " + mcc + " SID: " + sid + " NID: " + nid + " BID: " + bid +
                (network_type == TelephonyManager.PHONE_TYPE_GSM ? "(GSM)" :
                        network_type == TelephonyManager.PHONE_TYPE_CDMA ? "(CDMA)" : "(LTE)"));
        // DataOutputStream writes big-endian, and writeUTF prefixes each string with a two-byte
        // length.
        DataOutputStream sb = new DataOutputStream(op);
        sb.writeShort(mmapHeaderShort);
        sb.writeLong(0);
        sb.writeUTF("us");
        sb.writeUTF("Motorola Nexus 6");
        sb.writeUTF("1.0");
        sb.writeUTF("Web");
        sb.writeByte(mmapHeaderByte);
        sb.writeInt(0);
        sb.writeInt(0);
        sb.writeInt(mmapRadioType);
        sb.writeUTF("");
        // The ids follow in bid, nid, sid, mcc order; a negative sid is sent as 0.
        sb.writeInt(bid);            // base station / cell id
        sb.writeInt(nid);            // network / area id
        if (sid < 0) sb.writeInt(0);
        else sb.writeInt(sid);            // system id / MNC
        sb.writeInt(mcc);            // mobile country code
        sb.writeInt(-1);
        sb.writeInt(0);
        // flush pushes the buffered bytes into the chunked stream before the response is read.
        sb.flush();
        if (debugDump && debugEnabled)
            Log.d("writeMmapData", "end of writeMmapData");
    }


    private void logComparison(final int a, final int b, final int c, final int d) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.w("myMethodL", "a " + a + " b " + b + " c " + c + " d " + d);
                // Logs the message only when each neighbouring pair differs, as with 1, 2, 3, 4.
                if (a != b && b != c && c != d) {
                    Log.w("myMethodL", "myMethodL is producing the correct result!");
                }
            }
        };
        Thread reader = new Thread(r);
        reader.start();
    }

    private void runComparison(int a, int b, int c, int d) {
        // Hands the four values to a ComparisonRunner on its own thread.
        ComparisonRunner slave = new ComparisonRunner(this, "myMethodR", a, b, c, d);
        Thread reader = new Thread(slave);
        reader.start();
    }

    private String getLocalIp() {
        try {
            // Returns the first non-loopback address containing a dot, so IPv6 addresses are
            // passed over; returns null when there is none or on error.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                Enumeration<InetAddress> ips = anInterface.getInetAddresses();
                while (ips.hasMoreElements()) {
                    InetAddress ip = ips.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        localIp = ip.getHostAddress();
                        if (localIp.indexOf('.') >= 0) return localIp;
                    }
                } // while ips
            } // while interfaces

        } catch (SocketException ex) {
            Log.e("getAndroidIP", "SockedException in getting local IP", ex);
            return null;
        }
        return null;
    }

    private void fetchPublicIp() {
        Runnable reader = new Runnable() {
            @Override
            public void run() {
                String method = "getCurrentIP";
                // Cleared first, so updateIpLine shows the MCC:MNC text if this fetch fails.
                publicIp = null;
                try {
                    URL url = new URL(ipCheckUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    try {
                        httpURLConnection.setConnectTimeout(10000);
                        InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        try {
                            // A single read of up to 32 bytes; a trailing newline is dropped.
                            byte[] bytes = new byte[32];
                            int length = inputStream.read(bytes);
                            if (bytes[length - 1] == '\n') length--;
                            publicIp = new String(bytes, 0, length);
                            if (debugEnabled) Log.v(method, "returned " + publicIp +
                                    " (" + length + ")");
                        } catch (Exception ex) {
                            Log.e(method, "HTTP read", ex);
                            return;
                        } finally {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {}
                        }
                    } catch (Exception ex) {
                        Log.e(method, "HTTP connection", ex);
                        return;
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception ex) {
                    Log.e(method, "HTTP URL", ex);
                    return;
                }
                // The line is redrawn on the main thread only after a successful read.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIpLine();
                    } // run
                }); // post
            } // run
        }; // Runnable
        Thread thread = new Thread(reader);
        thread.start();
    } // fetchPublicIp

    /**
     * Subtracts ((input >>> 8) / 1000) × 1000, shifted left 8 bits, from input, then splits the
     * remainder into six nibbles. Only when nibbles 5 and 1 are zero is a value built from nibbles
     * 4, 0, 3 and 2, so 0x10203 gives 0x1302; otherwise the result is -1.
     */
    private int unpackCellId(int input) {
        int[] Ry = new int[6];
        int before = input;
        input = input >>> 8;
        input = (input / 1000) * 1000;
        before -= (input << 8);
        for (int i = 0; i < 6; i++) {
            Ry[i] = before & 0xf;
            before = before >>> 4;
        }
        if (Ry[5] == 0 && Ry[1] == 0) {
            return (Ry[4] << 12) | (Ry[0] << 8) | (Ry[3] << 4) | Ry[2];
        }
        return -1;
    }
}
