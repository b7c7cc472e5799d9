/*
 * Routes system broadcasts to the shared CellTracker by action. Battery changes fill its battery
 * fields and redraw the battery line. Connectivity changes log IP information. Every other action
 * is shown as a long message under its simple name, and an airplane mode change to on first sets
 * the static airplaneWarned flag.
 */
package com.example.myandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.widget.Toast;

/**
 * Battery, power, airplane mode, connectivity and location provider broadcasts.
 */
final class SystemStateReceiver extends BroadcastReceiver {
	final CellTracker tracker;

	SystemStateReceiver(CellTracker ct) {
		this.tracker = ct;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// Integer percent: level 25 of scale 50 gives 25 * 100 / 50 = 50. When the scale extra
			// is missing, 100 is used.
			tracker.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale;
			// The voltage extra is in millivolts and the temperature extra in tenths of a degree,
			// so 4100 becomes 4.1 and 285 becomes 28.5.
			tracker.batteryVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000f;
			tracker.batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f;
			tracker.batteryPlugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			tracker.batteryTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			tracker.updateBatteryLine(true);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			tracker.logIpInfo();
		} else {
			if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action) && intent.getBooleanExtra("state", false)) {
				CellTracker.airplaneWarned = true;
			}
			tracker.showMessage(tracker.simpleName(action), Toast.LENGTH_LONG, -1);
		}
	}
}
