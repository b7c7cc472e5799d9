/*
 * Drives the tracker through the Robolectric telephony shadow and checks what each cell event puts
 * on the status lines, on the map and in the cell log rows. The events are GSM and CDMA cell
 * locations; CDMA base positions from the network, from a corrected packed value or from the base
 * station table; signal strength; data connection changes; and full cell info lists. The sector
 * guessing, the operator string parsing and the private unpackCellId are also called directly.
 * Each test begins with start() from the shared base class and reads line(n), lastRow() and map()
 * after each change.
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
import android.telephony.CellSignalStrengthLte;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.MotionEvent;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

public class CellTest extends TrackerTestBase {

	/**
	 * Takes SID, NID, BID, latitude and longitude in that order, and passes them in the order
	 * setCellLocationData expects: BID, latitude, longitude, SID, NID.
	 */
	static CdmaCellLocation cdmaCell(int sid, int nid, int bid, int latitude, int longitude) {
		CdmaCellLocation cell = new CdmaCellLocation();
		cell.setCellLocationData(bid, latitude, longitude, sid, nid);
		return cell;
	}

	@Test
	public void gsmCellLocationShowsCellAndSectorAndWritesBaseRow() throws Exception {
		start();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5673));
		// 5673 is 0x1629, which is shown in brackets after the LAC:CID pair.
		assertTrue(line(1), line(1).startsWith("GSM  310:260 1234:5673 (0x1629) E    (0)"));
		Map<String, String> row = lastRow();
		assertEquals("BASE", row.get("source"));
		assertEquals("1234", row.get("LAC"));
		assertEquals("5673", row.get("CID"));
		assertTrue(map().markers.isEmpty()); // no base position for a GSM cell
	}

	@Test
	public void cdmaCellLocationShowsBasePositionAndSectorMarker() throws Exception {
		start();
		// 0.25 arc second units: 685670 / 14400 = 47.61597, -1763843 / 14400 = -122.48910
		shadowOf(telephony).setCellLocation(cdmaCell(4106, 12, 0x1234, 685670, -1763843));
		// BID 0x1234 is printed as 4660 after SID:NID, and again in hex.
		assertTrue(line(1), line(1).startsWith("CDMA 4106:12:4660 (0x1234) NW"));
		assertTrue(line(6), line(6).startsWith("BASE 47.61597 -122.48910"));
		// Bits 8 to 11 of 0x1234 give sector digit 2, which picks the red marker icon checked
		// below.
		Marker marker = map().markers.get(0);
		assertEquals(47.61597, marker.position.latitude, 1e-5);
		assertEquals(R.drawable.circlered_small_150, marker.icon.resourceId); // sector 2
		Map<String, String> row = lastRow("BASE");
		assertEquals("4106", row.get("SID"));
		assertEquals(47.61597, Double.parseDouble(row.get("Cdma_Lat")), 1e-5);
	}

	@Test
	public void cdmaPositionOutOfRangeIsCorrectedNearTheCurrentPosition() throws Exception {
		start();
		report(fix(LocationManager.GPS_PROVIDER, 47.60, -122.40, 8f));
		// Some networks send only the low 16 bits of each coordinate, packed in one value
		int packed = ((-1763843 & 0xffff) << 16) | (685670 & 0xffff);
		// The packed value goes in the latitude argument, with longitude 0. The tracker rebuilds
		// full coordinates near the 47.60, -122.40 fix and gets the same base position as the
		// unpacked test, marked (FXD).
		shadowOf(telephony).setCellLocation(cdmaCell(4106, 12, 0x1234, packed, 0));
		assertTrue(line(6), line(6).startsWith("BASE 47.61597 -122.48910 (FXD)"));
	}

	@Test
	public void cdmaWithoutPositionIsLookedUpInTheBaseStationTableReadOnResume() throws Exception {
		start();
		// The table is read once it can be: written after the first resume, it is read at the next
		Files.writeString(new File(appFolder(""), "base_station_coordinates.csv").toPath(),
				"SID,NID,BID,latitude,longitude\n4106,12,4660,39.7392,-104.9903\n");
		controller.pause().resume();
		// Integer.MAX_VALUE is the CdmaCellLocation value for an unknown coordinate, so the
		// position must come from the table. BID 4660 is 0x1234, the key written in the file.
		shadowOf(telephony).setCellLocation(cdmaCell(4106, 12, 4660, Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertTrue(line(6), line(6).startsWith("BASE 39.73920 -104.99030"));
		assertTrue(line(6), line(6).contains("(TBL)"));
		assertEquals("39.7392", lastRow("BASE").get("Cdma_Lat"));
		assertEquals("-104.9903", lastRow("BASE").get("Cdma_Lon"));
		assertEquals(1, map().markers.size());
		// BID 4661 has no table entry, so the lookup returns (0.0, 0.0) and the marker placed for
		// 4660 is gone.
		shadowOf(telephony).setCellLocation(cdmaCell(4106, 12, 4661, Integer.MAX_VALUE, Integer.MAX_VALUE));
		assertTrue(map().markers.isEmpty()); // an unknown station has no base position
	}

	@Test
	public void signalStrengthFillsTheSignalLinesAndWritesSsiRows() throws Exception {
		start();
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
				CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).setBer(3).build())).build());
		assertEquals("GSM dBm -75 BER 3", line(2).substring(0, line(2).length() - 2));
		assertTrue(line(3), line(3).startsWith("EVDo N/A"));
		Map<String, String> row = lastRow();
		assertEquals("SSI", row.get("source"));
		// gsmSS is in ASU: (-75 + 113) / 2 = 19.
		assertEquals("19", row.get("gsmSS"));
		assertEquals("3", row.get("gsmBER"));

		phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
				CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-90).setRsrq(-8).build())).build());
		assertTrue(line(10), line(10).startsWith("4G "));
		assertTrue(line(11), line(11).startsWith("4G "));
		assertEquals("SSI", lastRow().get("source"));
		// The value equals (-60 + 113) / 2 = 26.5 rounded down.
		assertEquals("26", lastRow().get("lteSS")); // -60 dBm in ASU
	}

	@Test
	public void dataConnectionShowsMessageWritesRowAndResetsLteValuesOffLte() throws Exception {
		start();
		phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
		idle();
		// The message gives the state name, its numeric value in brackets, and the network type.
		assertEquals("DATA connected (2) LTE", ShadowToast.getTextOfLatestToast());
		assertEquals("DATA", lastRow().get("source"));
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(
				CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-90).setRsrq(-8).build())).build());
		phoneListener().onDataConnectionStateChanged(TelephonyManager.DATA_DISCONNECTED, TelephonyManager.NETWORK_TYPE_UMTS);
		idle();
		assertEquals("DATA disconnected (0) UMTS", ShadowToast.getTextOfLatestToast());
		Map<String, String> row = lastRow();
		assertEquals("DATA", row.get("source"));
		assertEquals("UMTS", row.get("NetworkType"));
		assertEquals("-1", row.get("lteRsrp"));
		assertEquals("-1", row.get("lteRsrq"));
		assertTrue(line(11), line(11).startsWith("3G "));
	}

	@Test
	public void cellInfoListsFillLinesRowsAndChannelColumns() throws Exception {
		start();
		// This list is kept for the touch check at the end, which restores it.
		List<CellInfo> gsm = List.of(CellInfoGsmBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
						.setCid(5672).setArfcn(62).setBsic(17).build())
				.setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-81).setBer(2).build()).build());
		shadowOf(telephony).setAllCellInfo(gsm);
		assertTrue(line(1), line(1).startsWith("GSM  310:260 1234:5672"));
		assertTrue(line(2), line(2).startsWith("GSM dBm -81 BER 2"));
		assertTrue(line(6), line(6).startsWith("MCC:MNC 310:260 Made-up Mobile"));
		Map<String, String> row = lastRow();
		assertEquals("CELLINFO", row.get("source"));
		assertEquals("310", row.get("MCC"));
		assertEquals("62", row.get("ARFCN"));
		assertEquals("17", row.get("BSIC"));
		// (-81 + 113) / 2 = 16 ASU.
		assertEquals("16", row.get("gsmSS"));
		assertEquals("2", row.get("gsmBER"));

		shadowOf(telephony).setAllCellInfo(List.of(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
						.setCid(5674).setPsc(300).setUarfcn(10700).build())
				.setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-77).setRscp(-93).setBer(1)
						.build()).build()));
		assertTrue(line(1), line(1).startsWith("GSM  310:260 1234:5674:300"));
		assertTrue(line(2), line(2).startsWith("GSM dBm -77 BER 1"));
		row = lastRow();
		assertEquals("300", row.get("PSC"));
		assertEquals("10700", row.get("ARFCN"));
		// (-77 + 113) / 2 = 18 ASU.
		assertEquals("18", row.get("gsmSS"));
		assertEquals("1", row.get("gsmBER"));

		CellSignalStrengthLte lteSignal = CellSignalStrengthLteBuilder.newBuilder().setRssi(-71).setRsrp(-90)
				.setRsrq(-8).setRssnr(12).setCqi(9).setTimingAdvance(5).build();
		shadowOf(telephony).setAllCellInfo(List.of(CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(4321)
						.setCi(12345678).setPci(101).setEarfcn(5230).build())
				.setCellSignalStrength(lteSignal).build()));
		// 12345678 is 0xBC614E, and 101 is the PCI.
		assertTrue(line(10), line(10).startsWith("LTE 310:260 4321:12345678 (0xBC614E) 101"));
		// SS 21 is (-71 + 113) / 2. An RSSNR of 12 shows as 1.2, read in tenths.
		assertTrue(line(11), line(11).startsWith("LTE SS 21  RP -90  RQ -8 SN   1.2 CQ 9 TA 5"));
		row = lastRow("CELLINFO");
		assertEquals("4321", row.get("TAC"));
		assertEquals("12345678", row.get("CI"));
		assertEquals("5230", row.get("ARFCN"));

		// The arguments are NID 12, SID 4106, BID 0x1234, then longitude and latitude, so the
		// positions match the CDMA location test.
		shadowOf(telephony).setAllCellInfo(List.of(new CellInfoCdma(CellInfo.CONNECTION_NONE, true, 0L,
				new CellIdentityCdma(12, 4106, 0x1234, -1763843, 685670, "L", "S"),
				new CellSignalStrengthCdma(-80, -75, -90, -60, 8))));
		assertTrue(line(1), line(1).startsWith("CDMA 4106:12:4660"));
		// A CDMA Ec/Io of -75 is shown in tenths as -7.5.
		assertTrue(line(2), line(2).startsWith("CDMA dBm  -80 EcIo -7.5"));
		assertTrue(line(6), line(6).startsWith("BASE 47.61597 -122.48910"));
		// The EV-DO Ec/Io goes into the row as received, without the tenths scaling.
		assertEquals("-60", lastRow("CELLINFO").get("EvDo_Ecio"));

		// A touch schedules a fresh read of all cell infos 30 s later
		shadowOf(telephony).setAllCellInfo(gsm);
		settle();
		int rows = cellRows().size();
		long now = android.os.SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(rows + 1, cellRows().size()); // the TOUCH row
		// Advancing the main looper by 30 s runs the scheduled read, which writes a CELLINFO row
		// from the restored GSM list.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(cellRows().size() > rows + 1);
		assertEquals("CELLINFO", lastRow().get("source"));
	}

	@Test
	public void sectorIsGuessedFromTheCellIdAndTheCarrier() {
		// Both methods return 0 when the sector is unknown, which covers negative ids, digits
		// above 3 and unhandled SIDs.
		CellTracker tracker = start();
		assertEquals(3, tracker.guessSectorDigitGsm(12343));      // last decimal digit
		assertEquals(0, tracker.guessSectorDigitGsm(12348));      // beyond 3: unknown
		assertEquals(2, tracker.guessSectorDigitGsm(0x123452));   // low nibble of a 24-bit id
		assertEquals(0, tracker.guessSectorDigitGsm(-5));
		assertEquals(2, tracker.guessSectorDigitCdma(4106, 0x1234));  // Sprint: bits 8 to 11
		assertEquals(1, tracker.guessSectorDigitCdma(28, 0x0150));    // Verizon: bits 8 to 11
		assertEquals(3, tracker.guessSectorDigitCdma(1313, 0x0123));  // US Cellular: low nibble
		assertEquals(0, tracker.guessSectorDigitCdma(99, 0x0123));    // other carriers: unknown
	}

	@Test
	public void operatorStringGivesCountryAndNetworkCodes() {
		start();
		String[][] cases = {{"310260", "GSM  310:260 101:"}, {"31026", "GSM  310:26 102:"},
				{"31", "GSM  103:"}, {"31x260", "GSM  104:"}};
		for (int i = 0; i < cases.length; i++) {
			shadowOf(telephony).setNetworkOperator(cases[i][0]);
			shadowOf(telephony).setCellLocation(gsmCell(101 + i, 5000));
			assertTrue(cases[i][0] + ": " + line(1), line(1).startsWith(cases[i][1]));
		}
	}

	@Test
	public void unpackCellIdReordersTheNibbles() throws Exception {
		CellTracker tracker = start();
		// unpackCellId is private, so it is reached by reflection with setAccessible.
		Method unpack = CellTracker.class.getDeclaredMethod("unpackCellId", int.class);
		unpack.setAccessible(true);
		// 0x010203 yields 4866, which is 0x1302.
		assertEquals(4866, unpack.invoke(tracker, 0x010203));
		assertEquals(-1, unpack.invoke(tracker, 0x000210));  // nibble 1 is not zero
	}
}
