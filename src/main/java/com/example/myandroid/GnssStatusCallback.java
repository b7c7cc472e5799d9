/*
 * On each satellite status update, counts all reported satellites and those marked as used in the
 * fix, then stores both counts on the shared tracker.
 */
package com.example.myandroid;

import android.location.GnssStatus;

/**
 * Counts the satellites seen and used in the fix for status line 5.
 */
final class GnssStatusCallback extends GnssStatus.Callback {
	final CellTracker tracker;

	GnssStatusCallback(CellTracker ct) {
		this.tracker = ct;
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus status) {
		int used = 0;
		for (int i = 0; i < status.getSatelliteCount(); i++) {
			if (status.usedInFix(i)) used++;
		}
		tracker.gpsSatellitesCount = status.getSatelliteCount();
		tracker.gpsSatellitesUsed = used;
		tracker.updateLine5(false);
	}
}
