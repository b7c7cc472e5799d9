package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This activity shows the map, tracks cell, network and location data, and writes cell, GPS and
 * crash logs.
 */
public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        com.google.android.gms.common.api.d,
        com.google.android.gms.common.api.c {
    private static String baseStationFileName = "base_station_coordinates.csv";
    static boolean debugEnabled = false;
    private static boolean apiConnectEnabled = true;
    private static boolean fineLocationGranted = false;
    private static boolean cellLogEnabled = false;
    static boolean cellLogEnabled2 = true;
    static boolean gpsWriteEnabled = true;
    static boolean cellInfoPolling = true;
    static boolean locationUpdatesEnabled = true;
    static boolean soundEnabled = false;
    private static final int[] cdmaTypeCodes = new int[]{4106};
    static double latitude = 0.0d;
    static double longitude = 0.0d;
    public static File appDir = null;
    public static File cellDir = null;
    public static File gpsDir = null;
    public static File crashLogDir = null;
    private static final String[] compassLabels = new String[]{"  ", "SW", "NW", "E "};
    private double baseLatitude;
    private double baseLongitude;
    private File cellLogFile;
    private File crashFile;
    double cachedLatitude;
    double cachedLongitude;
    float batteryVoltage;
    private File gpsFile;
    int accuracyMeters;
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;
    private ActionBar actionBar;
    boolean baseStationFlag;
    private boolean centering = true;
    private GoogleMap map = null;
    boolean cellInfoPending = false;
    private boolean receiverRegistered = false;
    private SharedPreferences preferences = null;
    private PackageManager packageManager = null;
    private String packageName = null;
    private TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    private int baseStationCount = -1;
    private BaseStationLoader baseStations = null;
    private int phoneType = 0;
    int cellRegistration = 0;
    private String networkCountryIso = "";
    private String networkOperator = "";
    private String carrierName = "";
    int networkMcc = -1;
    int networkMnc = -1;
    int simMcc = -1;
    int simMnc = -1;
    boolean gsmPhone = false;
    boolean cellReceived = false;
    int cdmaSid = 0;
    int cdmaNid = 0;
    int baseStationId = 0;
    int cellPci = 0;
    int cdmaLatitude = Integer.MAX_VALUE;
    int gsmLac = 0;
    int gsmCid = 0;
    int evdoDbm = 0;
    int evdoSnr = 0;
    boolean fixAltitudeValid = false;
    private boolean statusFlag = false;
    private String localIp = null;
    private String ipAddressOther = null;
    ConnectivityManager connectivityManager = null;
    int cellMcc = -1;
    int cellMnc = -1;
    int areaCode = 0;
    int cellId = 0;
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    int networkType = 0;
    private LocationManager locationManager = null;
    private boolean locationUpdating = false;
    double lastLat = 0.0d;
    private double distanceDelta = 0.0d;
    private float zoomLevel = 11.0f;
    private boolean satelliteView = false;
    private boolean terrainView = false;
    private boolean largeStep = false;
    private boolean longTime = false;
    long lastFixTime = 0;
    private boolean gnssStatusRegistered = false;
    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;
    private int cellRowCount = 0;
    private int cellLineCount = 0;
    private int gpsLineCount = 0;
    private int catRowCount = 0;
    private boolean writeFlag = false;
    Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private com.google.android.gms.common.api.a apiClient = null;
    private Method currentPhoneTypeMethod = null;
    private Field lteRsrpField = null;
    private Field cdmaNidField = null;
    private Field cdmaBidField = null;
    private Field cdmaLatField = null;
    private Field cdmaBidField2 = null;
    Marker cellMarker = null;
    Marker catMarker = null;
    Circle accuracyCircle = null;
    private int cellUpdates = 0;
    private int activeSetIndex = 0;
    private int updateCount = 0;
    /**
     * Clearing the pending flag after processing lets the next onResume schedule another poll.
     */
    Runnable cellInfoRunnable = () -> {
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        cellInfoPending = false;
    };
    BroadcastReceiver batteryReceiver = new SystemStateReceiver(this);
    private PhoneStateListener phoneListener = new CellPhoneStateListener(this);
    private LocationListener locationListener = new TrackerLocationListener(this);
    private GnssStatus.Callback gnssCallback = null;

    /**
     * Returns false when no file is open or the close fails. The stream is nulled on both paths,
     * so a later open never reuses a closed stream. The media scan runs only after a successful
     * close.
     */
    private boolean closeCellFile() {
        if (cellStream == null)
            return false;
        try {
            cellStream.close();
            if (debugEnabled) Log.d("closeCellFile", "Closed: " + cellDir + File.separator + cellFileName + " with " + cellLineCount + " rows");
        } catch (IOException e) {
            Log.e("closeCellFile", "Cell data file close failed", e);
            cellStream = null;
            return false;
        }
        cellStream = null;
        makeFileDiscoverable(cellLogFile);
        return true;
    }

    /**
     * This follows the same contract as closeCellFile, for the GPS log.
     */
    private boolean closeGpsFile() {
        if (gpsStream == null)
            return false;
        try {
            gpsStream.close();
            if (debugEnabled) Log.d("closeGpsFile", "Closed: " + gpsDir + File.separator + gpsFileName + " with " + gpsLineCount + " rows");
        } catch (IOException e) {
            Log.e("closeGpsFile", "GPS file close failed", e);
            gpsStream = null;
            return false;
        }
        gpsStream = null;
        makeFileDiscoverable(gpsFile);
        return true;
    }

    /**
     * This follows the same contract as closeCellFile, for the crash log.
     */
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

    /**
     * Each service is fetched only once. Later calls keep the existing instances.
     */
    private void initSystemServices() {
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (connectivityManager == null)
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    /**
     * The result is in metres.
     */
    public float distanceBetween(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    // initial bearing from the first point to the second, as one of eight compass points
    public String compassDirection(double lat1, double lon1, double lat2, double lon2) {
        // "N" appears twice so that bearings from 337.5 up to 360 land on index 8 instead of
        // running past the end of the array.
        String[] directions = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
        float[] results = new float[2];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        float bearing = results[1];
        // Bearing is in -180..180, so negatives are shifted into 0..360 and 22.5 is added to
        // centre each 45-degree sector. For example, -10 becomes 350, and (350 + 22.5) / 45 = 8.27
        // gives index 8, which is the second "N". A bearing of 100 gives (100 + 22.5) / 45 = 2.72,
        // which is index 2, "E".
        return directions[(int) (((bearing < 0.0f ? bearing + 360.0f : bearing) + 22.5) / 45.0)];
    }

    final void updateCellMarker(boolean show, int color, int type) {
        if (show) {
            String label;
            if (type == 1) {// GSM
                // The label prefers the cell's own MCC:MNC, then the registered network's pair,
                // and otherwise shows the area and cell alone. For example, "310:260  1234:5678".
                if (cellMcc > 0 && cellMnc > 0)
                    label = cellMcc + ":" + cellMnc + "  " + gsmLac + ":" + gsmCid;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + gsmLac + ":" + gsmCid;
                else
                    label = gsmLac + ":" + gsmCid;
            } else if (type == 2) {// CDMA
                label = cdmaSid + ":" + cdmaNid + ":" + baseStationId;
            } else {
                if (cellMcc > 0 && cellMnc > 0)
                    label = cellMcc + ":" + cellMnc + "  " + areaCode + ":" + cellId;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + areaCode + ":" + cellId;
                else
                    label = areaCode + ":" + cellId;
            }
            showCellMarker(baseLatitude, baseLongitude, label, color);
        } else {
            clearCellMarker();
        }
    }

    private void updateCatMarker(boolean show, int color, int type) {
        if (show) {
            String label;
            if (type == 1) {// GSM
                // The label rules match updateCellMarker, but the marker is placed at the cached
                // fix with its accuracy radius.
                if (cellMcc > 0 && cellMnc > 0)
                    label = cellMcc + ":" + cellMnc + "  " + gsmLac + ":" + gsmCid;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + gsmLac + ":" + gsmCid;
                else
                    label = gsmLac + ":" + gsmCid;
            } else if (type == 2) {// CDMA
                label = cdmaSid + ":" + cdmaNid + ":" + baseStationId;
            } else {
                if (cellMcc > 0 && cellMnc > 0)
                    label = cellMcc + ":" + cellMnc + "  " + areaCode + ":" + cellId;
                else if (networkMcc > 0 && networkMnc > 0)
                    label = networkMcc + ":" + networkMnc + "  " + areaCode + ":" + cellId;
                else
                    label = areaCode + ":" + cellId;
            }
            showCatMarker(cachedLatitude, cachedLongitude, label, color, accuracyMeters);
        } else {
            clearCatMarker();
        }
    }

    private void clearCellMarker() {
        if (cellMarker != null)
            cellMarker.a();
        cellMarker = null;
    }

    /**
     * The accuracy circle is removed together with the marker, so neither outlives the other.
     */
    private void clearCatMarker() {
        if (catMarker != null)
            catMarker.a();
        catMarker = null;
        if (accuracyCircle != null)
            accuracyCircle.a();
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
        // Screen size in inches is pixels divided by dpi on each axis. For example, 1080 x 1920 at
        // 420 dpi gives 2.57" x 4.57", a diagonal of about 5.25". This is computed even when
        // logging is off.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        float widthInches = widthPixels / xdpi;
        float heightInches = heightPixels / ydpi;
        float diagonalInches = (float) Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (debugEnabled) Log.i("getDeviceInfo", "Screen  " + widthPixels + " x " + heightPixels + " (" + xdpi + " x " + ydpi + " dpi) (" + widthInches + "\" x " + heightInches + "\" diag " + diagonalInches + "\")");
    }

    final void updatePhoneType() {
        if (telephonyManager == null)
            return;
        phoneType = telephonyManager.getPhoneType();
        // When the reflected method is available, its result replaces the getPhoneType() value. If
        // the call throws, the plain getPhoneType() value stays.
        if (currentPhoneTypeMethod != null) {
            try {
                phoneType = ((Integer)currentPhoneTypeMethod.invoke(telephonyManager)).intValue();
                if (debugEnabled) Log.i("getPhoneType", "CurrentPhoneType " + phoneTypeName(phoneType));
            } catch (Exception e) {
                if (debugEnabled) Log.e("getPhoneType", "CurrentPhoneType", e);
            }
        }
        // 1 is TelephonyManager.PHONE_TYPE_GSM.
        gsmPhone=(phoneType==1);
        cellRegistration=phoneType;
    }

    final void logSimInfo() {
        if (telephonyManager == null)
            return;
        String simCountryCode=telephonyManager.getSimCountryIso();
        String simOperator=telephonyManager.getSimOperator(); // MCCMNC of provider
        String simOperatorName=telephonyManager.getSimOperatorName();
        if (debugEnabled) Log.d("getPhoneInfo", "SimOperator: \""+simOperator+"\" SimOperatorName: \""+simOperatorName+"\" SimCountryCode: \"" +simCountryCode+"\"");
        parseOperator(simOperator, true);
        if (debugEnabled) Log.d("getPhoneInfo", "SIM PhoneType: "+phoneTypeName(phoneType) +" MCC:MNC "+simMcc+":"+ simMnc);
    }

    /**
     * This has no null check on telephonyManager, unlike its neighbours, so it must only run after
     * the service has been obtained.
     */
    final void updateNetworkInfo() {
        networkCountryIso = telephonyManager.getNetworkCountryIso();

        networkOperator = telephonyManager.getNetworkOperator(); // MCCMNC of the registered network
        carrierName = telephonyManager.getNetworkOperatorName();
        if (carrierName.equals("Searching for Service"))
            showMessage(carrierName, 1, 2);

        if (debugEnabled) Log.d("getRegisteredInfo", "NetworkOperator: \""+networkOperator+"\" NetworkOperatorName: \""+carrierName+"\" NetworkCountryCode: \"" + networkCountryIso + "\"");
        parseOperator(networkOperator, false);
        if (debugEnabled) Log.d("getRegisteredInfo", "Network PhoneType: "+ phoneTypeName(phoneType) +" MCC:MNC "+ networkMcc +":"+ networkMnc);

        networkType=telephonyManager.getNetworkType();
        if (debugEnabled) Log.d("getRegisteredInfo", "Network Data: " +getNetworkTypeName(networkType)+ " ("+networkType+")");

        // 13 is TelephonyManager.NETWORK_TYPE_LTE. Off LTE, every LTE metric is reset to -1 and
        // the lines are redrawn, so the last LTE readings are not left on screen.
        if (networkType!=13) {
            lteCqi =-1;
            lteRssnr =-1;
            lteRsrq =-1;
            lteRsrp =-1;
            lteSignalStrength =-1;
            updateLteLine();
            updateStatusLine(true, false);// refresh to clear values
        } else {
            cellReceived=true;
        }
    }

    // first three digits are the MCC, the rest is the MNC
    private int parseOperator(String s, boolean fromSim) {
        int mcc=-1;
        int mnc=-1;
        int len=s.length();
        // An empty string returns -1 and leaves the previous SIM or network values untouched.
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
        // The SIM pair and the registered-network pair are stored separately, so roaming can show
        // two different MCC:MNC values.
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
        // From Lollipop, every network is listed. Before that, the mobile, Wi-Fi and active
        // networks are queried one by one.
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
     * Returns "no connection" for null. Otherwise the result looks like "NetType: MOBILE LTE
     * (available) (connected) state: CONNECTED ". Verbose adds extra info, reason and details only
     * when present.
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

    /**
     * The public IP lookup runs even when no local address was found.
     */
    final void logIpInfo() {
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
        // The call is made only when the API connection is enabled and a client exists, before
        // super.onStart().
        if (apiConnectEnabled && apiClient!=null && !apiClient.g())
            apiClient.e();
        super.onStart();
    }

    @Override
    public void onResume() {
        if (debugEnabled) Log.d("onResume", "in [onResume()]...");
        super.onResume();
        // Preferences are restored first because ensureRecording and registerListeners read the
        // restored write flags.
        restoreState();
        if (soundEnabled && toneGenerator==null)
            toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
        if (cellLogEnabled) ensureRecording();
        scheduleScreenDim();
        if (fineLocationGranted) registerListeners();
        // The flag is set to true on both branches, so a second resume logs the error and does not
        // register the receiver twice.
        if (!receiverRegistered) {
            registerBatteryReceivers();
        } else {
           Log.e("onResume", "broadcastReceiver already registered!");
        }
        receiverRegistered=true;
        // The -1 sentinel makes the base station file load once per activity instance. A negative
        // result from load() leaves the sentinel, so the load is tried again on the next resume.
        if (baseStationCount<0) {
            baseStations = new BaseStationLoader(baseStationFileName);
            baseStationCount = baseStations.load();
            if (debugEnabled) Log.i("onResume", "nBaseStations "+baseStationCount);
        }
        updatePhoneType();
        logSimInfo();
        logNetworkInfo();
        updateNetworkInfo();
        logIpInfo();

        if (cellInfoPolling) {
            // Only one delayed cell-info request is kept pending. The runnable clears
            // cellInfoPending itself, and removeCallbacks drops any stray earlier post before the
            // new one is queued.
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

    /**
     * This opens whichever enabled log is not yet open, then marks the return to foreground with a
     * RESUME row in the cell log.
     */
    private void ensureRecording() {
        if (!cellLogEnabled) return;
        if (cellLogEnabled2 && cellStream == null)
            openCellFile("cell");
        if (gpsWriteEnabled && gpsStream ==null)
            openGpsFile("gps");
        if (cellLogEnabled2 && cellStream !=null)
            writeCellRow(RecordEvent.RESUME);
    }

    final void registerListeners() {
        // Each registration is guarded by its own flag, so repeated resumes never add the same
        // listener twice.
        if (telephonyManager!= null && !phoneListening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
                    |PhoneStateListener.LISTEN_CELL_LOCATION
                    |PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    |PhoneStateListener.LISTEN_CELL_INFO
            );
            phoneListening=true;
        }

        // LocationManager updates are used only when the API connection is disabled. Both GPS and
        // network providers feed the same listener.
        if (!apiConnectEnabled && locationManager != null && !locationUpdating) {
            // The intervals are 5 s and 20 m by default, or 20 s and 100 m when longTime and
            // largeStep are set.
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

        if (locationManager != null && gpsWriteEnabled && !gnssStatusRegistered) {//register the gps status if enabled in settings
            // GnssStatus callbacks exist only from API 24 (N). Older releases fall back to the
            // GpsStatus listener. The callback is created lazily on first use.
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

    /**
     * One receiver handles battery, power, airplane mode, connectivity and location provider
     * broadcasts, with one registration per action.
     */
    private void registerBatteryReceivers() {
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(batteryReceiver, new IntentFilter("android.intent.action.AIRPLANE_MODE"));
        registerReceiver(batteryReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(batteryReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
        // MODE_CHANGED is only available from API 19.
        if (Build.VERSION.SDK_INT >= 19)
            registerReceiver(batteryReceiver, new IntentFilter("android.location.MODE_CHANGED"));
    }

    private String describeState() {// debug
        return " Zoom: "+zoomLevel+" Satellite: "+satelliteView+" Terrain: "+terrainView+" Center: "+centering+" LongTime: "+longTime+" LargeStep: "+largeStep
                +" CellWrite: "+cellLogEnabled2+" GpsWrite: "+ gpsWriteEnabled +" Sound: "+soundEnabled
                +" Latitude: "+latitude+" Longitude: "+longitude;
    }

    /**
     * The map's current zoom, when a map exists, is written along with the view, recording and
     * position settings. apply() writes asynchronously.
     */
    private void saveState() {
        if (preferences==null) preferences=getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (map!=null)
            zoomLevel = map.a().d_2;
        editor.putFloat("Zoom", zoomLevel);
        editor.putBoolean("Satellite", satelliteView);
        editor.putBoolean("Terrain", terrainView);
        editor.putBoolean("Centering", centering);
        editor.putBoolean("LongTime", longTime);
        editor.putBoolean("LargeStep", largeStep);
        editor.putBoolean("CellWrite", cellLogEnabled2);
        editor.putBoolean("GpsWrite", gpsWriteEnabled);
        editor.putBoolean("Sound", soundEnabled);
        // Coordinates are stored as float, which keeps about 7 significant digits. Near longitude
        // 100, one float step is about 7.6e-6 degrees, under a metre.
        editor.putFloat("Latitude", (float)latitude);
        editor.putFloat("Longitude", (float)longitude);
        editor.apply();
        if (debugEnabled) Log.w("saveState", describeState());
    }

    /**
     * Each value falls back to the current field value when its key is absent. A stored value of
     * the wrong type throws and is caught, leaving the remaining fields unchanged.
     */
    private void restoreState() {
        if (preferences==null) preferences=getPreferences(MODE_PRIVATE);
        try {
            zoomLevel=preferences.getFloat("Zoom", zoomLevel);
            satelliteView=preferences.getBoolean("Satellite", satelliteView);
            terrainView=preferences.getBoolean("Terrain", terrainView);
            centering=preferences.getBoolean("Centering", centering);
            longTime=preferences.getBoolean("LongTime", longTime);
            largeStep=preferences.getBoolean("LargeStep", largeStep);
            cellLogEnabled2=preferences.getBoolean("CellWrite", gpsWriteEnabled);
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
            zoomLevel = map.a().d_2;
        bundle.putFloat("Zoom", zoomLevel);
        bundle.putBoolean("Satellite", satelliteView);
        bundle.putBoolean("Terrain", terrainView);
        bundle.putBoolean("Centering", centering);
        bundle.putBoolean("LongTime", longTime);
        bundle.putBoolean("LargeStep", largeStep);
        bundle.putBoolean("CellWrite", cellLogEnabled2);
        bundle.putBoolean("GpsWriteFlag", gpsWriteEnabled);
        bundle.putBoolean("Sound", soundEnabled);
        bundle.putFloat("Latitude", (float) latitude);
        bundle.putFloat("Longitude", (float) longitude);
        if (debugEnabled) Log.w("onSaveInstanceState", describeState());
    }

}
