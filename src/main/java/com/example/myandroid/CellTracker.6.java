package com.example.myandroid;

import android.Manifest;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback, com.google.android.gms.common.api.d,
		com.google.android.gms.common.api.c {
	/**
	 * Exactly four frames are required, to match the & 3 mask in showStatusLine.
	 */
	private static final String[] spinnerFrames = new String[]{" " + '|', " " + '/', " " + '-', " " + '\\'};

	static boolean debugEnabled = false;
	private static int pendingCounter = 0;
	private static boolean autoStart = true;

	private static boolean cellLogEnabled = false;
	private static boolean startupFlag = false;
	static boolean cellLogEnabled2 = true;
	static boolean gpsWriteEnabled = true;
	static boolean airplaneWarned = false;
	static boolean soundEnabled = false;	//  Sound off by default!
	private static boolean logMapCenter = true;
	static boolean debugDump = false;

	private static final int[] lteTypeCodes = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
	private static final int[] bandCodes = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
	private static final int[] cdmaTypeCodes = {4106};
	static double latitude = 0.0d;
	static double longitude = 0.0d;

	public static File appDir = null;
	public static File gpsLogFile = null;
	public static File baseStationFile = null;

    private double baseLatitude;
    private double baseLongitude;
    private File cellLogFile;
    double cachedLatitude;
    double cachedLongitude;
    private File gpsDataFile;
	Menu optionsMenu;
	private String cellFileName;
	private String gpsFileName;
	private ActionBar actionBar;
	boolean cdmaFlag;
	boolean baseStationFlag;

	private boolean centering = true;
    private GoogleMap map  = null;

	private TextView line1View  = null;
	private TextView line2View  = null;
	private TextView line23View = null;
	private TextView line4View  = null;
	private TextView line5View  = null;
	private TextView line6View  = null;
	private TextView line7View  = null;
	private TextView ipView     = null;
	private TextView line9View  = null;
	private TextView line8View  = null;
	private TextView message11View = null;

	boolean cellUpdateFlag = false;
	private boolean startedFlag = false;
    private PackageManager packageManager = null;
	private String packageName = null;
	private boolean initFlag = false;
	int cellRegistration = 0;
	private boolean activeFlag = false;
	boolean cellReceived = false;
	int cdmaSid = 0;
	int cdmaNetworkId2 = 0;
	int baseStationId = 0;
	int cdmaValue = 0;
	/**
	 * Integer.MAX_VALUE marks an unknown CDMA position; buildCellRow writes an empty field for it.
	 */
	int cdmaLatitude = Integer.MAX_VALUE;
	int cdmaLongitude = Integer.MAX_VALUE;
	int cdmaDbm = 0;
	int cdmaEcIo = 0;
	int gsmLac = 0;
	int gsmCid = 0;
	int cellKey = -1;
	int gsmSignalStrength = 0;
	int berLevel = 0;
	int evdoDbm = 0;
	int cellCount = 0;
	int evdoSnr = 0;
	/**
	 * -1 marks an unknown value; only values of 0 or more reach the ARFCN and BSIC columns.
	 */
	private int arfcn = -1;
    private int bsic = -1;
    private int cellIdSecondary = -1;
    private int cellIdTertiary = -1;
	boolean cellChanged = false;
    private RecordEvent exitReason = RecordEvent.NOREASON;
	int cdmaSystemId = -1;
	int cdmaNetworkId = -1;
	int lteTac = 0;
	int cellId = 0;
	private int ltePci = 0;
	int lteSignalStrength = -1;
	int lteRsrp = -1;
	int lteRsrq = -1;
	int lteRssnr = -1;
	int lteCqi = -1;
	private int lteTimingAdvance = -1;
	int networkType = 0;
	String carrierName2 = null;
	private LocationManager locationManager = null;
	private boolean locationUpdating = false;
	private boolean locationFlag = false;
	double altitude = -1.0d;
	float accuracy = -1.0f;
	float speed = -1.0f;
	float bearing = -1.0f;
	String networkName = "none";
	double lastReading = 0.0d;
	private boolean satelliteView = false;
	private boolean terrainView = false;
	private boolean largeStep = false;
	private boolean longTime = false;
	long lastCallbackTime = 0L;
	long cellRegistrationTime = 0L;
	long signalTime = 0L;
	long lteDt = 0L;
	long passiveDt = 0L;

    FileOutputStream cellStream = null;
    FileOutputStream gpsStream = null;
    private FileOutputStream crashStream = null;
    private int cellRowCount = 0;
    private int cellLineCount = 0;
    private int gpsRowCount = 0;
    private int gpsLineCount = 0;
    private int spinnerIndex = 0;
	int gpsSatellitesUsed = 0;
	int gpsSatellitesCount = 0;
	private boolean writingCell = false;
	private boolean writingGps = false;

    private String cellLogPrefix = "";

	Handler handler = null;
	private ToneGenerator toneGenerator = null;

    private Method arfcnMethod = null;
    private Method earfcnMethod = null;
    private Method lteMethod = null;
    private Field identityField = null;
    private Field signalField = null;

    private int attemptCount = 0;

    private LocationListener locationListener = new LocationUpdateListener(this);

    Runnable legalNoticeTask = () -> {
        com.google.android.gms.common.a googleApi =
                com.google.android.gms.common.a.a();
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(CellTracker.this);
        builder.setTitle("Legal Notice");
        builder.setMessage(googleApi.p(CellTracker.this));
        builder.setPositiveButton("OK", null);
        builder.show();
    };

	private Runnable exitTask = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

	//  Status line: LTE values when an LTE cell is known, else network class and type, plus a spinner
	final void showStatusLine(boolean logLine, boolean incoming) {
		StringBuilder builder = new StringBuilder(64);
		// The LTE line needs TAC, cell id and signal strength all positive. The -1 default for
		// lteSignalStrength keeps this branch off until a real reading arrives.
		if (lteTac > 0 && cellId > 0 && lteSignalStrength > 0) {
			builder.append("LTE SS ");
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
			// RSSNR is kept in tenths, so 125 shows as 12.5. The padding above aligns by
			// magnitude: one space at 100 or more, two for 0 to 99, one for -99 to -1.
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
		// The & 3 mask keeps the index within the four spinner frames even after the int counter
		// wraps negative. For example, a counter of 5 shows frame 1 ("/").
		String line = builder.append(spinnerFrames[spinnerIndex++ & 3]).toString();
		message11View.setText(line);
		if (logLine && debugEnabled)
			Log.d("Line 10 & 11", cellLogPrefix + " " + line);
	}

	/**
	 * The header has 48 columns, the last being the version. Each row writes 47 fields, each
	 * followed by a comma, so the final column is always empty in the data rows.
	 */
	private String csvHeader() {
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
	 * Builds one CSV row that must match csvHeader in column order and count. Unset values (zero,
	 * negative, 99 or Integer.MAX_VALUE, depending on the field) become empty fields, so the
	 * column count never changes.
	 */
	private String buildCellRow(RecordEvent recordEvent) {
		String str = "";

        //  Get appropriate time deltas for this record

        StringBuilder stringBuilder = new StringBuilder(300);
        // Ages are measured back from lastCallbackTime, in its units. A timestamp of zero means
        // "never set" and gives 0 rather than a huge delta. For example, 10500 - 10000 gives 500.
        int ageC = signalTime != 0 ? (int) (lastCallbackTime - signalTime) : 0;

        int ageD = cellRegistrationTime != 0 ? (int) (lastCallbackTime - cellRegistrationTime) : 0;
        int ageE = lteDt != 0 ? (int) (lastCallbackTime - lteDt) : 0;
        int ageF = passiveDt != 0 ? (int) (lastCallbackTime - passiveDt) : 0;

        stringBuilder.append(cellRowCount).append(",");
        stringBuilder.append(recordEvent.toString()).append(",");
        stringBuilder.append(lastCallbackTime).append(",");

        stringBuilder.append(phoneTypeName(cellRegistration)).append(",");
        stringBuilder.append(ageD).append(",");

        stringBuilder.append(cdmaSystemId > 0 ? cdmaSystemId : str).append(",");
        stringBuilder.append(cdmaNetworkId > 0 ? cdmaNetworkId : str).append(",");
        stringBuilder.append(gsmLac > 0 ? gsmLac : str).append(",");
        stringBuilder.append(gsmCid > 0 ? gsmCid : str).append(",");
        stringBuilder.append(cellKey > 0 ? cellKey : str).append(",");

        stringBuilder.append(cdmaSid > 0 ? cdmaSid : str).append(",");
        stringBuilder.append(cdmaNetworkId2 > 0 ? cdmaNetworkId2 : str).append(",");
        stringBuilder.append(baseStationId > 0 ? baseStationId : str).append(",");

        stringBuilder.append(ageC).append(",");
        // 99 is treated as "not known" for GSM signal strength and bit error rate, and is written
        // as an empty field.
        stringBuilder.append(gsmSignalStrength != 99 ? gsmSignalStrength : str).append(",");
        stringBuilder.append(berLevel != 99 ? berLevel : str).append(",");

        // With baseStationFlag set, the double base coordinates are written. They are still gated
        // on the raw CDMA values not being the Integer.MAX_VALUE "unknown" marker.
        if (baseStationFlag) {
            stringBuilder.append(cdmaLatitude != Integer.MAX_VALUE ? baseLatitude : str).append(",");
            stringBuilder.append(cdmaLongitude != Integer.MAX_VALUE ? baseLongitude : str).append(",");
        } else {
            stringBuilder.append(cdmaLatitude != Integer.MAX_VALUE ? cdmaLatitude : str).append(",");
            stringBuilder.append(cdmaLongitude != Integer.MAX_VALUE ? cdmaLongitude : str).append(",");
        }
        stringBuilder.append(cdmaDbm > -120 && cdmaDbm != Integer.MAX_VALUE ? cdmaDbm : str).append(",");
        stringBuilder.append(cdmaEcIo > -160 && cdmaEcIo != Integer.MAX_VALUE ? cdmaEcIo : str).append(",");

        stringBuilder.append(evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE ? evdoDbm : str).append(",");
        stringBuilder.append(cellCount > 0 && cellCount != Integer.MAX_VALUE ? cellCount : str).append(",");
        stringBuilder.append(evdoSnr > 0 && evdoSnr != Integer.MAX_VALUE ? evdoSnr : str).append(",");

        stringBuilder.append(lteTac > 0 && lteTac != Integer.MAX_VALUE ? lteTac : str).append(",");
        stringBuilder.append(cellId > 0 && cellId != Integer.MAX_VALUE ? cellId : str).append(",");
        stringBuilder.append(ltePci > 0 && ltePci != Integer.MAX_VALUE ? ltePci : str).append(",");

        // Both branches produce five LTE fields. Four separators come from here and the fifth
        // comma from the append after the if.
        if (cellReceived) {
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
        if (carrierName2 != null)
            stringBuilder.append(carrierName2);
        else
            stringBuilder.append(networkName);
        stringBuilder.append(",");

        stringBuilder.append(latitude).append(",");
        stringBuilder.append(longitude).append(",");
        // A negative altitude is treated as unset (the default is -1). Whole values are written
        // without a fraction, so 152.0 becomes 152.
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
        // The map centre is logged only when both coordinates are non-zero. Otherwise two empty
        // fields keep the columns aligned.
        if (logMapCenter && cachedLatitude != 0.0d && cachedLongitude != 0.0d) {
            stringBuilder.append(cachedLatitude).append(",");
            stringBuilder.append(cachedLongitude).append(",");
        } else
            stringBuilder.append(str).append(",").append(str).append(",");

        // The ARFCN column takes the first non-negative value of cellIdTertiary, cellIdSecondary,
        // then arfcn. With none of the reflected methods present, both ARFCN and BSIC stay empty.
        if (arfcnMethod != null || lteMethod != null || earfcnMethod != null) {
            if (cellIdTertiary >= 0)
                stringBuilder.append(cellIdTertiary);
            else if (cellIdSecondary >= 0)
                stringBuilder.append(cellIdSecondary);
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
        return d % 1.0d == 0.0d;
	}

	/**
	 * Java monitors are reentrant, so synchronized alone would let the same thread back in. The
	 * writingCell flag catches that and refuses the nested row. Both exit paths must clear the
	 * flag, or every later row is refused.
	 */
	final synchronized boolean writeCellRow(RecordEvent recordEvent) {
		if (!cellLogEnabled2) return false;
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
		
		// cellRowCount is the id written in the first column. cellLineCount drives file rotation
		// once it passes 3333.
		this.cellRowCount++;
		this.cellLineCount++;
		//  Success:  increment row count and file line count
		
		if (this.cellLineCount > 3333) {
			//  Line count exceeded: close this file and open a new one
			
			closeCellFile();
			openCellFile("cell");
		}
		
		// Remembers the last event actually written, so a TOUCH directly after a TOUCH can be
		// skipped. It is set only after a successful write.
		this.exitReason = recordEvent;
		
		writingCell = false;
		//  Flag that we're no longer inside this function
		
		return true;
	}
	
	final boolean writeCellString(String outString) {
		if (cellStream == null) return false;   //  Closed already!

		// getBytes uses the platform default charset, which is UTF-8 on Android.
		byte[] byteArray = outString.getBytes();
		try {
			cellStream.write(byteArray, 0, byteArray.length);
		} catch (IOException ioException) {
			Log.e("writeCellString", "File write failed", ioException);
			// The stream is dropped after a failed write, so later calls return false at once
			// instead of writing to it again.
			cellStream = null;
			return false;
		}
		
		return true;
	}

	@SuppressWarnings("unused")
	private boolean writeCrashString(String outString) {
		
		byte[] byteArray = outString.getBytes();
		// The text is logged before the null check, so it reaches the log even when no crash file
		// is open.
		Log.e("writeCrashString", outString);
		
		if (this.crashStream == null) return false;   //  Closed already!
			
		try {
			crashStream.write(byteArray, 0, byteArray.length);
		} catch (IOException ioException) {
			Log.e("writeCrashString", "File write failed", ioException);
			crashStream = null;
			return false;
		}
		
		return true;
	}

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

		this.gpsRowCount++;
		this.gpsLineCount++;

		// Same rotation rule as the cell file, with a limit of 6666 lines.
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
			gpsStream = null;
			
			return false;
		}
		
		return true;
	}

    private void initTextViews() {
    	if (debugEnabled) Log.d("initializetxt", "in [initializetxt()]...");
    	
    	this.line1View   = findViewById(R.id.txt_message_1);
    	this.line2View   = findViewById(R.id.txt_message_2);
    	this.line23View  = findViewById(R.id.txt_message_3);
    	this.line4View   = findViewById(R.id.txt_message_4);
    	this.line5View   = findViewById(R.id.txt_message_5);
    	this.line6View   = findViewById(R.id.txt_message_6);
    	this.line7View   = findViewById(R.id.txt_message_7);
    	this.ipView     = findViewById(R.id.txt_message_8);
    	this.line9View = findViewById(R.id.txt_message_9);
    	this.line8View  = findViewById(R.id.txt_message_10);
    	this.message11View = findViewById(R.id.txt_message_11);
    }

    @SuppressWarnings("SameParameterValue")
	final void showMessage(CharSequence message, int duration, int toneType) {
    	scheduleScreenDim();
    	
    	// A toneType of zero or less plays nothing; callers pass -1 for a silent message.
    	if (soundEnabled && toneType > 0)
    		playTone(toneType, 500);
    	Toast.makeText(this, message, duration).show();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (debugEnabled) Log.i("onCreateOptionsMenu", "in [onCreateOptionsMenu()]...");
		this.optionsMenu = menu;

		getMenuInflater().inflate(R.menu.mainmenu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (debugEnabled) Log.i("onPrepareOptionsMenu", "in [onPrepareOptionsMenu()]...");

		menu.findItem(R.id.menuSatellite).setChecked(satelliteView);
		menu.findItem(R.id.menuTerrain).setChecked(terrainView);
		menu.findItem(R.id.menuCenter).setChecked(centering);
		menu.findItem(R.id.menuLargeStep).setChecked(largeStep);
		menu.findItem(R.id.menuLongTime).setChecked(longTime);
		menu.findItem(R.id.menuCell).setChecked(cellLogEnabled2);
		menu.findItem(R.id.menuGps).setChecked(gpsWriteEnabled);
		menu.findItem(R.id.menuSound).setChecked(soundEnabled);

		menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));

		menu.findItem(R.id.menuDebug).setChecked(debugDump);

		// The debug item stays hidden until debug mode is turned on from the version menu.
		if (!debugEnabled) {
			menu.findItem(R.id.menuDebug).setVisible(false);
		}

		super.onPrepareOptionsMenu(menu);

		return true;
	}

	private void saveFiles() {
    	//  User has commanded a "Save" on one or both of the files

		if (cellLogEnabled2 && this.cellStream != null)
			writeCellRow(RecordEvent.SAVE);

		if (this.cellStream != null) {
			closeCellFile();
			showMessage("Saved: " + gpsLogFile + File.separator + this.cellFileName +
						" with " + this.cellLineCount + " lines",
					Toast.LENGTH_LONG, 7);
			openCellFile("cell");
		}
		
		if (this.gpsStream != null) {
			closeGpsFile();
			showMessage("Saved: " + baseStationFile + File.separator + this.gpsFileName +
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

		if (cellLogEnabled2 && this.cellStream != null)
			writeCellRow(RecordEvent.EXIT);
		if (debugEnabled) Log.d("doExit", "leaving activity...");

		// shutDown must run first, because exitApp with a null reason ends the process without
		// returning.
		shutDown();
		exitApp(null, RecordEvent.EXIT);
	}

	public void onMenuExit(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuExit", "Exit " + ignored);
		doExit();
	}

	public void onMenuFlush(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuFlush", "" + ignored);
		this.actionBar.hide();
	}
    
	public void onMenuVersion(MenuItem ignored) {
		if (debugEnabled) Log.w("onMenuVersion", "Version " + ignored);
		// pendingCounter is static, so taps count across activity instances in the process. Taps
		// one to three only show the version. From the fourth tap on, each tap flips debug mode:
		// tap four turns it on, tap five off. optionsMenu must already be set by
		// onCreateOptionsMenu.
		if (pendingCounter++ >= 3) {
			debugEnabled = !debugEnabled;
			
			this.optionsMenu.findItem(R.id.menuDebug).setVisible(debugEnabled);
		}
		showMessage(versionString(), Toast.LENGTH_LONG, -1);
	}

	public void onMenuSatellite(MenuItem item) {
		// isChecked still holds the old state here, so the new state is its inverse. map starts
		// null and must be assigned before these handlers run.
		satelliteView = !item.isChecked();
		item.setChecked(satelliteView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

	public void onMenuTerrain(MenuItem item) {
		terrainView = !item.isChecked();
		item.setChecked(terrainView);
        map.setMapType(mapTypeFor(satelliteView, terrainView));
    }

	/**
	 * A position of exactly (0, 0) is treated as no fix, since latitude and longitude start at
	 * 0.0.
	 */
	private void recenterMap(String label, double lat, double lon) {
        if (lat != 0.0d || lon != 0.0d) {
	        LatLng recenterPoint = new LatLng(lat, lon);
			if (debugEnabled) Log.v(label, "recenterPoint LatLng " + recenterPoint);
	        map.b(CameraUpdateFactory.newLatLng(recenterPoint));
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
		updateGpsParams();
	}
	
	public void onMenuLongTime(MenuItem item) {
		longTime = !item.isChecked();
		item.setChecked(longTime);
		updateGpsParams();
	}
	
	public void onMenuCell(MenuItem item) {
		cellLogEnabled2 = !item.isChecked();
		item.setChecked(cellLogEnabled2);
		// Keeps the open or closed state of the cell stream in step with the menu flag.
		if (cellLogEnabled2) {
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
			// The ToneGenerator is created once and reused; 100 is its maximum volume.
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

		logComparison(1, 2, 3, 4);
		runComparison(1, 2, 3, 4);
	}

	public void showVersion(MenuItem ignored) {
		showMessage("CellTracker " + versionString(), Toast.LENGTH_LONG, -1);
	}

	/**
	 * The dialog is posted to the main looper one second later so the toast shows first. Without
	 * Play services, only the version is shown.
	 */
	public void onMenuLegal(MenuItem ignored) {
    	if (checkPlayServices()) {
			showMessage("This may take a while...", Toast.LENGTH_LONG, -1);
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

        // A missing setting reads as 0, which counts as airplane mode off.
        return Settings.Global.getInt(context.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}

	private String versionString() {
        return "Version 2.3.450 (450)  (release)" + (debugEnabled ? " (DBG)" : "");
	}
	
	/**
	 * The order matters: write the final row, close both files, then saveState, then end the
	 * process. With a reason, the process ends 10 seconds after the toast, and handler must be
	 * non-null. Without one, it ends immediately.
	 */
	final void exitApp(String reason, RecordEvent event) {
    	if (cellLogEnabled2) {
        	//  Record termination, then close the Cell file ...
			
			if (cellStream != null)
				writeCellRow(event);
		}
		
		if (cellStream != null) closeCellFile();
		if (gpsStream != null) closeGpsFile();
		
		saveState();

		if (debugEnabled) Log.i("exitApp", "******************************************** exitApp");
		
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
        
        if (this.locationUpdating) {
			if (this.packageManager.checkPermission(
					Manifest.permission.ACCESS_FINE_LOCATION, this.packageName) == PackageManager.PERMISSION_GRANTED) {

				this.locationManager.removeUpdates(locationListener);
				this.locationManager.removeUpdates(locationListener);
				this.locationUpdating = false;
			} else
				Log.e("setGPSParams", "ACCESS_FINE_LOCATION permission not granted");
		}
        
        // minTime is in milliseconds and minDistance in metres, as requestLocationUpdates takes
        // them.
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
				// The code is kept in the text so unexpected values stay visible in the CSV
				// connection column.
				return "Unknown PhoneType " + phoneTypeCode;
		}
	}
}
