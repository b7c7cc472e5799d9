package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;
import org.junit.Test;

public class ProbeTest extends TrackerTestBase {
	@Test
	public void probe() throws Exception {
		start();
		System.out.println("menu " + activity.optionsMenu + " shadow " + shadowOf(activity).getOptionsMenu());
		System.out.println("listener " + phoneListener());
		System.out.println("rows " + sources());
		System.out.println("map " + activity.getClass());
	}
}
