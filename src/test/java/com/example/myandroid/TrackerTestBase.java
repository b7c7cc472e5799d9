/*
 * Base class for CellTracker tests: it starts one StandInServer per test class, sets up GSM
 * telephony, and offers helpers that read the app's status lines, map and CSV output. Before each
 * test, resetStatics restores every non-final static field of CellTracker to the value it first
 * recorded, so each test sees the same statics. launch and start then go through
 * StartCellTracker.launch, and tearDown destroys the activity unless the test already did. fix()
 * builds fixes with strictly rising times and report() delivers them. Cell CSV reads always use
 * the newest file in the folder.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import standin.StandInServer;

/**
 * Starts CellTracker as StartCellTracker does (permissions accepted, stand-in servers), with the
 * activity's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
	/**
	 * Filled during the first reset with each static's value at that moment and never updated
	 * afterwards, so every later test gets those first values back.
	 */
	private static final Map<Field, Object> initialStatics = new HashMap<>();
	/**
	 * Shared by all tests of a class: startServer and stopServer run once, before and after the
	 * class.
	 */
	static StandInServer server;

	ActivityController<CellTracker> controller;
	/**
	 * Base time for fix(), which adds 6000 ms on each call; JUnit makes a new instance for each
	 * test, so this restarts at the clock's current time.
	 */
	long fixTime = System.currentTimeMillis();
	CellTracker activity;
	TelephonyManager telephony;
	LocationManager locations;

	@BeforeClass
	public static void startServer() throws IOException {
		server = StandInServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetStatics() throws Exception {
		for (Field field : CellTracker.class.getDeclaredFields()) {
			int m = field.getModifiers();
			// Final fields cannot be set back and instance fields belong to each activity, so only
			// non-final statics are restored.
			if (!Modifier.isStatic(m) || Modifier.isFinal(m)) continue;
			field.setAccessible(true);
			if (!initialStatics.containsKey(field)) initialStatics.put(field, field.get(null));
			field.set(null, initialStatics.get(field));
		}
		// Reports Play services as available again, since an earlier test may have turned them off
		// through the shared static flag.
		com.google.android.gms.common.GoogleApiAvailability.setAvailable(true);
		Context app = RuntimeEnvironment.getApplication();
		telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The same operator and GSM phone that StartCellTracker.start sets, so the status lines
		// read the same in both.
		shadowOf(telephony).setNetworkOperator("310260");
		shadowOf(telephony).setSimOperator("310260");
		shadowOf(telephony).setNetworkOperatorName("Made-up Mobile");
		StartCellTracker.gsmPhone(telephony);
	}

	@After
	public void tearDown() {
		// A test that never launched leaves controller null, and an activity the test already
		// destroyed is left alone.
		if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
	}

	/** Launches the activity; the user answers the permission request with these grants. */
	CellTracker launch(boolean fine, boolean storage, boolean phone) {
		controller = StartCellTracker.launch(server, fine, storage, phone);
		activity = controller.get();
		return activity;
	}

	CellTracker start() {
		return launch(true, true, true);
	}

	/** Opens the options menu and picks an item, as a user does. */
	void menu(int id) {
		// Prepares the menu's check states first, as happens before the menu is shown, and idle()
		// then runs whatever the selection posted.
		activity.onPrepareOptionsMenu(activity.optionsMenu);
		activity.optionsMenu.performIdentifierAction(id, 0);
		idle();
	}

	GoogleMap map() {
		// getMapAsync hands the map to a callback, so a one-element array carries it out of the
		// lambda; idle() makes the callback run before map[0] is read, and the result is null if
		// it never runs.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(m -> map[0] = m);
		idle();
		return map[0];
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's background HTTP threads, then runs what they posted. */
	static void settle() throws InterruptedException {
		// Ten rounds of 100 ms give the threads about one second of real time, and each idle()
		// runs what they have posted so far.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(100);
			idle();
		}
	}

	String line(int n) {
		int id = activity.getResources().getIdentifier("txt_message_" + n, "id", activity.getPackageName());
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	PhoneStateListener phoneListener() {
		// The listener last registered with the telephony shadow, or null if none was, as after a
		// denied phone permission.
		return shadowOf(telephony).getListener();
	}

	static GsmCellLocation gsmCell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	/** A fix 6 s after the one before, so that the location manager passes it on. */
	Location fix(String provider, double latitude, double longitude, float accuracy) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		// Example: if fixTime starts at T, the first fix is stamped T+6000 ms and the second
		// T+12000 ms; elapsed realtime takes the same value converted to nanoseconds by
		// multiplying by 1,000,000.
		location.setTime(fixTime += 6000);
		location.setElapsedRealtimeNanos(fixTime * 1000000L);
		return location;
	}

	void report(Location location) {
		// Sent to the platform providers' listeners, where the fused client registered, and idle()
		// then runs the resulting UI updates.
		shadowOf(locations).simulateLocation(location);
		idle();
	}

	static File appFolder(String sub) {
		return new File(Environment.getExternalStorageDirectory(), "CellTracker/" + sub);
	}

	/** Lines of the newest file in CellTracker/sub. */
	static List<String> lines(String sub) throws IOException {
		File[] files = appFolder(sub).listFiles();
		// A missing folder makes listFiles return null, and an empty folder has no files, so both
		// give an empty list instead of throwing.
		if (files == null || files.length == 0) return new ArrayList<>();
		File newest = files[0];
		// File names are compared as strings, so the newest file is the one whose name sorts last,
		// not the one last modified.
		for (File f : files) if (f.getName().compareTo(newest.getName()) > 0) newest = f;
		return Files.readAllLines(newest.toPath());
	}

	/** The cell CSV's rows as column name to value, header left out. */
	static List<Map<String, String>> cellRows() throws IOException {
		List<String> lines = lines("cell");
		// A missing or empty log makes lines.get(0) throw IndexOutOfBoundsException; a split limit
		// of -1 keeps trailing empty fields, so a row ending in commas still has one value per
		// column.
		String[] header = lines.get(0).split(",", -1);
		List<Map<String, String>> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split(",", -1);
			Map<String, String> row = new HashMap<>();
			// Columns beyond a short row map to null, and values beyond the header are dropped.
			for (int i = 0; i < header.length; i++) row.put(header[i], i < values.length ? values[i] : null);
			rows.add(row);
		}
		return rows;
	}

	static Map<String, String> lastRow() throws IOException {
		List<Map<String, String>> rows = cellRows();
		// Throws when the CSV has only its header, because rows is then empty.
		return rows.get(rows.size() - 1);
	}

	/** The newest row of this source; a lookup's reply may come after it. */
	static Map<String, String> lastRow(String source) throws IOException {
		Map<String, String> last = null;
		// Each match overwrites the last, so the final match in file order wins, and the result is
		// null when no row has this source.
		for (Map<String, String> row : cellRows()) if (source.equals(row.get("source"))) last = row;
		return last;
	}

	static List<String> sources() throws IOException {
		List<String> out = new ArrayList<>();
		// Gives the source column in file order, used to check the sequence of lifecycle rows such
		// as RESUME, PAUSE and DESTROY.
		for (Map<String, String> row : cellRows()) out.add(row.get("source"));
		return out;
	}
}
