/*
 * Checks the cell CSV log as a whole. After a mix of cell, signal, cell info and location events,
 * every row must have as many fields as the header and carry a running id. The test also checks
 * that the log moves to a new file once the first one is full.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SignalStrength;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

public class CellLogTest extends TrackerTestBase {

	/**
	 * Builds a signal strength that holds a single GSM reading with the given RSSI and a BER of 3.
	 */
	static SignalStrength gsmSignal(int rssi) {
		return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(rssi).setBer(3).build())).build();
	}

	@Test
	public void everyRowHasTheHeadersColumnsAndARunningId() throws Exception {
		start();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678));
		shadowOf(telephony).setSignalStrength(gsmSignal(-75));
		shadowOf(telephony).setAllCellInfo(List.of(new CellInfoCdma(CellInfo.CONNECTION_NONE, true, 0L,
				new CellIdentityCdma(12, 4106, 0x1234, -1763843, 685670, "L", "S"),
				new CellSignalStrengthCdma(-80, -75, -90, -60, 8))));
		report(fix(LocationManager.GPS_PROVIDER, 47.61, -122.33, 8f));
		settle();
		List<String> lines = lines("cell");
		// A split limit of -1 keeps trailing empty fields, so the empty last column is still
		// counted.
		int columns = lines.get(0).split(",", -1).length;
		assertEquals(48, columns);
		for (int i = 1; i < lines.size(); i++) {
			String[] values = lines.get(i).split(",", -1);
			assertEquals(lines.get(i), columns, values.length);
			// Ids count from 0, starting at the first row after the header.
			assertEquals(String.valueOf(i - 1), values[0]);
			assertEquals("", values[columns - 1]); // the version column stays empty
		}
		// Each event above must have left at least one row with its source name.
		assertTrue(sources().containsAll(List.of("BASE", "SSI", "CELLINFO", "FUSED", "MMAP")));
	}

	@Test
	public void cellLogMovesToANewFileAfter3333Rows() throws Exception {
		start();
		Thread.sleep(1100); // the next file gets a new second in its name
		// Alternating between two values makes every reading differ from the one before it.
		for (int i = 0; i < 3332; i++) shadowOf(telephony).setSignalStrength(gsmSignal(i % 2 == 0 ? -75 : -77));
		File[] files = appFolder("cell").listFiles();
		// Exactly two files: the full one and the new one.
		assertEquals(2, files.length);
		long full = 0;
		for (File file : files) full = Math.max(full, Files.readAllLines(file.toPath()).size());
		assertEquals(1 + 3334, full); // header and 3334 rows
		assertEquals(List.of(), sources()); // the new file has its header only
	}
}
