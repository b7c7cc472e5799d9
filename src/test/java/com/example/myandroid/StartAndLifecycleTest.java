package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import com.google.android.gms.maps.GoogleMap;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartAndLifecycleTest extends TrackerTestBase {

	@Test
	public void grantedStartListensToCellsAndLocationAndOpensBothLogs() throws Exception {
		start();
		assertTrue(phoneListener() instanceof CellStateListener);
		assertTrue(lines("cell").get(0).startsWith("id,source,mUTC,connection,"));
		// Two RESUME rows, one for each resume() call that StartCellTracker.launch makes around
		// the permission answers.
		assertEquals(List.of("RESUME", "RESUME"), sources());
		assertEquals(0, lines("gps").size()); // opened, nothing logged yet
		assertTrue(map().isMyLocationEnabled());

		report(fix(LocationManager.GPS_PROVIDER, 47.6101, -122.3301, 8f)); // through the fused client
		// Coordinates are printed to five decimals, so 47.6101 shows as 47.61010 and -122.3301 as
		// -122.33010.
		assertTrue(line(4), line(4).startsWith("FUSED  47.61010 -122.33010"));
		assertEquals("FUSED", lastRow().get("source"));
		// The same fix that adds a FUSED cell row also writes the first GPS log line.
		assertEquals(1, lines("gps").size());
	}

	@Test
	public void aGrantThatComesBeforeTheMapLoadsEnablesMyLocationOnceItHasLoaded() {
		// Built by hand rather than with launch, and no idle() runs before the grant, so the map's
		// asynchronous load is still queued when onRequestPermissionsResult arrives; map() then
		// idles the looper and lets the load finish.
		controller = Robolectric.buildActivity(CellTracker.class).create();
		activity = controller.get();
		activity.mapUrl = server.mmapUrl();
		activity.ipCheckUrl = server.ipUrl();
		controller.start().resume();
		// The permissions are granted on the application first, so that permission checks agree
		// with the results passed on the next line.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartCellTracker.PERMISSIONS);
		int granted = PackageManager.PERMISSION_GRANTED;
		activity.onRequestPermissionsResult(0, StartCellTracker.PERMISSIONS, new int[]{granted, granted, granted});
		assertTrue(map().isMyLocationEnabled());
	}

	@Test
	public void deniedPermissionsShowTheirMessagesAndNothingIsRecorded() throws Exception {
		launch(false, false, false);
		assertTrue(ShadowToast.showedToast("You must grant ACCESS_FINE_LOCATION permission to get fine location"));
		assertTrue(ShadowToast.showedToast("You should grant WRITE_EXTERNAL_STORAGE permission to write log files"));
		assertTrue(ShadowToast.showedToast("You should grant READ_PHONE_STATE permission to read phone state"));
		assertNull(shadowOf(telephony).getListener());
		// listFiles gives null when the folder does not exist, so with storage denied not even the
		// cell folder was created.
		assertNull(appFolder("cell").listFiles());
		assertFalse(map().isMyLocationEnabled());
	}

	@Test
	public void pauseWritesPauseAndStopsListeningDestroyWritesDestroyAndCloses() throws Exception {
		start();
		controller.pause();
		assertEquals(List.of("RESUME", "RESUME", "PAUSE"), sources());
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678)); // heard only on resuming
		assertEquals("", line(1));
		controller.resume();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5679));
		assertTrue(line(1), line(1).startsWith("GSM  310:260 1234:5679"));
		controller.pause().stop().destroy();
		// The cell changes appear only as BASE rows after the second RESUME, and none appear
		// between PAUSE and RESUME.
		assertEquals(List.of("RESUME", "RESUME", "PAUSE", "RESUME", "BASE", "BASE", "PAUSE", "DESTROY"), sources());
		assertNull(activity.cellStream);
		assertNull(activity.gpsStream);
		report(fix(LocationManager.GPS_PROVIDER, 47.6101, -122.3301, 8f)); // the stopped client hears none
		assertEquals("", line(4));
	}

	@Test
	public void settingsAreKeptAcrossRecreationAndAcrossARestart() throws Exception {
		start();
		// Each menu() call prepares the menu, picks the item and idles, so both choices are
		// applied before the state is saved.
		menu(R.id.menuSatellite);
		menu(R.id.menuGps); // GPS logging off
		Bundle saved = new Bundle(); // recreated, as after a rotation
		// saveInstanceState must run before destroy so that the Bundle holds the state which
		// create(saved) and restoreInstanceState read back.
		controller.pause().stop().saveInstanceState(saved).destroy();
		controller = Robolectric.buildActivity(CellTracker.class).create(saved);
		activity = controller.get();
		activity.mapUrl = server.mmapUrl();
		activity.ipCheckUrl = server.ipUrl();
		// The steps follow the order of a real recreation, and idle() afterwards lets the map load
		// before its type is read.
		controller.start().restoreInstanceState(saved).postCreate(saved).resume().visible();
		idle();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		// A null gpsStream shows that GPS logging stayed off through the recreation.
		assertNull(activity.gpsStream);

		controller.pause().stop().destroy();
		start(); // a new launch reads the preferences
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMapType());
		// onPrepareOptionsMenu is called first so that the check marks reflect the settings the
		// new launch read.
		activity.onPrepareOptionsMenu(activity.optionsMenu);
		assertTrue(activity.optionsMenu.findItem(R.id.menuSatellite).isChecked());
		assertFalse(activity.optionsMenu.findItem(R.id.menuGps).isChecked());
	}
}
