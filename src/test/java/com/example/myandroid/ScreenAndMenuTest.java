/*
 * Checks how the activity reacts to broadcasts, touches, long presses and menu items. The tests
 * cover the battery line and broadcast messages, screen dimming and the action bar, saving and
 * reopening the logs, exit, map type and centring, the location request and logging switches, and
 * the remaining menu items. Touches go through dispatchTouchEvent, and time moves with the main
 * looper. Some tests sleep a real second because file names and touch handling depend on
 * wall-clock seconds.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.google.android.gms.maps.GoogleMap;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

public class ScreenAndMenuTest extends TrackerTestBase {

	/**
	 * Dispatches one ACTION_DOWN at the given uptime, then idles the main looper so the posted
	 * work runs.
	 */
	void touch(long at) {
		activity.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 10, 10, 0));
		idle();
	}

	/**
	 * screenBrightness is BRIGHTNESS_OVERRIDE_NONE, which is -1, while the system setting applies,
	 * and 0 once the screen is dimmed.
	 */
	float brightness() {
		return activity.getWindow().getAttributes().screenBrightness;
	}

	@Test
	public void batteryAndOtherBroadcastsReachTheBatteryLineAndMessages() {
		start();
		Context app = RuntimeEnvironment.getApplication();
		// 80 of scale 100 gives 80%, 4100 mV gives 4.1 V, and 285 tenths give 28.5 C. USB power is
		// shown as USB.
		app.sendBroadcast(StartCellTracker.battery(80, 100, 4100, 285, BatteryManager.BATTERY_PLUGGED_USB));
		idle();
		assertTrue(line(9), line(9).startsWith("USB 80% 4.1 V 28.5 C Li-ion"));
		// 25 of scale 50 is 25 * 100 / 50 = 50%. AC power is shown as PWR.
		app.sendBroadcast(StartCellTracker.battery(25, 50, 3900, 300, BatteryManager.BATTERY_PLUGGED_AC));
		idle();
		assertTrue(line(9), line(9).startsWith("PWR 50% 3.9 V 30 C Li-ion"));

		// Actions without their own branch are shown under their simple name.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		idle();
		assertEquals("ACTION_POWER_CONNECTED", ShadowToast.getTextOfLatestToast());
		// A state of true means airplane mode was turned on, which also sets the static
		// airplaneWarned flag.
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		idle();
		assertEquals("AIRPLANE_MODE", ShadowToast.getTextOfLatestToast());
		assertTrue(CellTracker.airplaneWarned);
	}

	@Test
	public void touchesRestoreBrightnessAndDimAgainLongPressesDimAndToggleTheActionBar() throws Exception {
		start();
		long now = SystemClock.uptimeMillis();
		// The first touch writes a TOUCH row and brings back the system brightness.
		touch(now);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		touch(now + 2000); // a second touch after a TOUCH row writes none
		assertEquals(1, sources().stream().filter("TOUCH"::equals).count());
		// 60 s without a touch dims the screen to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(0f, brightness(), 0);

		Thread.sleep(1100); // touches in the second after dimming are left alone
		touch(now + 70000);
		assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(), 0);
		activity.findViewById(R.id.txt_message_11).performLongClick();
		assertEquals(0f, brightness(), 0);

		assertTrue(activity.getActionBar().isShowing());
		activity.findViewById(R.id.txt_message_1).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar slides away
		assertFalse(activity.getActionBar().isShowing());
		activity.findViewById(R.id.txt_message_1).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(activity.getActionBar().isShowing());
	}

	@Test
	public void saveClosesScansAndReopensTheLogs() throws Exception {
		start();
		Thread.sleep(1100); // new files get a new second in their names
		// Saving closes both logs and opens new ones, so each folder then holds two files.
		menu(R.id.menuSave);
		String[] cells = appFolder("cell").list();
		assertEquals(2, cells.length);
		assertEquals(2, appFolder("gps").list().length);
		// The message names the GPS file just closed, which has 0 lines.
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Saved: .*/CellTracker/gps/gps_\\S+\\.txt with 0 lines"));
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// A media scanner broadcast is sent for the closed cell file.
		assertTrue(broadcasts.stream().anyMatch(i -> "android.intent.action.MEDIA_SCANNER_SCAN_FILE".equals(i.getAction())
				&& i.getData().getPath().contains("/CellTracker/cell/")));
		assertEquals(List.of(), sources()); // the new cell log has its header only
	}

	@Test
	public void exitWritesExitClosesTheLogsAndSavesTheSettings() throws Exception {
		start();
		menu(R.id.menuSatellite);
		// This manager turns System.exit into a SecurityException and allows every other check.
		// The previous manager is restored in finally.
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			menu(R.id.menuExit);
			fail("the process should have ended");
		} catch (RuntimeException expected) {
			// the exit was stopped
		} finally {
			System.setSecurityManager(previous);
		}
		// The EXIT row is the last one in the closed cell log, and both streams are null
		// afterwards.
		assertEquals("EXIT", sources().get(sources().size() - 1));
		assertNull(activity.cellStream);
		assertNull(activity.gpsStream);
		// Satellite was turned on at the start of this test, and exit saves it in the preferences.
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("Satellite", false));
	}

	@Test
	public void mapMenusSetTheMapTypeAndCentring() {
		start();
		GoogleMap map = map();
		// Each map menu sets the type from the current one: satellite, then hybrid, then terrain
		// in this order.
		menu(R.id.menuSatellite);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		menu(R.id.menuTerrain);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		menu(R.id.menuSatellite);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());

		menu(R.id.menuCenter); // off
		// With centring off, the fix leaves the camera at its starting latitude of 0.
		report(fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 8f));
		assertEquals(0, map.getCameraPosition().target.latitude, 0);
		menu(R.id.menuCenter); // on again: recentres at once
		assertEquals(47.61, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void locationAndLoggingMenusChangeRequestsAndFiles() throws Exception {
		start();
		// Large step and long time together make the GPS request ask for updates every 20 s and
		// 100 m.
		menu(R.id.menuLargeStep);
		menu(R.id.menuLongTime);
		assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).stream().anyMatch(
				r -> r.getIntervalMillis() == 20000 && r.getMinUpdateDistanceMeters() == 100f));

		menu(R.id.menuCell); // off
		assertNull(activity.cellStream);
		// With the cell log off, the cell change writes nothing, and the closed file still holds
		// only the two RESUME rows.
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678));
		assertEquals(List.of("RESUME", "RESUME"), sources());
		menu(R.id.menuCell); // on: a new file with its header
		assertNotNull(activity.cellStream);
		assertTrue(lines("cell").get(0).startsWith("id,source,"));

		menu(R.id.menuGps); // off
		assertNull(activity.gpsStream);
		menu(R.id.menuGps);
		assertNotNull(activity.gpsStream);
	}

	@Test
	public void otherMenusSoundAirplaneFlushVersionDebugAndLegalNotice() throws Exception {
		start();
		// With sound on, saving plays a tone.
		menu(R.id.menuSound);
		menu(R.id.menuSave);
		assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());

		menu(R.id.menuAirplane);
		// The airplane menu opens the system airplane mode settings.
		assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		menu(R.id.menuFlush);
		// Flush leaves the action bar hidden.
		assertFalse(activity.getActionBar().isShowing());

		// Three taps show only the version, and the debug menu stays hidden.
		for (int i = 0; i < 3; i++) menu(R.id.menuVersion);
		assertEquals("Version 2.3.450 (450)  (release)", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.optionsMenu.findItem(R.id.menuDebug).isVisible());
		menu(R.id.menuVersion); // the fourth tap turns debugging on
		assertEquals("Version 2.3.450 (450)  (release) (DBG)", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.optionsMenu.findItem(R.id.menuDebug).isVisible());
		// With debugging on, each cell callback also writes a line starting with // into the cell
		// log.
		menu(R.id.menuDebug);
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678));
		assertTrue(lines("cell").stream().anyMatch(l -> l.startsWith("// (GSM) onCellLocationChanged")));

		menu(R.id.menuLegal);
		assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
		// The notice dialog appears after the 1 s delay announced by the message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Legal Notice", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("no licence texts"));

		// Without play services, the legal menu shows the version text as a message instead of the
		// dialog.
		com.google.android.gms.common.GoogleApiAvailability.setAvailable(false);
		menu(R.id.menuLegal);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("CellTracker Version 2.3.450"));
	}
}
