package com.example.myandroid;

/**
 * What caused a cell log row; its name is written in the CSV source column.
 */
enum RecordEvent {
	/**
	 * Tests match rows by these names, such as BASE, SSI and CELLINFO.
	 */
	TOUCH, RESUME, PAUSE, DESTROY, CELLINFO, BASE, SSI, DATA, MMAP, GPS, WIFI, NETWORK, FUSED, SAVE, EXIT, NOREASON
}
