/*
 * Checks how location fixes reach the status lines, the GPS text log, the cell log rows and the
 * map. With play services, fixes arrive as FUSED. Without them, the LocationManager providers are
 * used directly, with a gate that ignores network fixes shortly after a GPS fix. The tests also
 * cover the small-move filter, which measures movement against the fix accuracy, along with
 * satellite counts and the my-location button.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.maps.GoogleMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationTest extends TrackerTestBase {

	@Test
	public void fusedFixFillsLinesGpsLogAndCellRowAndRecentresTheMap() throws Exception {
		start();
		Location location = fix(LocationManager.GPS_PROVIDER, 47.6101, -122.3301, 8f);
		location.setAltitude(12.4);
		location.setSpeed(1.5f);
		location.setBearing(90f);
		report(location);
		assertEquals("FUSED  47.61010 -122.33010", line(4).substring(0, line(4).length() - 2)); // no height
		assertEquals("acc   8", line(5).substring(0, line(5).length() - 2)); // no speed or bearing
		assertTrue(lines("gps").get(0), lines("gps").get(0).endsWith(" 47.61010 -122.33010 alt 12.4 acc 8 vel 1.5 bea 90"));
		Map<String, String> row = lastRow();
		assertEquals("FUSED", row.get("source"));
		assertEquals("fused", row.get("Provider"));
		assertEquals("47.6101", row.get("Phone_Lat"));
		GoogleMap map = map();
		// The map centre follows the fix.
		assertEquals(47.6101, map.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void smallMovesAreDroppedUntilEightInARow() throws Exception {
		start();
		// An accuracy of 30 m sets a 3 m threshold. 1e-6 degrees of latitude is about 0.11 m, so
		// each of the eight steps below is dropped.
		report(fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 30f));
		for (int i = 1; i <= 8; i++) report(fix(LocationManager.GPS_PROVIDER, 47.61 + i * 1e-6, -122.33, 30f));
		assertEquals(1, lines("gps").size()); // each moved under 3 m, a tenth of the accuracy
		// The ninth small move is logged: after eight drops in a row, the next fix is kept.
		report(fix(LocationManager.GPS_PROVIDER, 47.61 + 9e-6, -122.33, 30f));
		assertEquals(2, lines("gps").size());
		report(fix(LocationManager.GPS_PROVIDER, 47.62, -122.33, 30f)); // over a kilometre
		assertEquals(3, lines("gps").size());
	}

	@Test
	public void withServicesUnavailableAtTheGrantTheLocationManagerPathIsUsed() throws Exception {
		// This is set before start, so connecting fails when permission is granted and the
		// LocationManager path is taken.
		com.google.android.gms.common.GoogleApiAvailability.setAvailable(false);
		start(); // connecting fails
		report(fix(LocationManager.NETWORK_PROVIDER, 47.60, -122.30, 40f)); // logged, not shown
		Map<String, String> row = lastRow();
		assertEquals("NETWORK", row.get("source"));
		assertEquals("network", row.get("Provider"));

		report(fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 8f));
		assertTrue(line(4), line(4).startsWith("GPS   47.61000"));
		int rows = cellRows().size();
		report(fix(LocationManager.NETWORK_PROVIDER, 47.50, -122.20, 40f)); // soon after a GPS fix: ignored
		assertEquals(rows, cellRows().size());

		// Turning the GPS provider off clears the stored position to latitude 0 and lifts the gate
		// for network fixes.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		idle();
		assertEquals(0.0, CellTracker.latitude, 0);
		report(fix(LocationManager.NETWORK_PROVIDER, 47.55, -122.25, 40f)); // the gate is lifted
		assertEquals("NETWORK", lastRow().get("source"));
	}

	@Test
	public void satellitesFromGnssStatusShowOnLine5() {
		start();
		report(fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 8f));
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 40f, 120f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 25f, 30f, 200f, true, true, true, false, 0f, false, 0f)
				.addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 15f, 20f, 300f, true, true, false, false, 0f, false, 0f)
				.build();
		shadowOf(locations).simulateGnssStatus(status);
		idle();
		assertTrue(line(5), line(5).startsWith("acc   8 Sat 2/3"));
	}

	@Test
	public void myLocationButtonShowsThePositionAndRecentres() {
		start();
		report(fix(LocationManager.GPS_PROVIDER, 47.6101, -122.3301, 8f));
		GoogleMap map = map();
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
				new com.google.android.gms.maps.model.LatLng(40, -100))); // the user panned away
		assertTrue(map.tapMyLocationButton());
		// Tapping the button shows the last fix as a message and brings the camera back from where
		// the user panned.
		assertEquals("(47.61010 -122.33010)", ShadowToast.getTextOfLatestToast());
		assertEquals(47.6101, map.getCameraPosition().target.latitude, 1e-9);
	}
}
