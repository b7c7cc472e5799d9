/*
 * Drives CellTracker end to end under Robolectric and prints what the app shows and writes,
 * instead of asserting anything. launch is the shared start sequence that TrackerTestBase also
 * uses: it resumes once so the map loads, pauses as the permission dialog would, applies the
 * grants to the application and reports them, then resumes again. gsmPhone, battery and the
 * telephony and location shadows supply the device events. The start test then sleeps and advances
 * the main looper so background threads and delayed posts can finish. It prints the eleven status
 * lines and every file under external storage, after destroying the activity.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import standin.StandInServer;

/**
 * Starts CellTracker the way its host does: launch, the user accepts the permission request,
 * then the device reports a battery state, a serving cell with its signal and a GPS fix. Prints the status lines
 * and the files the app wrote. Run with: mvn -q test -Dtest=StartCellTracker
 */
@RunWith(RobolectricTestRunner.class)
public class StartCellTracker {
	/**
	 * Order matters: launch's granted flags and the results array follow it, with fine location
	 * first, storage second and phone state third.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

	/**
	 * Launches the activity against the stand-in servers. The activity resumes and its map loads,
	 * the permission dialog pauses it, and the user's answers arrive before it resumes again.
	 */
	static ActivityController<CellTracker> launch(StandInServer server, boolean... granted) {
		ActivityController<CellTracker> controller = Robolectric.buildActivity(CellTracker.class).create();
		CellTracker activity = controller.get();
		activity.mapUrl = server.mmapUrl();
		activity.ipCheckUrl = server.ipUrl();
		// start, postCreate, resume and visible take the activity through a launch, and idle()
		// then runs what they posted, such as the map's load.
		controller.start().postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause();
		int[] results = new int[PERMISSIONS.length];
		// granted needs at least three values; a shorter array throws
		// ArrayIndexOutOfBoundsException here.
		for (int i = 0; i < PERMISSIONS.length; i++) {
			// Only grants are applied to the application, before the result call, so that
			// permission checks match the answer; a denial is only reported.
			if (granted[i]) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[i]);
			results[i] = granted[i] ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		activity.onRequestPermissionsResult(0, PERMISSIONS, results);
		controller.resume();
		// The second idle runs whatever the permission answers and the second resume posted.
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** A GSM phone says so through both of its phone type calls. */
	static void gsmPhone(TelephonyManager telephony) {
		shadowOf(telephony).setCurrentPhoneType(SubscriptionManager.getDefaultSubscriptionId(), TelephonyManager.PHONE_TYPE_GSM);
	}

	/** The system's battery broadcast: millivolts, tenths of a degree, plug type. */
	static Intent battery(int level, int scale, int voltage, int temperature, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_VOLTAGE, voltage)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
				.putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion");
	}

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkOperatorName("Made-up Mobile");
		shadowOf(telephony).setNetworkOperator("310260");
		shadowOf(telephony).setSimOperator("310260");
		gsmPhone(telephony);
		ActivityController<CellTracker> controller = launch(server, true, true, true);
		CellTracker activity = controller.get();

		// Example: level 80 of scale 100 is 80 percent, voltage 4100 is 4.1 V and temperature 285
		// is 28.5 degrees, in the units the battery Javadoc gives.
		app.sendBroadcast(battery(80, 100, 4100, 285, BatteryManager.BATTERY_PLUGGED_USB));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 5678); // a cell in the stand-in's table
		// The cell location and signal set on the shadow reach the app through the phone listener
		// it registered during launch.
		shadowOf(telephony).setCellLocation(cell);
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setBer(3).build())).build());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.6101);
		fix.setLongitude(-122.3301);
		fix.setAccuracy(8f);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation goes to the platform providers' listeners, where
		// FusedLocationProviderApi registered the app's callback.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Six rounds of a 500 ms sleep and one second of looper time give background HTTP threads
		// about 3 s of real time and let posts delayed by up to 6 s run.
		for (int i = 0; i < 6; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}

		for (int i = 1; i <= 11; i++) {
			// The status views are looked up by the names txt_message_1 to txt_message_11 through
			// getIdentifier, so the loop needs no R ids.
			int id = activity.getResources().getIdentifier("txt_message_" + i, "id", activity.getPackageName());
			System.out.println("line " + i + ": " + ((TextView) activity.findViewById(id)).getText());
		}
		// The activity is destroyed before the walk so that the files include the PAUSE and
		// DESTROY rows.
		controller.pause().stop().destroy();
		Path root = Environment.getExternalStorageDirectory().toPath();
		try (var files = Files.walk(root)) {
			// The stream is turned into an Iterable through a method reference so that a for loop
			// can read each file, and try-with-resources closes the walk.
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				System.out.println("file " + root.relativize(file) + ":");
				for (String line : Files.readAllLines(file)) System.out.println("  " + line);
			}
		}
		server.stop();
	}
}
