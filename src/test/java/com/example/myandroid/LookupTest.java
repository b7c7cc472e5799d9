package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

public class LookupTest extends TrackerTestBase {

	@Test
	public void knownCellShowsPositionMarkerAndAccuracyCircleAndWritesMmapRow() throws Exception {
		start();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678)); // in the stand-in's table
		settle();
		assertTrue(line(7), line(7).startsWith("MMAP 47.61000 -122.33000 s 750"));
		GoogleMap map = map();
		Marker marker = map.markers.get(0);
		assertEquals(47.61, marker.position.latitude, 1e-9);
		assertEquals("310:260  1234:5678", marker.title);
		// The last digit of 5678 is 8, outside 1 to 3, so the icon for an unknown sector is used.
		assertEquals(R.drawable.cat_favicon_transparent, marker.icon.resourceId); // sector 8: unknown
		Circle circle = map.circles.get(0);
		assertEquals(750, circle.radius, 0);
		map.tapCircle(circle);
		// Tapping the circle shows the marker title, the position and the radius in metres.
		assertEquals("310:260  1234:5678\n(47.61000 -122.33000)\n750 m", ShadowToast.getTextOfLatestToast());
		Map<String, String> row = lastRow();
		assertEquals("MMAP", row.get("source"));
		assertEquals("47.61", row.get("mmap_Lat"));
		assertEquals("-122.33", row.get("mmap_Lon"));
	}

	@Test
	public void lookupFailuresShowTheirCodes() throws Exception {
		start();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 9999));
		settle();
		// A cell the server does not know leaves the map without a marker.
		assertTrue(line(7), line(7).startsWith("MMAP NOT FOUND for 1234:9999"));
		assertTrue(map().markers.isEmpty());

		shadowOf(telephony).setCellLocation(gsmCell(65535, 7));
		settle();
		assertTrue(line(7), line(7).startsWith("MMAP IDLE for 65535:7")); // no usable cell id: no request

		activity.mapUrl = server.ipUrl(); // a server that answers in another format
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678));
		settle();
		assertTrue(line(7), line(7).startsWith("MMAP 774909488 (774909488) for 1234:5678"));

		// A server that is started and then stopped leaves a port with nothing listening, so the
		// request fails with an I/O exception.
		StandInServer gone = StandInServer.start();
		gone.stop();
		activity.mapUrl = gone.mmapUrl();
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5679));
		settle();
		assertTrue(line(7), line(7).startsWith("MMAP I/O EXP for 1234:5679"));
	}

	@Test
	public void aReplyThatComesAfterTheNextCellChangeIsNotShown() throws Exception {
		start();
		CountDownLatch firstArrived = new CountDownLatch(1);
		// A proxy on a free loopback port forwards each request body to the regular lookup URL and
		// returns its reply. Only the first request is held back, for 1 s.
		HttpServer late = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		late.setExecutor(Executors.newCachedThreadPool());
		late.createContext("/", exchange -> { // the stand-in's answers, the first one 1 s late
			byte[] request = exchange.getRequestBody().readAllBytes();
			// The latch count is above zero only for the first request, so later requests are
			// forwarded at once.
			if (firstArrived.getCount() > 0) {
				firstArrived.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(server.mmapUrl()).openConnection();
			connection.setDoOutput(true);
			connection.getOutputStream().write(request);
			byte[] reply = connection.getInputStream().readAllBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		late.start();
		activity.mapUrl = "http://127.0.0.1:" + late.getAddress().getPort() + "/glm/mmap";
		shadowOf(telephony).setCellLocation(gsmCell(1234, 5678)); // in the table, answered late
		// setCellLocation has returned while the first request is still held in the proxy, so the
		// lookup runs in the background.
		assertTrue(firstArrived.await(5, TimeUnit.SECONDS));
		shadowOf(telephony).setCellLocation(gsmCell(1234, 9999));
		for (int i = 0; i < 3; i++) settle();
		late.stop(0);
		assertTrue(line(7), line(7).startsWith("MMAP NOT FOUND for 1234:9999"));
		assertTrue(map().markers.isEmpty());
	}

	@Test
	public void cdmaAndLteCellsAreLookedUpWithTheirOwnFields() throws Exception {
		start();
		shadowOf(telephony).setCellLocation(CellTest.cdmaCell(4106, 12, 3456, Integer.MAX_VALUE, Integer.MAX_VALUE));
		settle();
		// Integer.MAX_VALUE coordinates mean the network gave no position, and the lookup supplies
		// one with a 2000 m accuracy.
		assertTrue(line(7), line(7).startsWith("MMAP 39.73920 -104.99030 s 2000"));
		int rows = cellRows().size();
		shadowOf(telephony).setCellLocation(CellTest.cdmaCell(4106, 12, 3456, 0, 0)); // the same cell again
		settle();
		assertEquals(rows + 1, cellRows().size()); // a BASE row, no second lookup
	}

	@Test
	public void ipLineShowsTheLocalAndThePublicAddress() throws Exception {
		start();
		settle();
		assertTrue(line(8), line(8).matches("IP \\S+ 127\\.0\\.0\\.1 .")); // the stand-in's answer

		StandInServer gone = StandInServer.start();
		gone.stop();
		// A stopped server makes every later IP check fail.
		activity.ipCheckUrl = gone.ipUrl();
		for (int i = 0; i < 2; i++) { // the next change after the check failed shows no public address
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			settle();
		}
		assertTrue(line(8), line(8).matches("IP \\S+ MCC:MNC 310:260 .")); // the SIM is the network's: not shown again
	}
}
