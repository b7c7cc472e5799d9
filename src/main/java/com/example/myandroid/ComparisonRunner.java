/*
 * A runnable that writes the four integers to the log under the given tag, and adds a second line
 * when every neighbouring pair differs.
 */
package com.example.myandroid;

import android.util.Log;

/**
 * Logs the four values and whether neighbouring values differ, like logComparison, under a tag.
 */
final class ComparisonRunner implements Runnable {
	private final String tag;
	private final int a, b, c, d;

	ComparisonRunner(CellTracker ct, String tag, int a, int b, int c, int d) {
		this.tag = tag;
		this.a = a;
		this.b = b;
		this.c = c;
		this.d = d;
	}

	@Override
	public void run() {
		Log.w(tag, "a " + a + " b " + b + " c " + c + " d " + d);
		// Only neighbours are compared, so 1, 2, 1, 2 passes even though a equals c.
		if (a != b && b != c && c != d) {
			Log.w(tag, tag + " is producing the correct result!");
		}
	}
}
