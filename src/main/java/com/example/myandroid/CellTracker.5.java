package com.example.myandroid;

import android.app.ActionBar;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.Locale;

/**
 * This is a status screen that shows radio, location, MMAP, IP and battery readings as text lines.
 * Each line ends in a spinner frame that advances on every redraw.
 */
public class CellTracker extends FragmentActivity implements OnMapReadyCallback, com.google.android.gms.common.api.d,
        com.google.android.gms.common.api.c {
    // rotating activity indicator appended to every status line
    private static final String[] spinnerFrames = new String[]{" |", " /", " -", " \\"};
    static boolean debugEnabled = false;
    private static boolean autoStart = true;
    private static boolean fineLocationGranted = false;
    static boolean locationUpdatesEnabled = true;
    /**
     * These are shared by all instances, and updateLine4 and updateLine6 read them rather than
     * instance fields.
     */
    static double latitude = 0.0D;
    static double longitude = 0.0D;
    public static File cellLogFile2 = null;
    public static File gpsLogFile = null;
    public static File baseStationFile = null;
    public static File crashLogDir = null;
    private static final String[] compassLabels = new String[]{"  ", "SW", "NW", "E "};
    private static final String[] directionLabels = new String[]{"R", " ", "L"};
    private static final String[] mmapStatusNames = new String[]{"OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED", "PROTOCOL",
            "EOF", "I/O EXP", "IDLE"};
    private double baseLatitude;
    private double baseLongitude;
    double cachedLatitude;
    double cachedLongitude;
    float batteryTemperature;
    float batteryVoltage;
    int batteryPlugType;
    int batteryLevel;
    int accuracyMeters;
    String batteryTechnology;
    int compassIndex;
    private ActionBar actionBar;
    boolean adjusted;
    boolean baseStationFlag;
    boolean fromTable;
    private boolean centering = true;
    private TextView line1View = null;
    private TextView line2View = null;
    private TextView line3View = null;
    private TextView line4View = null;
    private TextView line5View = null;
    private TextView line6View = null;
    private TextView line7View = null;
    private TextView ipView = null;
    private TextView line9View = null;
    private TextView line8View = null;
    private int phoneType = 0;
    private String networkOperator = "";
    private String networkOperatorName = "";
    int networkMcc = -1;
    int networkMnc = -1;
    int simMcc = -1;
    int simMnc = -1;
    private boolean unpackCellIds = false;
    boolean statusFlag = false;
    int cdmaSid = 0;
    int cdmaNid = 0;
    int cdmaBid = 0;
    int cdmaReserved = 0;
    int cdmaExtra = 0;
    int directionIndex = 0;
    /**
     * Integer.MAX_VALUE marks an unreported CDMA base position, and updateLine6 treats it like
     * zero.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int cdmaLongitude = Integer.MAX_VALUE;
    int cdmaDbm = 0;
    int cdmaEcIo = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    int cellKey = -1;
    int gsmExtra = 0;
    int gsmSignalStrength = 0;
    int berLevel = 0;
    private int gsmTimingAdvance = 0;
    int evdoDbm = 0;
    int evdoEcio = 0;
    int evdoSnr = 0;
    /**
     * A value of -1 marks an unknown channel number; updateLine3 shows only values of 0 or more.
     */
    private int arfcn = -1;
    private int bsic = -1;
    private int uarfcn = -1;
    private int earfcn = -1;
    boolean gpsFix = false;
    boolean networkFix = false;
    boolean fixSpeedValid = false;
    private boolean fixValid = false;
    private String localIp = null;
    private String externalIp = null;
    int lteMcc = -1;
    int lteMnc = -1;
    int lteTac = 0;
    int lteCellId = 0;
    private int ltePci = 0;
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    private int lteTimingAdvance = -1;
    int networkType = 0;
    String locationSource = null;
    private LocationManager locationManager = null;
    double altitude = -1.0D;
    float accuracy = -1.0F;
    float speed = -1.0F;
    float bearing = -1.0F;
    String networkName = "none";
    private double distanceDelta = 0.0D;
    private boolean updateFlag = false;
    private int updateCount = 0;
    private int line1Spin = 0;
    private int line2Spin = 0;
    private int line3Spin = 0;
    int line4Spin = 0;
    private int line9Spin = 0;
    private int line6Spin = 0;
    private int line5Spin = 0;
    private int line7Spin = 0;
    private int line8Spin = 0;
    private int ipSpin = 0;
    int satellitesUsed = 0;
    int satellitesCount = 0;
    private boolean displayFlag = false;
    private String line1Text = "";
    private String line2Text = "";
    private String line4Text = "";
    private String line5Text = "";
    private String line8Text = "";
    DecimalFormat latitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat longitudeFormat = new DecimalFormat("##0.00000");
    DecimalFormat speedFormat = new DecimalFormat("#0.00");
    /**
     * A null Field means that reading is skipped and its value stays as it was.
     */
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
    private int firstDebugCount = 0;
    private int secondDebugCount = 0;
    private int thirdDebugCount = 0;
    private int fourthDebugCount = 0;
    private int firstDebugTag = 0;
    private int secondDebugTag = 0;
    private int thirdDebugTag = 0;
    private int fourthDebugTag = 0;
    private GnssStatus.Callback gnssCallback = null;
    /**
     * This runs pending finalizers and then ends the whole process with status 0, not just this
     * activity.
     */
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    void extractLteSignal(CellSignalStrengthLte lte) {
        // A failed read, such as a wrong type or an inaccessible field, aborts the remaining
        // reads. The later fields then keep their values from the previous call. A null Field also
        // leaves its value untouched.
        try {
            if(lteSignalStrengthField != null) {
                lteSignalStrength = ((Integer) lteSignalStrengthField.get(lte)).intValue();
            }

            if(lteRsrpField != null) {
                lteRsrp = ((Integer) lteRsrpField.get(lte)).intValue();
            }

            if(lteRsrqField != null) {
                lteRsrq = ((Integer) lteRsrqField.get(lte)).intValue();
            }

            if(lteRssnrField != null) {
                lteRssnr = ((Integer) lteRssnrField.get(lte)).intValue();
            }

            if(lteCqiField != null) {
                lteCqi = ((Integer) lteCqiField.get(lte)).intValue();
            }

            if(lteTimingAdvanceField != null) {
                lteTimingAdvance = ((Integer) lteTimingAdvanceField.get(lte)).intValue();
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthLte", "Fields LTE", e);
        }

        // out-of-range readings are only reported in debug mode
        if(lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && debugEnabled) {
            // These checks see the raw values before the sentinel mapping below. They are skipped
            // while the signal strength is unknown (99 or Integer.MAX_VALUE).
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

        // Zero is treated like Integer.MAX_VALUE and becomes 99, the same unknown marker the range
        // checks skip.
        if(lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = 99;
        }

        // After this point every other LTE metric uses -1 for "not reported" instead of
        // Integer.MAX_VALUE.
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

        if(lteTimingAdvance == Integer.MAX_VALUE) {
            lteTimingAdvance = -1;
        }
    }

    void extractGsmSignal(CellSignalStrengthGsm gsm) {
        try {
            if(gsmSignalStrengthField != null) {
                gsmSignalStrength = ((Integer) gsmSignalStrengthField.get(gsm)).intValue();
            }

            if(gsmBitErrorRateField != null) {
                berLevel = ((Integer) gsmBitErrorRateField.get(gsm)).intValue();
            }

            if(gsmTimingAdvanceField != null) {
                gsmTimingAdvance = ((Integer) gsmTimingAdvanceField.get(gsm)).intValue();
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
                // WCDMA readings go into the same gsmSignalStrength and berLevel fields as GSM
                // readings, so updateLine2 shows whichever extractor ran last.
                gsmSignalStrength = ((Integer) wcdmaSignalStrengthField.get(wcdma)).intValue();
            }

            if(wcdmaBitErrorRateField != null) {
                berLevel = ((Integer) wcdmaBitErrorRateField.get(wcdma)).intValue();
            }
        } catch (Exception e) {
            Log.e("extractSignalStrengthWcdma", "Fields WCDMA", e);
        }
    }

    /**
     * Five decimal places resolve about 1.1 m of latitude. DecimalFormat follows the default
     * locale, so the separator may be a comma.
     */
    final String formatLatLon(double latitude, double longitude) {
        return this.latitudeFormat.format(latitude) + " " + this.longitudeFormat.format(longitude);
    }

    /**
     * This only creates the callback; it is not registered here.
     */
    private void initGnssCallback() {
        this.gnssCallback = new GnssStatusCallback(this);
    }

    /**
     * Since API 23 the permission is checked at run time, where 0 is PERMISSION_GRANTED. Older
     * versions rely on the fineLocationGranted flag. The method returns null without permission,
     * and getLastKnownLocation can itself return null.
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

                    // N/A appears only when both LAC and CID are negative. If just one is
                    // negative, both numbers are printed.
                    if(gsmLac < 0 && gsmCid < 0) {
                        builder.append("N/A");
                        tower = -1;
                    } else {
                        builder.append(gsmLac);
                        builder.append(":");
                        builder.append(gsmCid);
                        tower = gsmCid;
                        // The cellKey is appended only when it is non-negative and not
                        // Integer.MAX_VALUE.
                        if(cellKey >= 0 && cellKey != Integer.MAX_VALUE) {
                            builder.append(":");
                            builder.append(cellKey);
                        }
                    }
                    break;
                case 2:
                    builder.append("CDMA ");
                    // Any one non-negative id is enough to print all three.
                    if(cdmaSid >= 0 || cdmaNid >= 0 || cdmaBid >= 0) {
                        builder.append(cdmaSid);
                        builder.append(":");
                        builder.append(cdmaNid);
                        builder.append(":");
                        builder.append(cdmaBid);
                        if(cdmaBid < 1000) {
                            builder.append(" ");
                        }

                        tower = cdmaBid;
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

            String cellIdHex;
            // A tower of -1 means no tower and is shown as FFFF.
            if(tower == -1) {
                cellIdHex = "FFFF";
            } else {
                cellIdHex = Integer.toHexString(tower).toUpperCase(Locale.US);
            }

            // Only one zero is padded in. 0xABC becomes 0x0ABC, but 255 becomes 0x0FF, and ids of
            // four or more digits get no padding. Negative ids other than -1 print as eight hex
            // digits.
            if(cellIdHex.length() < 4) {
                cellIdHex = "0x0" + cellIdHex;
            } else {
                cellIdHex = "0x" + cellIdHex;
            }

            builder.append(" (");
            builder.append(cellIdHex);
            builder.append(") ");
            // An out-of-range index prints blanks of the same width, so the line does not shift.
            if(compassIndex >= 0 && compassIndex <= 3) {
                builder.append(compassLabels[compassIndex]);
            } else {
                builder.append("  ");
            }

            builder.append(" ");
            if(directionIndex >= -1 && directionIndex <= 1) {
                // The index is offset by one: -1 picks "R", 0 a blank and 1 "L".
                builder.append(directionLabels[directionIndex + 1]);
            } else {
                builder.append(" ");
            }

            this.line1Text = builder.toString();
        } else {
            // This reuses the last full text, so only the counter and spinner change.
            builder.append(this.line1Text);
        }

        builder.append(" (");
        builder.append(this.updateCount);
        builder.append(")");
        // Masking with 3 keeps the frame index in 0..3 even after the counter overflows to
        // negative values: 5 & 3 is 1 and Integer.MIN_VALUE & 3 is 0. Every status line advances
        // its own counter the same way.
        builder.append(spinnerFrames[this.line1Spin++ & 3]);
        String line = builder.toString();
        this.line1View.setText(line);
        if(updateText && debugEnabled) {
            Log.d("Line 1", line);
        }

    }

    /**
     * ASU 99 means unknown and is shown as -120 dBm. Otherwise each step is 2 dB above -113, so 0
     * gives -113 and 31 gives -51.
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
                // N/A appears only when both dBm and EcIo are at or below their floors.
                if(cdmaDbm <= -120 && cdmaEcIo <= -160) {
                    builder.append("CDMA N/A");
                } else {
                    builder.append("CDMA dBm ");
                    if(cdmaDbm > -100) {
                        builder.append(" ");
                    }

                    builder.append(cdmaDbm);
                    builder.append(" EcIo ");
                    // cdmaEcIo is in tenths of a dB, so -75 is shown as -7.5.
                    if(this.isWholeNumber((double)cdmaEcIo / 10.0D)) {
                        builder.append((int)((double)cdmaEcIo / 10.0D));
                    } else {
                        builder.append((double)cdmaEcIo / 10.0D);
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
        line2Text = str;
    }

    final void updateLine3(boolean logLine) {
        StringBuilder builder = new StringBuilder(64);
        // The first known channel wins: EARFCN, then UARFCN, then ARFCN together with BSIC. A
        // value of -1 means unknown. EvDo figures appear only when none of these is set.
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
            // The extra space keeps two- and three-digit dBm values the same width, as in " -85"
            // and "-105".
            if(this.evdoDbm > -100) {
                builder.append(" ");
            }

            builder.append(this.evdoDbm);
            builder.append(" ");
            // A value of -1 means there is no EcIo reading, so the label is dropped.
            if(this.evdoEcio != -1) {
                builder.append("EcIo ");
                builder.append(this.evdoEcio);
                builder.append(" ");
            }

            builder.append("SNR ");
            // A non-negative SNR gets a space where the minus sign would be, which keeps the
            // column width.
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
        if(this.locationSource != null) {
            builder.append(this.locationSource.toUpperCase(Locale.US));
        } else {
            builder.append(this.networkName.toUpperCase(Locale.US));
        }

        if(gpsFix) {
            builder.append("  ");
        } else if(fixSpeedValid) {
            builder.append(" ");
        }

        builder.append(" ");
        builder.append(this.latitudeFormat.format(latitude));
        builder.append(" ");
        builder.append(this.longitudeFormat.format(longitude));
        // Altitude is shown only with a fix and only when it is non-negative. The initial -1 hides
        // it, and so does any altitude below zero.
        if((gpsFix || networkFix) && this.altitude >= 0.0D) {
            builder.append(" h ");
            builder.append(Math.round(this.altitude));
        }

        builder.append(spinnerFrames[line4Spin++ & 3]);
        String line = builder.toString();
        this.line4View.setText(line);
        if(updateText && debugEnabled) {
            line4Text = line;
        }

    }

    final void updateLine5(boolean updateText) {
        StringBuilder builder = new StringBuilder(64);
        if(updateText) {
            int acc = (int)this.accuracy;
            builder.append("acc ");
            // Accuracy is truncated and padded to three columns, so 9.9 shows as "  9". Values of
            // 1000 or more widen the line.
            if(acc < 10) {
                builder.append("  ");
            } else if(acc < 100) {
                builder.append(" ");
            }

            builder.append(acc);
            if(gpsFix || networkFix) {
                builder.append(" vel ");
                builder.append(this.speedFormat.format((double)this.speed));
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

        if(line5Text.length() > 0 && (satellitesCount > 0 || satellitesUsed > 0)) {
            builder.append(" Sat ");
            builder.append(satellitesUsed);
            builder.append("/");
            builder.append(satellitesCount);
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
        switch(mode) {
            case 2:
            case 3:
                if(baseStationFlag) {
                    builder.append("BASE ");
                    builder.append(this.latitudeFormat.format(baseLatitude));
                    builder.append(" ");
                    builder.append(this.longitudeFormat.format(baseLongitude));
                    // Distance and direction need a fix and a current position whose coordinates
                    // are both non-zero.
                    if(latitude != 0.0D && longitude != 0.0D && (gpsFix || networkFix)) {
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

                    if(fromTable) {
                        builder.append(" (TBL)");
                    }
                    break;
                }

                // Because && binds tighter than ||, the raw line appears when either coordinate is
                // set, meaning it is neither zero nor Integer.MAX_VALUE.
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
                    // Only an operator string longer than three characters is shown as MCC:MNC.
                    // Shorter strings are shown raw.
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
                builder.append(this.networkOperatorName);
                break;
            default:
                break;
        }

        builder.append(spinnerFrames[line6Spin++ & 3]);
        String str = builder.toString();
        this.line6View.setText(str);
        if(debugEnabled) {
            // Raw CDMA coordinates are logged only in mode 2.
            if(mode == 2) {
                str = str + " (Lat/Lon Raw " + cdmaLatitude + " " + cdmaLongitude + ")";
            }

            Log.d("Line 6", str);
        }

    }

    private void updateMmapLine(int mmapCode, int mode) {
        StringBuilder builder = new StringBuilder("MMAP ");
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
            // Codes 0 to 9 index mmapStatusNames, and any other code is printed as a number. Index
            // 0 is never used here because code 0 takes the branch above.
            if(mmapCode >= 0 && mmapCode <= 9) {
                builder.append(mmapStatusNames[mmapCode]);
            } else {
                builder.append(mmapCode);
                builder.append(" (");
                builder.append(mmapCode);
                builder.append(")");
            }

            builder.append(" for ");
            // Mode 1 prints GSM ids, mode 2 CDMA ids, and any other mode LTE ids.
            if(mode == 1) {
                if(lteMcc > 0 && lteMnc > 0) {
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
                builder.append(cdmaBid);
            } else {
                if(lteMcc > 0 && lteMnc > 0) {
                    builder.append(networkMcc);
                    builder.append(":");
                    builder.append(networkMnc);
                    builder.append(" ");
                }

                builder.append(this.lteTac);
                builder.append(":");
                builder.append(this.lteCellId);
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
                    str = str + " for " + cdmaSid + ":" + cdmaNid + ":" + cdmaBid;
                } else {
                    str = str + " for " + networkMcc + ":" + networkMnc + " " + this.lteTac + ":" + this.lteCellId;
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

        if(externalIp != null && externalIp.length() < 16) {
            builder.append(" ");
            builder.append(externalIp);
            int length = builder.length();
            // Only a single trailing newline is removed.
            if(builder.charAt(length - 1) == '\n') {
                builder.deleteCharAt(length - 1);
            }
        } else {
            builder.append(" MCC:MNC ");
            builder.append(networkMcc);
            builder.append(":");
            builder.append(networkMnc);
            if(simMcc != networkMcc || this.simMnc != lteMnc) {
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
        // These are the BatteryManager plug values: 0 on battery, 1 AC, 2 USB and 4 wireless. Any
        // other value shows "???".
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
        if(isWholeNumber((double)this.batteryTemperature)) {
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
        // The full LTE line needs TAC, cell id and signal strength all to be positive. Otherwise
        // only the generation and MCC:MNC are shown, falling back to the SIM pair.
        if(lteTac > 0 && lteCellId > 0 && lteSignalStrength > 0) {
            builder.append("LTE ");
            builder.append(lteMcc);
            builder.append(":");
            builder.append(lteMnc);
            builder.append(" ");
            builder.append(lteTac);
            builder.append(":");
            builder.append(lteCellId);
            builder.append(" (");
            String hexStr = Integer.toHexString(lteCellId).toUpperCase(Locale.US);
            builder.append("0x").append(hexStr);
            builder.append(") ");
            builder.append(this.ltePci);
            checkCarrier(cdmaSid);
            if(unpackCellIds) {
                int unpacked = this.unpackCellId(lteCellId);
                // The unpacked value is shown only when it is positive.
                if(unpacked > 0) {
                    builder.append(" (");
                    builder.append(unpacked);
                    builder.append(")");
                }
            }
        } else {
            builder.append(this.getNetworkGeneration(networkType));
            builder.append("G ");
            if(lteMcc > 0 && lteMnc > 0) {
                builder.append(lteMcc);
                builder.append(":");
                builder.append(lteMnc);
            } else {
                builder.append(simMcc).append(":").append(simMnc).append(" (SIM)");
            }
        }

        builder.append(spinnerFrames[this.line8Spin++ & 3]);
        String line = builder.toString();
        this.line8View.setText(line);
        line8Text = line;
    }

}
