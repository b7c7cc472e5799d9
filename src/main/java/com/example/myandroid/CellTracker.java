package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Activity that shows cell and location markers on a map, keeps log files under external storage,
 * dims the screen after 60 s without touches, and refreshes cell info 30 s after a touch.
 */
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, com.google.android.gms.common.api.d,
        com.google.android.gms.common.api.c {

    static boolean debugEnabled = false;

    // Permission requests
    private static boolean fineLocationOk = true;
    private static boolean apiConnectEnabled = true;
    private static boolean autoStart = true;
    private static boolean legalShown = false;
    private static boolean fineLocationGranted = false;
    private static boolean cellLogEnabled = false;
    private static boolean hasPhoneStatePermission = false;

    // Logging
    static boolean cellLogEnabled2 = true;
    static boolean cellInfoPolling = true;
    static boolean locationUpdatesEnabled = true;
    static boolean dumpEnabled = false;
    static boolean soundEnabled = false;
    private static boolean gpsFileEnabled = true;
    static boolean debugDump = false;

    // File support
    public static File cellLogFile2 = null;
    public static File appDir = null;
    public static File gpsLogFile = null;
    public static File baseStationFile = null;
    public static File crashLogDir = null;
    private File cellLogFile;
    private File crashFile;
    double cachedLatitude;
    double cachedLongitude;
    private File cellOutputFile;
    private String cellFileName;
    private String crashFileName;
    private String gpsFileName;

    private ActionBar actionBar;

    boolean baseStationFlag;


    // Map View and Map
    private boolean centering = true;
    private GoogleMap map = null;

    boolean cellInfoPending = false;
    private boolean phoneListening = false;
    int cdmaNetworkId = TelephonyManager.NETWORK_TYPE_UNKNOWN;
    int cdmaEncoding = TelephonyManager.PHONE_TYPE_NONE;
    int cdmaDbm = 0;
    int gsmCid = 0;
    int cellIndex = 0;

    boolean activeFlag = false;
    private long lastDimTime = 0;
    private long lastLocationTime = 0;
    private int eventCount = 0;
    private boolean cellFileOpen = false;
    private boolean readyFlag = false;
    private boolean longTime = false;
    long lastFixTime = 0;

    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;

    private int cellLineCount = 0;
    private int gpsLineCount = 0;
    private String lastCellMessage = "";

    // Handler support
    Handler handler = null;

    // Reflection support
    private Method timeStampTypeMethod = null;
    private Method timeStampTypeToStringMethod = null;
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
    private Method lteMethod = null;

    // Reflected fields
    private Field cdmaField = null;
    private Field lteRsrpField = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field lteCqiField = null;
    private Field cdmaNidField = null;
    private Field gsmSignalStrengthField = null;
    private Field cdmaBidField = null;
    private Field cdmaLatField = null;
    private Field wcdmaSignalStrengthField = null;
    private Field cdmaBidField2 = null;


    MarkerOptions cellMarkerOptions = new MarkerOptions();
    Marker cellMarker = null;

    MarkerOptions catMarkerOptions = new MarkerOptions();
    Marker catMarker = null;
    CircleOptions accuracyCircleOptions = new CircleOptions();
    Circle accuracyCircle = null;

    // Reads all cell infos and clears the pending flag
    Runnable cellInfoRunnable = () -> {
        processCellInfos(telephonyManager.getAllCellInfo(), true);
        // The flag is cleared only after processCellInfos returns, which lets dispatchTouchEvent
        // schedule the next run. If processCellInfos throws, the flag stays true and later touches
        // post no further runs.
        cellInfoPending = false;
    };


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
            // Only request code 0 is handled here; any other code is logged and passed to super.
            case 0: // our only request code
                // The loop is driven by grantResults. An empty result runs zero iterations and
                // changes no flags. permissions[i] and grantResults[i] are read as a pair.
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
                            initSystemServices();

                            // onConnected is called directly with a null argument after the API is
                            // built and the settings are checked.
                            if (apiConnectEnabled) {
                                buildGoogleApi();
                                checkLocationSettings();
                                onConnected(null);
                            }

                            // Permission was granted, so enable my location on the map.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // From M onward, the grant is checked again with
                                // checkSelfPermission. Below M, fineLocationGranted was just set
                                // true, so the else branch always runs.
                                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                                        PackageManager.PERMISSION_GRANTED) {
                                    map.f(true);
                                }
                            } else if (fineLocationGranted) {
                                map.f(true);
                            }
                        } else {
                            // A denial clears fineLocationOk, and the message is both logged and
                            // shown.
                            fineLocationOk = false;
                            Log.e("onRequestPermitResult",
                                    "You must grant ACCESS_FINE_LOCATION permission " +
                                            "to get fine location");
                            showMessage("You must grant ACCESS_FINE_LOCATION permission " +
                                    "to get fine location", 1, -1);

                        }
                    } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (debugEnabled) Log.w("onRequestPermitResult",
                                    "WRITE_EXTERNAL_STORAGE permission granted (" + i + ")");
                            // cellLogEnabled gates every open*File method, so it must be set
                            // before ensureRecording runs.
                            cellLogEnabled = true;
                            ensureRecording();
                        } else {
                            // Refusing storage turns autoStart off.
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
                            // Refusing phone state resets legalShown to false.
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
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


    /**
     * Looks up non-public telephony members once by reflection and caches them in fields. Each try
     * block is independent, and a member missing on this device stops only the rest of its own
     * block. Those fields stay null, so every user must check for null. verbose is forced off
     * unless debugEnabled.
     */
    private void cacheReflectionMethods(boolean verbose) {
        if (!debugEnabled) verbose = false;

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


        try {
            // setAccessible lets later get calls read the field even when it is not public. The
            // same pattern is repeated for each field below.
            cdmaField = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            cdmaField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + cdmaField);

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

            cdmaNidField = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            cdmaNidField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + cdmaNidField);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthLte class", e);
        }


        try {
            gsmSignalStrengthField = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            gsmSignalStrengthField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + gsmSignalStrengthField);

            cdmaBidField = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            cdmaBidField.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + cdmaBidField);

            // mTimingAdvance is looked up only from API 24; below that, cdmaLatField stays null. A
            // failure here leaves the two fields above already set.
            if (Build.VERSION.SDK_INT >= 24) {
                cdmaLatField = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                cdmaLatField.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + cdmaLatField);
            }

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellSignalStrengthGsm class", e);
        }


        // CellSignalStrengthWcdma exists only from API 18, so the whole block is skipped on older
        // devices and both fields stay null.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                wcdmaSignalStrengthField = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                wcdmaSignalStrengthField.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + wcdmaSignalStrengthField);

                cdmaBidField2 = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                cdmaBidField2.setAccessible(true);
                if (verbose) Log.v("getByReflection", "" + cdmaBidField2);

            } catch (Exception e) {
                Log.e("getByReflection", "Exception CellSignalStrengthWcdma class", e);
            }
        }


        // These lookups run only below API 21. They sit in separate try blocks, so a missing
        // getLteCellId does not prevent the getLteTac lookup.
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


        // All three lookups share one try block. If getNetworkClass is missing,
        // getNetworkTypeMethod and currentPhoneTypeMethod also stay null.
        try {
            getNetworkClassMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkClass", int.class);
            if (verbose) Log.v("getByReflection", "" + getNetworkClassMethod);

            getNetworkTypeMethod =
                    TelephonyManager.class.getDeclaredMethod("getNetworkTypeName", int.class);
            if (verbose) Log.v("getByReflection", "" + getNetworkTypeMethod);

            currentPhoneTypeMethod =
                    TelephonyManager.class.getDeclaredMethod("getCurrentPhoneType");
            if (verbose) Log.v("getByReflection", "" + currentPhoneTypeMethod);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception TelephonyManager class", e);
        }

        try {
            timeStampTypeMethod = CellInfo.class.getDeclaredMethod("getTimeStampType");
            if (verbose) Log.v("getByReflection", "" + timeStampTypeMethod);

            timeStampTypeToStringMethod = CellInfo.class.getDeclaredMethod("timeStampTypeToString", int.class);
            // Only this Method is made accessible; the other cached Methods are left as found.
            timeStampTypeToStringMethod.setAccessible(true);
            if (verbose) Log.v("getByReflection", "" + timeStampTypeToStringMethod);

        } catch (Exception e) {
            Log.e("getByReflection", "Exception CellInfo class", e);
        }

        // Prepare for and use API23 methods
        try {
            // Runs only on API 23 and later. A missing getArfcn also leaves bsicMethod null.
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
                // lteMethod holds CellIdentityWcdma.getUarfcn, not an LTE member.
                lteMethod =
                        CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if (verbose) Log.v("getByReflection", "" + lteMethod);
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
        // The first division is integer division, so the fraction is dropped before the value
        // becomes a double. For example, 1000 gives 625000 / 9 = 69444, then 0.069444. The int
        // product overflows once channelInt exceeds 3435973.
        return channelInt * 625 / 9 / 1E06;
    }


    /**
     * Scale a double by 14400 and round it to an integer.
     *
     * @param mhzDouble value to scale
     * @return the scaled and rounded value
     */
    private int scaleToInt(double mhzDouble) {
        // Math.round rounds half up. For example, 0.069444 gives 999.99, which rounds to 1000, so
        // channelToMhz(1000) maps back to 1000.
        return (int) Math.round(14400.0 * mhzDouble);
    }


    /**
     * Show a marker on the map.
     */
    private void showCellMarker(double latitude, double longitude, String snippet, int strategy) {

        String positionString = "(" + formatLatLon(latitude, longitude) + ")";
        LatLng lat = new LatLng(latitude, longitude);

        // Any earlier marker reference is dropped before a new one is added, so cellMarker holds
        // only the latest addMarker result.
        if (cellMarker != null) cellMarker.a();
        cellMarker = null;

        // cellMarkerOptions is one shared instance, so every setting here overwrites the previous
        // call's.
        cellMarkerOptions.position(lat);
        cellMarkerOptions.e(0.5f, 0.5f);
        cellMarkerOptions.f(snippet);
        cellMarkerOptions.g(positionString);

        // strategy values 1–3 pick the three suffixed drawables. 0 and any other value use
        // circlered_small.
        switch (strategy) {
            case 1:
                cellMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.circlered_small_030));
                break;
            case 2:
                cellMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.circlered_small_150));
                break;
            case 3:
                cellMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.circlered_small_270));
                break;
            case 0:
            default:
                cellMarkerOptions.d(BitmapDescriptorFactory.c(R.drawable.circlered_small));
                break;
        }

        cellMarker = map.addMarker(cellMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayA", snippet + " " + latitude + " " + longitude + " direction " + strategy);

    }


    private void showCatMarker(double latitude, double longitude, String snippet,
                               int dir, int accuracy) {
        String positionString = "(" + formatLatLon(latitude, longitude) + ")";
        LatLng lat = new LatLng(latitude, longitude);

        if (catMarker != null) catMarker.a();
        catMarker = null;

        catMarkerOptions.position(lat);
        catMarkerOptions.e(0.5f, 0.5f);
        catMarkerOptions.f(snippet);
        catMarkerOptions.g(positionString);
        // dir values 1–3 pick the suffixed drawables. 0 and any other value use
        // cat_favicon_transparent.
        switch (dir) {
            case 1:
                catMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.cat_favicon_030));
                break;
            case 2:
                catMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.cat_favicon_150));
                break;
            case 3:
                catMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.cat_favicon_270));
                break;
            case 0:
            default:
                catMarkerOptions.d(BitmapDescriptorFactory.c(
                        R.drawable.cat_favicon_transparent));
                break;
        }
        catMarker = map.addMarker(catMarkerOptions);

        if (debugEnabled)
            Log.i("showOverlayB", snippet + " " + latitude + " " + longitude + " "
                    + "direction " + dir + " accuracy " + accuracy);

        if (accuracyCircle != null) accuracyCircle.a();
        accuracyCircle = null;

        // An alpha of 40 out of 255 gives a blue that is about 16% opaque.
        int color = Color.argb(40, 0, 0, 250);
        accuracyCircleOptions.center(lat);
        accuracyCircleOptions.c(accuracy);
        accuracyCircleOptions.d(Color.TRANSPARENT);
        accuracyCircleOptions.e(color);
        accuracyCircleOptions.f(true);
        accuracyCircle = map.addCircle(accuracyCircleOptions);
        // The listener captures this call's snippet, position and accuracy, and the message shows
        // accuracy in metres.
        map.j(circle -> showMessage(snippet + "\n" + positionString + "\n" +
                accuracy + " m", 1, -1));
    }


    /**
     * Restore screen brightness and schedule the screen dimming.
     * If called again within a second of dimming then do nothing.
     */
    private void scheduleScreenDim() {

        final int feedbackTimeoutMsec = 60000; // Set screen dimmer timer for feedback

        // For 1000 ms after dimScreen, calls return here without restoring brightness or
        // restarting the timer, so the dim just applied is not undone at once.
        if (lastDimTime > 0 &&
                System.currentTimeMillis() < (lastDimTime + 1000)) {
            // Screen was just dimmed, so don't do anything
            return;
        }

        WindowManager.LayoutParams params = getWindow().getAttributes(); //Get window set attr.

        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //set keep screen ON
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(params);

        // Removing before posting keeps a single pending dimScreenTask, and each call restarts the
        // 60 s countdown.
        handler.removeCallbacks(dimScreenTask);
        handler.postDelayed(dimScreenTask, feedbackTimeoutMsec);
        if (debugEnabled) Log.i("setupScreenBright", "Screen dimmer timer set for "
                + (feedbackTimeoutMsec / 1000) + " sec");
    }


    /////////////////////////////////
    // Show my location on the map
    /////////////////////////////////

    public boolean showMyLocation() {

        // getMyLocation is null until a fix exists. That case is only logged, and the method still
        // returns true.
        Location location = map.getMyLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String getString = "(" + formatLatLon(latitude, longitude) + ")";
            showMessage(getString, 1, 0);
            if (debugEnabled) Log.w("myLocationButton", getString);

            // The map is recentred only while centering is set.
            if (centering) {
                recenterMap("myLocationButton", latitude, longitude);
            }

        } else {
            Log.e("myLocationButton", "Location is null");
        }

        return true;
    }


    /////////////////////////////////
    // Toggle the action bar
    /////////////////////////////////

    public boolean toggleActionBar(View v) {

        if (debugEnabled)
            Log.i("LongClickFirstListener", "actionBar.isShowing " + actionBar.isShowing());

        // actionBar must be set before this is called.
        if (actionBar.isShowing()) {
            actionBar.hide();
        } else {
            actionBar.show();
        }

        return true;
    }


    ///////////////////////////////////////////////////
    // Dim the screen now
    //////////////////////////////////////////////////

    public boolean dimScreen(View v) {

        // Set screen dim immediately
        WindowManager.LayoutParams params = getWindow().getAttributes(); //Get window set attr.
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON; //set KEEP SCREEN ON
        // Brightness 0 with FLAG_KEEP_SCREEN_ON still set leaves the screen on but at its lowest
        // level until scheduleScreenDim restores the system value.
        params.screenBrightness = 0.0F;
        getWindow().setAttributes(params);

        // Clear dim timer - even if it wasn't going to re-dim
        handler.removeCallbacks(dimScreenTask);

        // The dim time is recorded so scheduleScreenDim ignores calls for the next second.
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
            // lastLocationTime moves forward even on a skipped touch. A stream of events less than
            // a second apart, such as a drag, stays skipped until a one-second gap. The event is
            // still passed to super either way.
            lastLocationTime = time;
            return super.dispatchTouchEvent(ev);
        }

        if (debugEnabled)
            Log.v("dispatchTouchEvent", "touch at x " + x + " y " + y + " t " + time);

        // A touch row is written only while cell logging is enabled and the stream is open.
        if (cellLogEnabled2 && cellStream != null) {
            // Record the touch in the cell log
            writeCellRow(RecordEvent.TOUCH);
        }

        // Restore brightness and schedule screen dim
        scheduleScreenDim();

        // Initiate an auto refresh - after a pause of 30 sec
        if (cellInfoPolling) {

            // A refresh that is already pending is not posted again, so the 30 s delay counts from
            // the touch that scheduled it, not from the latest touch.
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

            // A location update is requested on every handled touch, even while a refresh is
            // already pending.
            if (locationUpdatesEnabled) CellLocation.requestLocationUpdate();
        }

        lastLocationTime = time;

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
        // The kk pattern gives hours 1–24, so a time of 00:05:09 prints as 240509. Only second
        // precision is used, so two files of one type opened within the same second get the same
        // name.
        long time = System.currentTimeMillis();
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
        // This uses the same 1–24 hour field as the file names, followed by milliseconds.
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

        // cellLogFile2 caches the external storage root in a static field. getSubDir reads it
        // directly to build its path, so this method must run before getSubDir builds one.
        if (cellLogFile2 == null) {
            // Get the Android File object pointing to SdCard directory
            cellLogFile2 = Environment.getExternalStorageDirectory();
        }
        if (debugEnabled) Log.v("makeAppDir", "ExternalStorage " + cellLogFile2);

        String dirPath = cellLogFile2.getAbsolutePath();
        if (debugEnabled) Log.v("makeAppDir", "dirPath " + dirPath);
        String dirName = dirPath + File.separator + "CellTracker";
        if (debugEnabled) Log.v("makeAppDir", "dirName " + dirName);
        // This local shadows the static appDir, which this method never sets; getSubDir stores the
        // result.
        File appDir = new File(dirName);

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

        // A failed mkdirs is only logged. This check decides the result and also returns null when
        // a plain file already has the name.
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

        // The app directory is cached in the static field. A null result is not cached, so the
        // next call tries again.
        if (appDir == null) appDir = getAppDir();
        if (appDir == null) {
            return null;
        }

        String absolutePath = cellLogFile2.getAbsolutePath();
        // This builds the same path as getAppDir, plus the fileType: <storage
        // root>/CellTracker/<fileType>.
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

        if (!cellLogEnabled) return false;
        // An open stream is never replaced. A second call returns false and the first file stays
        // in use.
        if (crashStream != null) return false;

        crashFileName = fileType + "_" + currentFileTimestamp() + ".txt";
        if (debugEnabled)
            Log.w("setupCrashFile", "Will write to " + crashFileName);

        // crashLogDir is static and set on first success. Later calls with a different fileType
        // still write into the first directory.
        if (crashLogDir == null) {
            crashLogDir = getSubDir(fileType);
        }
        if (crashLogDir == null) {
            return false;
        }

        crashFile = new File(crashLogDir, crashFileName);
        try {
            crashStream = new FileOutputStream(crashFile);
        } catch (IOException e) {
            // The stream is reset to null so a later call can try again.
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

        if (!cellLogEnabled) return false;
        // An already open cell stream is kept, and the call returns false.
        if (cellStream != null) return false;

        if (debugEnabled) Log.d("setupCellFile", "in [setupCellFile()]...");

        cellFileName = fileType + "_" + currentFileTimestamp() + ".csv";

        // The cell directory is cached in gpsLogFile, a static field. After the first success,
        // every later call reuses it whatever fileType is passed.
        if (gpsLogFile == null) {
            gpsLogFile = getSubDir(fileType);
        }
        if (gpsLogFile == null) {
            return false;
        }

        cellLogFile = new File(gpsLogFile, cellFileName);
        try {
            cellStream = new FileOutputStream(cellLogFile);
            if (debugEnabled)
                Log.d("setupCellFile", "Opened: " + gpsLogFile + File.separator +
                        cellFileName);
        } catch (IOException e) {
            cellStream = null;
            Log.e("setupCellFile", "Unable to open " + fileType, e);
            return false;
        }
        // The line count restarts with each newly opened file.
        cellLineCount = 0;

        // The header is written first. If that write fails, the file is closed and false is
        // returned, so callers never continue with a headerless file.
        if (cellLogEnabled2 && cellStream != null) {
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

        if (!cellLogEnabled) return false;
        if (gpsStream != null) return false;

        if (debugEnabled) Log.d("setupGpsFile", "in [setupGpsFile()]...");

        gpsFileName = fileType + "_" + currentFileTimestamp() + ".txt";

        // The GPS directory is cached in baseStationFile, which is static, so it is reused across
        // calls regardless of fileType.
        if (baseStationFile == null) {
            baseStationFile = getSubDir(fileType);
        }
        if (baseStationFile == null) {
            return false;
        }

        cellOutputFile = new File(baseStationFile, gpsFileName);
        try {
            gpsStream = new FileOutputStream(cellOutputFile);
            if (debugEnabled)
                Log.d("setupGpsFile", "Opened: " + baseStationFile + File.separator +
                        gpsFileName);
        } catch (IOException e) {
            gpsStream = null;
            Log.e("setupGpsFile", "Unable to open " + fileType, e);
            return false;
        }

        // No header is written to this file; only the line count is reset.
        gpsLineCount = 0;
        return true;
    }


}
