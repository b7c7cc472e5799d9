package com.example.myandroid;
import android.content.BroadcastReceiver;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.m;
import com.google.android.gms.common.api.u;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        com.google.android.gms.common.api.d, com.google.android.gms.common.api.c {

    private static String baseStationFileName = "base_station_coordinates.csv";

    static       boolean debugEnabled   = false;
    private static boolean usingFusedLocationAPI   = true;
    private static boolean apiConnect              = true;
    private static boolean gApiPermission  = false;
    private static boolean cellLogFileNeeded       = false;
    static       boolean cellLogEnabled   = true;
    static       boolean gpsWriteEnabled = true;
    static       boolean useLargeStep    = true;
    static       boolean useLongTimeout  = false;
    static       boolean playSounds      = false;
    private static boolean autoStart                = true;
    static       boolean debugDump      = false;

    // CDMA system ids checked by checkCarrier()
    private static final int[] usCellularSystemIds = new int[] {
            271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482
    };
    private static final int[] verizonSystemIds = new int[] { 2,28, 60, 119, 300, 428, 1746,1748,2020 };
    private static final int[] sprintSystemIds = new int[] {
            4106
    };

    /**
     * Static, so the last known position is shared by every instance in the process.
     */
    static double latitude  = 0.0;
    static double longitude = 0.0;

    public static File cellLogFile2 = null;
    public static File gpsLogFile = null;
    public static File crashLogDir = null;

    private double baseLatitude;
    private double baseLongitude;
    private File cellLogFile;
    float accuracyValue;
    private File cellOutputFile;
    int  bandVal;
    int sectorVal;
    boolean baseStationFlag;

    private boolean centering = true;

    boolean cellInfoPending = false;

    private boolean receiverRegistered = false;
    private PackageManager packageManager = null;
    private String packageName = null;
    private TelephonyManager telephonyManager = null;
    private boolean phoneListening = false;
    private BaseStationLoader baseStationHash = null;

    int registrationStatus = 0;
    private String carrier = "";
    int lastCellId = -1;

    private boolean isVerizon = false;
    private boolean isSprint = false;
    private boolean isUsCellular = false;
    boolean gsmSeen = false;
    boolean wcdmaSeen = false;
    boolean lteSeen = false;

    int cdmaSid = 0;
    int cdmaNetworkId = 0;
    int cdmaLocationId = 0;
    int gsmLac = 0;
    /**
     * Integer.MAX_VALUE marks an invalid or unknown base station coordinate.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int cdmaLongitude = Integer.MAX_VALUE;
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    int mcc = 0;
    int mnc = 0;
    int cellKey = -1;
    int gsmCid = 0;
    int evdoDbm = 0;
    int evdoEcio = 0;
    int evdoSnr = 0;

    private int arfcn = -1;
    private int bsic = -1;
    private int cellId = -1;
    private int locationId = -1;

    boolean fixIsGps     = false;
    boolean fixIsNetwork = false;
    boolean fixIsFused   = false;
    boolean fixIsWifi    = false;

    private boolean lastFixWasGps = false;
    private boolean lastFixWasFused = false;
    private int cellInfoCount = 0;
    String fixNote = null;

    private LocationManager locationManager = null;
    private boolean locationUpdating = false;
    private boolean locationUpdatesRequested = false;
    double altitude = -1.0;
    float accuracy = -1.0f;
    float speed = -1.0f;
    float bearing = -1.0f;
    String networkName = "none";
    double lastLat = 0.0;
    double lastLon = 0.0;
    private double distanceDelta = 0.0;
    private int rejectCount = 0;

    private float zoomLevel = 11.0f;

    private boolean satelliteView = false;
    private boolean terrainView = false;
    private boolean largeStep = false;
    private boolean longTime = false;

    long lastCallbackTime = 0;
    long lastFixTime = 0;

    private boolean gnssListening = false;

    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;

    private int cellLineCount = 0;
    private int baseStationLoadFails = 0;
    int gpsLineCount = 0;
    private int logErrorCount = 0;

    Handler handler = null;
    private ToneGenerator toneGenerator = null;
    private com.google.android.gms.common.api.a apiClient = null;
    private LocationRequest locationRequest = null;

    private Field cdmaField = null;
    private Field lteCqiField = null;
    private Field cdmaBidField2 = null;

    private int cellUpdates = 0;

    Runnable cellInfoRunnable = () -> {
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        cellInfoPending = false;
    };

    BroadcastReceiver batteryReceiver = new ConnectivityReceiver(this);

    private u settingsCallback = callbackResult -> {
        final LocationSettingsResult settingsResult = (LocationSettingsResult) callbackResult;
        final Status status = settingsResult.g();
        if (debugEnabled) {
            Log.w("setupLocationCallback", "Status " + status + " (" + status.b() + ") (" + status.b() + ")");
        }
        // Only a settings status of 0 marks updates as requested.
        locationUpdatesRequested = status.e() == 0; // 0: success
        if (debugEnabled) {
            final LocationSettingsStates locationSettingsStates = settingsResult.b();
            Log.w("setupLocationCallback", "Location " + (locationSettingsStates.g() ? "present " : "not present ") + (locationSettingsStates.f() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "Network " + (locationSettingsStates.e() ? "present " : "not present ") + (locationSettingsStates.d() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "BLE " + (locationSettingsStates.i() ? "present " : "not present ") + (locationSettingsStates.h() ? "usable " : "not usable "));
            Log.w("setupLocationCallback", "GPS " + (locationSettingsStates.c() ? "present " : "not present ") + (locationSettingsStates.b() ? "usable " : "not usable "));
        }
    };

    private com.google.android.gms.location.a locationCallback = location -> {
        // Set before handleLocation so the deltaT in its network log compares the fix time with
        // this callback.
        lastCallbackTime = System.currentTimeMillis();
        handleLocation("onNewLocationChanged", location);
    };


    /*********************************************************************************************/


    private PhoneStateListener phoneListener = new CellStateListener(this);

    private LocationListener locationListener = new LocationUpdateListener(this);

    private GnssStatus.Callback gnssCallback = null;

    // ends the process
    private Runnable exitRunnable = () -> {
        // exit(0) ends the whole process, not only this activity.
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };


    /*********************************************************************************************/

    /**
     * restore the saved instance state
     */
    private void restoreState(@SuppressWarnings("NullableProblems") Bundle newState) {
        // An exception skips the remaining keys but keeps the keys already read and lets the
        // activity go on.
        try {
            zoomLevel = newState.getFloat("Zoom", zoomLevel);
            satelliteView = newState.getBoolean("Satellite", satelliteView);
            terrainView = newState.getBoolean("Terrain", terrainView);
            centering = newState.getBoolean("Centering", centering);
            longTime = newState.getBoolean("LongTime", longTime);
            largeStep = newState.getBoolean("LargeStep", largeStep);
            // These flags are static, so the restored values apply to every instance in the
            // process.
            cellLogEnabled = newState.getBoolean("CellWrite",cellLogEnabled);
            gpsWriteEnabled = newState.getBoolean("GpsWrite", gpsWriteEnabled);
            playSounds = newState.getBoolean("Sound", playSounds);
            // Position is kept as float in the bundle, which rounds it. Near 100 degrees a float
            // step is about 7.6e-6 degrees, under a metre.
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
        // The pause record is written before shutDown stops the listeners that feed it.
        if (cellLogEnabled) {
            if (cellStream != null) {
                logCellState(WriteReason.PAUSE);
            }
        }
        shutDown();
        if (receiverRegistered) {
            unregisterReceiver(batteryReceiver);
        } else {
            Log.e("onPause", "broadcastReceiver not registered?");
        }
        receiverRegistered = false;
        // The removed runnable is the one that clears cellInfoPending, so the flag is reset here
        // by hand; otherwise it would stay set after resume.
        handler.removeCallbacks(cellInfoRunnable);
        cellInfoPending = false;
        handler.removeCallbacks(dimScreenTask);
        saveState();
        super.onPause();
    }


    @Override
    public void onStop() {
        if (debugEnabled) {
            Log.i("onStop", "in [onStop()]...");
        }

        if (usingFusedLocationAPI && apiClient != null) {
            if (apiClient.g()) {
                apiClient.f();
            }
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (debugEnabled) {
            Log.d("onDestroy", "in [onDestroy()]...");
        }

        // The last cell record is written before the files are closed below.
        if (cellLogEnabled) {
            if (cellStream != null) {
                logCellState(WriteReason.DESTROY);
            }
        }

        if (cellStream != null) {
            closeCellFile();
        }

        if (gpsStream != null) {
            closeGpsFile();
        }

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
        if (apiClient == null) {
            apiClient = (new com.google.android.gms.common.api.b(this))
                    .a(this)
                    .b(this)
                    .c(com.google.android.gms.location.c.c)
                    .e();
        }
    }

    /**
     * Build a high accuracy location request and check the location settings for it.
     */

    protected void checkLocationSettings() {
        locationRequest = new LocationRequest();

        // Fix interval is 20000 ms in long-time mode, else 5000 ms; the fastest interval stays
        // 5000 ms either way.
        int fixInterval = longTime ? 20000 : 5000;
        locationRequest.b(fixInterval);  // msec
        locationRequest.c(5000L);     // msec
        locationRequest.a(100);       // high accuracy

        com.google.android.gms.location.h
                builder = new com.google.android.gms.location.h().a(locationRequest);
        m
                result = com.google.android.gms.location.c.f.a(apiClient, builder.b());
        result.a(settingsCallback);
    }

    @Override
    public void bn(Bundle connectionHint) {
        Location location = null;
        // From API 23 location permission is granted at run time and is checked here; older
        // versions rely on gApiPermission.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                location = com.google.android.gms.location.c.d.a(apiClient);
                startLocationUpdates();
            }
        } else {
            if (gApiPermission) {
                location = com.google.android.gms.location.c.d.a(apiClient);
                startLocationUpdates();
            }
        }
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
                com.google.android.gms.location.c.d.b(apiClient, locationRequest, locationCallback);
                locationUpdatesRequested = true;
            }
        } else {
            if (gApiPermission) {
                com.google.android.gms.location.c.d.b(apiClient, locationRequest, locationCallback);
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
        networkName = location.getProvider();
        fixNote = null;
        fixIsGps = networkName.compareTo(LocationManager.GPS_PROVIDER) == 0;
        fixIsFused = networkName.compareTo("fused") == 0;
        fixIsNetwork = networkName.compareTo("network") == 0;
        // Any provider other than gps, fused or network is counted as wifi.
        fixIsWifi = !fixIsGps && !fixIsFused && !fixIsNetwork;
        lastFixTime = location.getTime();
        latitude = location.getLatitude();
        longitude = location.getLongitude();

        // -1 marks a value the fix did not carry; updateLine5 below treats any non-negative value
        // as present.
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
            // lastLat and lastLon start at 0,0, so the first GPS or fused fix shows a large
            // distance and is always accepted.
            if (latitude == lastLat && longitude == lastLon) {
                distanceDelta = 0.0;
            } else {
                distanceDelta = distanceMeters(lastLat, lastLon, latitude, longitude);
            }
            // A GPS or fused fix that moved less than a tenth of its reported accuracy is dropped,
            // e.g. under 3 m when accuracy is 30 m. Because of short-circuiting, rejectCount grows
            // only for such small moves, so after 8 in a row the next one is accepted. With no
            // accuracy (-1) the bound is negative and nothing is dropped.
            if (distanceDelta < accuracy / 10.0f && rejectCount++ < 8 && (lastFixWasGps || lastFixWasFused)) {
                if (debugEnabled) {
                    Log.w(method, "Ignoring location update " + distanceDelta + " < " + accuracy + "/10 " + rejectCount + " ("
                                            + Math.round((latitude - lastLat) * 10000000) + ", " + Math.round((longitude - lastLon) * 10000000) + ") * 1E-7 degrees");
                }
                return;
            }
            // Only accepted fixes move the reference point, so a slow drift is measured from the
            // last accepted fix, not the last received one.
            lastLat = latitude;
            lastLon = longitude;
            rejectCount = 0;    // number of rejected locations in a row

            updateLine4(true);
            if (altitude >= 0.0 || accuracy >= 0.0 || speed >= 0.0) {
                updateLine5(true);
            }
            if (gpsWriteEnabled && gpsStream != null) {
                final StringBuilder stringBuilder = new StringBuilder(128);
                stringBuilder.append("GNSS LL ");
                stringBuilder.append(formatTimestamp(lastFixTime));
                stringBuilder.append(" ");
                stringBuilder.append(formatLatLon(latitude, longitude));
                stringBuilder.append(" alt ");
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
                gpsWrite(stringBuilder.toString());
            }
        } else {
            if (debugEnabled) {
                String msg = (fixIsNetwork ? "NETWORK" : (fixIsWifi ? "WIFI" : "UNKNOWN")) + " " + formatLatLon(latitude, longitude)
                        + " acc " + accuracy + " deltaT " + (lastFixTime-lastCallbackTime);
                Log.v(method, msg + " (Location Listener)");
            }
        }

        // Remembered here so the next call only drops small moves after a GPS or fused fix.
        lastFixWasGps = fixIsGps;
        lastFixWasFused = fixIsFused;
        updateLine1(false, registrationStatus);
        if (baseStationFlag) {
            updateLine6(2);
        }
        if (cellLogEnabled) {
            if (cellStream != null) {
                logCellState(fixIsGps ? WriteReason.GPS : fixIsWifi ? WriteReason.WIFI
                        : fixIsNetwork ? WriteReason.NETWORK : fixIsFused ? WriteReason.FUSED : WriteReason.NOREASON);
            }
        }
        if (centering) {
            recenterMap(method, latitude, longitude);
        }
    }

    @Override
    public void bo(ConnectionResult connectionResult) {
        Log.e("CellTracker", "Connection failed " + connectionResult);
        // The flag is static, so a failed or suspended connection turns off the fused path for
        // later instances in the same process too.
        usingFusedLocationAPI = false;
        locationUpdatesRequested = false;
    }

    @Override
    public void bp(int cause) {
        Log.e("CellTracker", "Connection suspended " + cause);
        usingFusedLocationAPI = false;
        locationUpdatesRequested = false;
    }


    /*********************************************************************************************/

    /**
     * Removing location requests when it the app has paused
     */

    final void shutDown() {
        if (telephonyManager != null && phoneListening) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
            phoneListening = false;
        }
        // LocationManager updates are removed only when the fused provider is not in use; after a
        // connection failure or suspension that flag is false, so this path then applies.
        if (!usingFusedLocationAPI) {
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
        if (locationManager != null && gpsWriteEnabled && gnssListening) {
            // From API 24 GNSS status comes through GnssStatus.Callback; older versions use the
            // GPS status listener.
            if (Build.VERSION.SDK_INT >= 24) {
                locationManager.unregisterGnssStatusCallback(gnssCallback);
            } else {
                locationManager.removeGpsStatusListener(gpsStatusListener);
            }
            gnssListening = false;
        }
    }



    /**********************************************************************************************/

    private void playTone(int fallback, int pattern) {
        if (playSounds && toneGenerator != null) {
            toneGenerator.startTone(fallback, pattern);
        }
    }

    // rebuilds the base station position from the low 16 bits of each coordinate packed in packedId
    private Pair getCorrectedSectorFix(int packedId, double currentLat, double currentLon) {
        // A zero packedId or a current position of exactly 0,0 gives the pair (0, 0) instead of a
        // fix.
        if (packedId == 0 || ((currentLat == 0.0 && currentLon == 0.0))) {
            return Pair.create(0, 0);
        }
        int scaledLat = scaleToInt(currentLat);
        int scaledLon = scaleToInt(currentLon);
        // The low 16 bits of packedId pair with latitude and the high 16 bits with longitude; the
        // unsigned shift keeps the longitude part in 0..65535 even when packedId is negative.
        int bsLat = correctBaseStationId(scaledLat, 0xffff & packedId);
        int bsLon = correctBaseStationId(scaledLon, packedId >>> 16);
        if (debugEnabled) {
            Log.w("sgxLocationFix", "Corrected bsLat " + bsLat + "  corrected bsLon " + bsLon);
        }
        return Pair.create(bsLat, bsLon);
    }

    // combines the high bits of refLocation with lowBits and picks the 65536 wrap closest to refLocation
    private int correctBaseStationId(int refLocation, int lowBits) {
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

    private void checkCarrier(int code) {
        isVerizon = false;
        isUsCellular = false;
        isSprint = false;
        if (carrier.contains("Verizon")) {
            isVerizon = true;
        }
        if (carrier.contains("U.S. Cellular")) {
            isUsCellular = true;
        }
        if (carrier.contains("Sprint")) {
            isSprint = true;
        }
        // Name matches are made first and are not cleared by the tables. The first system id table
        // that contains code adds its flag and ends the search, so two flags can be set at once.
        for(int i: sprintSystemIds) {
            if (code == i) {
                isSprint = true;
                return;
            }
        }
        for (int i: verizonSystemIds) {
            if (code == i) {
                isVerizon = true;
                return;
            }
        }
        for(int i: usCellularSystemIds) {
            if (code == i) {
                isUsCellular = true;
                return;
            }
        }
    }

    final int guessSectorDigitCdma(int all, int cid) {
        String sb;
        checkCarrier(all);
        if (isVerizon || isSprint) {
            // Two carriers keep the sector in bits 8 to 11 of cid, so 0x1234 gives 2. The third
            // keeps it in the low nibble. bandVal holds the mask that was used.
            sectorVal = (cid >>> 8) & 0x0f;
            bandVal = 0x0f00;
        } else if (isUsCellular) {
            sectorVal = (cid & 0x0f);
            bandVal = 0x000f;
        } else {
            sectorVal = 0;
            bandVal = 0;
        }
        if (debugEnabled) {
            sb = "sectorDigit (CDMA) " + sectorVal + " " + cid + " (0x" + Integer.toHexString(cid).toUpperCase(Locale.US) + ") ";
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
        // Only sectors 1 to 3 are kept; any larger value becomes 0, which stands for unknown. The
        // raw value is logged first.
        if (sectorVal > 3) {
            sectorVal = 0;
        }
        return sectorVal;
    }

    final int guessSectorDigitGsm(int cellId) {
        // Below 65535 the sector is the last decimal digit of cellId, so 12343 gives 3. Up to
        // 0xFFFFFF it is the low nibble, so 0x12345A gives 10, which is then reset to 0. Negative
        // ids give 0.
        if (cellId >= 0 && cellId < 65535) {
            sectorVal = cellId % 10 % 15;
            bandVal = 0x0000;
        } else if (cellId >= 0 && cellId < 0x00ffffff) {
            sectorVal = cellId & 0x0f;
            bandVal = 0x000f;
        } else {
            sectorVal = 0;
            bandVal = 0;
        }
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
        // Entry 0 is handled like the registered cell even when it is not registered.
        boolean firstEntry = (id == 0);
        CellIdentityCdma serving;
        boolean regStatus = info.isRegistered();
        serving = info.getCellIdentity();

        if (debugEnabled) {
            Log.i("processCellInfo Cdma", "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ") + serving);
        }
        if (debugDump) {
            cellWrite("// " + "processCellInfo Cdma" + " " + "CDMA " + id + (regStatus ? " (reg " : " (not reg) ") + serving + "\n");
        }

        int currentSid = serving.getSystemId();
        int currentNid = serving.getNetworkId();
        int currentBid = serving.getBasestationId();

        cdmaLatitude = serving.getLatitude();
        cdmaLongitude = serving.getLongitude();

        // Integer.MAX_VALUE is the platform's value for an unavailable CDMA field and is mapped to
        // 0 here.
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
        if (cdmaLongitude > 2592000 || cdmaLongitude < -2592000) {
            cdmaLongitude = Integer.MAX_VALUE;
        }
        // A registered cell with any zero id is only logged, and none of its ids are stored.
        if (regStatus && (currentBid == 0 || currentNid == 0 || currentSid == 0)) {
            if (debugEnabled) {
                Log.w("processCellInfo Cdma", "BAD CDMA ID  " + " SID " + currentSid + " NID " + currentNid + " BID " + currentBid);
            }
        } else {
            if (regStatus || firstEntry) {
                cdmaLocationId = currentBid;
                cdmaNetworkId = currentNid;
                cdmaSid = currentSid;
                // Setting the CDMA ids clears the GSM-style fields to -1 or 0, so the state never
                // mixes CDMA and GSM values; registrationStatus 2 is used for CDMA.
                cellId = -1;
                bsic = -1;
                arfcn = -1;
                mnc = 0;
                mcc = 0;
                cellKey = -1;
                registrationStatus = 2;
                updateLine1(true, registrationStatus);
                // One call can write up to three cell records, one each for the ids, the base
                // station position and the signal.
                if (cellLogEnabled && cellStream != null) {
                    logCellState(WriteReason.CELLINFO);
                }
            }  // end regStatus || firstEntry
            // The location request is made only for entry 0, even when a later entry is the
            // registered one.
            if (firstEntry) {
                requestMmapLocation(lastCellId, cdmaSid, cdmaNetworkId, cdmaLocationId, 2);
            }
            // A coordinate of 0 is treated as missing, the same as an out-of-range one.
            if (cdmaLatitude != Integer.MAX_VALUE && cdmaLatitude != 0 && cdmaLongitude != Integer.MAX_VALUE && cdmaLongitude != 0) {
                convertLatLong();
                updateLine6(3);
                if (cellLogEnabled && cellStream != null) {
                    logCellState(WriteReason.CELLINFO);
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
            cellWrite("// " + "processCellInfo Cdma" + " " + "CDMA " + id + (regStatus ? " (reg) " : " (not reg) ") + css + "\n");
        }
        cdmaDbm = css.getCdmaDbm();           // CDMA rssi (1x signal strength)
        cdmaEcIo = css.getCdmaEcio();         // CDMA ec/io (1x signal / noise ratio)
        evdoDbm = css.getEvdoDbm();           // EVDO rssi (EVDO signal strength)
        evdoEcio = css.getEvdoEcio();         // EVDO ec/io (EVDO signal / noise ratio)
        evdoSnr = css.getEvdoSnr();           // (EVDO signal / noise)
        if (regStatus || firstEntry) {
            // -120 dBm or weaker, or Integer.MAX_VALUE, counts as no usable signal, and the 1x
            // line is not updated.
            if (cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE) {
                updateLine2(registrationStatus);
                if (cellLogEnabled && cellStream != null) {
                    logCellState(WriteReason.CELLINFO);
                }
            } else {
                if (debugEnabled) {
                    Log.w("processCellInfo Cdma", "No useful CDMA SIGNAL info " + "cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcIo);
                }
            }
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                updateLine3(true);
                if (cellLogEnabled && cellStream != null) {
                    logCellState(WriteReason.CELLINFO);
                }
            } else {
                if (arfcn < 0 && cellId < 0 && locationId < 0) {
                    updateLine3(true);
                }
            }
        }
    }

}
