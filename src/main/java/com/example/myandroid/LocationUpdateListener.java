/*
 * Receives location fixes and provider events and passes them to the shared tracker.
 * onLocationChanged reads the fix's extras for satellite count and network location type, stamps
 * the callback time, drops non-GPS, non-fused fixes that arrive within 200000 ms of lastFixTime
 * after a GPS or fused fix, and hands the rest to handleLocation. onProviderDisabled resets the
 * tracker's position, motion and fix-time fields to no-fix values.
 */
package com.example.myandroid;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

/**
 * Location Change Listener.
 */
final class LocationUpdateListener implements LocationListener {
	final CellTracker tracker;

	LocationUpdateListener(CellTracker ct) {
		this.tracker = ct;
	}

	@Override
	public void onLocationChanged(final Location location) {
		final String provider = location.getProvider();

		// Cleared first so that a fix with no extras leaves the type null rather than the previous
		// fix's value.
		tracker.networkLocationType = null;

		final Bundle eBundle = location.getExtras();
		if (eBundle != null) {
			final int iNum = eBundle.size();
			if (iNum > 0) {
				Log.i(
				    "onLocationChanged",
				    "EXTRA BUNDLE for " + provider + " " + eBundle + " size " + iNum + " keySet "
				        + eBundle.keySet());
				final String travelState = eBundle.getString("travelState");
				if (travelState != null) {
					Log.i("onLocationChanged", "travelState " + travelState +  " (Location Listener)"); }

				// Bundle.getInt returns 0 when the key is absent, so a missing count reads as zero
				// satellites.
				tracker.gpsSatellitesUsed = eBundle.getInt("satellites");
				tracker.networkLocationType =
				    eBundle.getString("networkLocationType");
				// compareTo equal to 0 means an exact, case-sensitive match.
				tracker.fixIsWifi = (tracker.networkLocationType != null && tracker.networkLocationType.compareTo("wifi") == 0);
				tracker.fixIsNetwork = (tracker.networkLocationType != null && tracker.networkLocationType.compareTo("network") == 0);
				Log.i("onLocationChanged", "bWiFiFlag " + tracker.fixIsWifi + " bNetworkFlag "
				    + tracker.fixIsNetwork + " (networkLocationType " + tracker.networkLocationType + ")");
			}
		}
		else {
			if (CellTracker.debugEnabled) Log.w("onLocationChanged", "EXTRA BUNDLE for Provider " + provider + " is NULL");
		}

		final long now = System.currentTimeMillis();
		tracker.lastCallbackTime = now;

		// Example: with lastFixTime 1,000,000 after a GPS fix, a "network" fix at 1,150,000 is
		// dropped because it is below 1,200,000; one at 1,200,000 is accepted.
		final boolean bGpsFlag = (provider.compareTo("gps") == 0);
		final boolean bFusedFlag = (provider.compareTo("fused") == 0);

		// ignore other providers shortly after a GPS or fused fix
		if ((!bGpsFlag && !bFusedFlag)
		    && (tracker.fixIsGps || tracker.fixIsFused)
		    && now < (tracker.lastFixTime + 200000L) ) {
			if (CellTracker.debugEnabled) Log.v("onLocationChanged", "Ignoring location update soon after update");
			return;
		}
		// Set only after the filter, so the filter always tests the provider of the last accepted
		// fix.
		tracker.fixIsGps = bGpsFlag;
		tracker.fixIsFused = bFusedFlag;
		tracker.handleLocation("onLocationChanged", location);
	} // onLocationChanged

	/**
	 * Logs a provider status change.
	 * @param provider - <code>String</code> naming the provider
	 * @param status - <code>int</code> as defined by <code>LocationProvider</code> status such as <code>AVAILABLE</code>
	 * @param extras - <code>Bundle</code> holding "satellites", the number of GPS satellites
	 */
	@Override
	public void onStatusChanged(final String provider, final int status,	final Bundle extras) {
		int satellites = -1;
		if (extras != null && extras.size() > 0) {
			satellites = extras.getInt("satellites");
		}
		if (CellTracker.debugEnabled) Log.v("onStatusChanged", "Provider: " + provider + " status: "
		    +	tracker.describeServiceState(status) + " (" + status + ") " + satellites + " satellites");
	}

	/**
	 * Logs that a provider was enabled.
	 */
	@Override
	public void onProviderEnabled(final String provider) {
		if (CellTracker.debugEnabled) Log.i("onProviderEnabled", provider + " enabled");
	}

	/**
	 * Clears the location state when a provider is disabled.
	 */
	@Override
	public void onProviderDisabled(final String provider) {
		if (CellTracker.debugEnabled) Log.i("onProviderDisabled", provider + " disabled");
		tracker.networkName = "none";
		// These two are static on CellTracker rather than per instance.
		CellTracker.latitude = 0.0;	// no longer receiving location updates
		CellTracker.longitude = 0.0;
		tracker.lastLat = 0.0;
		tracker.lastLon = 0.0;
		tracker.altitude = -1.0;
		tracker.accuracy = -1.0F;
		tracker.speed = -1.0F;
		tracker.bearing = -1.0F;
		// Zero puts the 200000 ms window in the past, so later non-GPS fixes are no longer
		// dropped.
		tracker.lastFixTime = 0;
		tracker.countDo2 = 0;
	}
} // class LocationUpdateListener implements LocationListener
