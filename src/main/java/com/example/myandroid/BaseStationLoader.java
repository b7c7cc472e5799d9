/*
 * Reads a comma-separated table of base stations from the app folder into a map keyed by SID, NID
 * and BID, then answers position lookups from that map. load must run before lookup can find
 * anything.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * CDMA base station positions read from a CSV file in the app folder, one station a line:
 * SID,NID,BID,latitude,longitude (degrees). Lines that do not parse are skipped.
 */
final class BaseStationLoader {
	private final String fileName;
	/**
	 * load never clears this map, so a repeated key keeps the position from the last line that has
	 * it, and a second load adds to the earlier entries.
	 */
	private final HashMap<String, Pair<Double, Double>> stations = new HashMap<>();

	BaseStationLoader(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * @return the number of stations read, or -1 when the file cannot be read
	 */
	int load() {
		File dir = CellTracker.getAppDir();
		if (dir == null) return -1;
		try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, fileName)))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// A header line, or a line with fewer than five fields, throws
				// NumberFormatException or ArrayIndexOutOfBoundsException; both are caught below,
				// so only that line is lost.
				String[] f = line.split(",");
				try {
					stations.put(key(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
							Integer.parseInt(f[2].trim())), Pair.create(Double.parseDouble(f[3].trim()),
							Double.parseDouble(f[4].trim())));
				} catch (RuntimeException e) {
					if (CellTracker.debugEnabled) Log.w("BaseStationLoader", "Skipping " + line);
				}
			}
		} catch (IOException e) {
			Log.e("BaseStationLoader", "Cannot read " + fileName, e);
			return -1;
		}
		return stations.size();
	}

	/**
	 * @return latitude and longitude of the station, (0.0, 0.0) when it is unknown
	 */
	Pair<Double, Double> lookup(int sid, int nid, int bid) {
		Pair<Double, Double> position = stations.get(key(sid, nid, bid));
		return position != null ? position : Pair.create(0.0, 0.0);
	}

	private static String key(int sid, int nid, int bid) {
		// The colons keep the fields apart: 1, 23, 4 gives 1:23:4, while 12, 3, 4 gives 12:3:4.
		return sid + ":" + nid + ":" + bid;
	}
}
