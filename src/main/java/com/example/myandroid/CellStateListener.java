package com.example.myandroid;

import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

/**
 * Cellular State Change Listener.
 */
final class CellStateListener extends PhoneStateListener {
	/**
	 * Tracker whose fields every callback reads and overwrites; the listener keeps no state of its
	 * own.
	 */
	final CellTracker tracker;

	CellStateListener(CellTracker ct) {
		this.tracker = ct;
	}

	@Override
	public void onCellLocationChanged(CellLocation cellLocation) {
		super.onCellLocationChanged(cellLocation);
		// Cleared on every callback, including null and repeated locations that return early
		// below.
		tracker.cachedLongitude = tracker.cachedLatitude = 0.0;
		if (cellLocation == null) {
			if (CellTracker.debugEnabled) Log.w("onCellLocationChanged", "Null cellLocation?");
			if (CellTracker.debugDump) tracker.writeCellString("// " + "onCellLocationChanged" + " Null cellLocations\n");
			return;
		}
		// A repeat returns before any timestamp or field changes, so the times below only move
		// when the cell actually changes.
		if (cellLocation.equals(tracker.cellLocation)) {
			if (CellTracker.debugEnabled) Log.w("onCellLocationChanged", "Ignoring repeated cell location " + cellLocation);
			return;
		}
		if (CellTracker.debugEnabled) Log.v("onCellLocationChanged", "CellLocation:     " + cellLocation);
		tracker.cellLocation = cellLocation;
		final long now = System.currentTimeMillis();
		tracker.cellDt = tracker.lastCallbackTime = now;
		tracker.cdmaLatitude = tracker.cdmaLongitude = Integer.MAX_VALUE;	// unknown until a CDMA cell reports it
		// Cleared for each new location; only a call made later in this callback can set it again,
		// and it decides the updateLine6 call at the end.
		tracker.baseStationFlag = false;
		tracker.cellChangeFlag = tracker.cellResetFlag = false;
	
		int sCellType;
		if (cellLocation instanceof GsmCellLocation) {
			final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
			if (CellTracker.debugEnabled) Log.v("onCellLocationChanged", "GsmCellLocation: " + gsmCellLocation);
			if (CellTracker.debugDump) tracker.writeCellString("// (GSM) onCellLocationChanged " + gsmCellLocation + "\n");
		
			tracker.gsmCid = gsmCellLocation.getCid();
		
			// Integer.MAX_VALUE is taken as unknown and stored as -1, like the LAC and PSC below.
			if (tracker.gsmCid == Integer.MAX_VALUE) {
				tracker.gsmCid = -1;
			}
			tracker.gsmLac = gsmCellLocation.getLac();
			if (tracker.gsmLac == Integer.MAX_VALUE) {
				tracker.gsmLac = -1;
			}
		
			tracker.cellPsc = gsmCellLocation.getPsc();
			if (tracker.cellPsc == Integer.MAX_VALUE) {
				tracker.cellPsc = -1;
			}
			// A GSM fix clears the CDMA identity so stale CDMA values do not survive a change of
			// technology.
			tracker.cdmaSid = tracker.cdmaNid = tracker.baseStationId = 0;
			tracker.cellDirection = tracker.guessSectorDigitGsm(tracker.gsmCid);
			// previousLac, previousCid and previousSector still hold the previous LAC, CID and sector
			// here; they are only updated further down, so this comparison must stay above those
			// updates. If the CID is unchanged, sectorStep keeps its earlier value.
			if (tracker.gsmLac == tracker.previousLac && tracker.cellDirection > 0) {
				if (tracker.gsmCid != tracker.previousCid) {
					if (((tracker.gsmCid ^ tracker.previousCid) & (~tracker.sectorMask)) == 0) { // the cells differ only in the sector bits
						// Sectors run 1 to 3, so the step ends up in -1..1. For example, new 1 and
						// old 3 gives -2 + 3 = 1, and new 3 and old 1 gives 2 - 3 = -1.
						tracker.sectorStep = tracker.cellDirection - tracker.previousSector;
						if (tracker.sectorStep < -1) {
							// wrap the sector difference around
							tracker.sectorStep += 3;
						}
						else if (tracker.sectorStep > 1) {
							tracker.sectorStep -= 3;
						}
					}
					else {
						tracker.sectorStep = 0;
					}
				}
			} else { tracker.sectorStep = 0; } // new area or no sector guess

			// Needs a positive LAC and CID. The country and network codes come from the first
			// source that is positive: the serving cell, then the registered network, then the SIM.
			// The last argument tags the cell type (1 GSM, 2 CDMA, 3 LTE).
			if (tracker.gsmLac > 0 && tracker.gsmCid > 0) {
				if (tracker.servingMcc > 0 && tracker.servingMnc > 0) {
					tracker.requestMmapLocation(tracker.servingMcc, tracker.servingMnc, tracker.gsmLac, tracker.gsmCid, 1); // GSM cell id
				}
				// or last known Cell IDs
				else if (tracker.networkMcc > 0 && tracker.networkMnc > 0) {
					tracker.requestMmapLocation(tracker.networkMcc, tracker.networkMnc, tracker.gsmLac, tracker.gsmCid, 1); // GSM cell id
				}
				// or last known MCC/MNC if not
				else { tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.gsmLac, tracker.gsmCid, 1); } // GSM cell id
			}

			// if no GSM cell, try the LTE cell
			else if (tracker.lteTac > 0 && tracker.cellId > 0) {
				// Logged without the debug check. counterP and cellId hold whatever LTE values
				// were read last, possibly from an earlier callback.
				Log.e(
				    "onCellLocationChanged",
				    "Using LTE cell location " + tracker.lteTac + ":" + tracker.cellId
				        + " instead of GSM");
				if ((tracker.servingMcc > 0) && (tracker.servingMnc > 0)) {
					tracker.requestMmapLocation(tracker.servingMcc, tracker.servingMnc, tracker.lteTac, tracker.cellId, 3);
				}
				// or last known Cell IDs
				else if (tracker.networkMcc > 0 && tracker.networkMnc > 0) {
					tracker.requestMmapLocation(tracker.networkMcc, tracker.networkMnc, tracker.lteTac, tracker.cellId, 3);
				}
				// or last known MCC/MNC if not
				else {
					tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.lteTac, tracker.cellId, 3);
				}
			}

			// save the network ID info
			if ((tracker.networkMnc != tracker.previousMnc) || (tracker.gsmLac != tracker.previousLac)) {
				tracker.updateNetworkInfo();
				tracker.previousMnc = tracker.networkMnc;
				tracker.previousLac = tracker.gsmLac;
			}
			if (tracker.gsmCid != tracker.previousCid) {
				tracker.previousCid = tracker.gsmCid;
			}
			if (tracker.cellDirection != tracker.previousSector) {
				tracker.previousSector = tracker.cellDirection;
			}
			tracker.cellRegistration = 1;
			sCellType = 1;
		} else if (cellLocation instanceof CdmaCellLocation) {
			final CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
			if (CellTracker.debugEnabled) Log.v("onCellLocationChanged", "CdmaCellLocation: "+cdmaCellLocation);
			if (CellTracker.debugDump) tracker.writeCellString("// (CDMA) onCellLocationChanged " + cdmaCellLocation + "\n");
			tracker.baseStationId = cdmaCellLocation.getBaseStationId();
			tracker.cdmaNid = cdmaCellLocation.getNetworkId();
			tracker.cdmaSid = cdmaCellLocation.getSystemId();
			// MAX_VALUE was set above as unknown; these calls overwrite it for CDMA cells only.
			tracker.cdmaLatitude = cdmaCellLocation.getBaseStationLatitude();
			tracker.cdmaLongitude = cdmaCellLocation.getBaseStationLongitude();
			// LTE TAC and CI are read by reflection only before API 21
			if (Build.VERSION.SDK_INT < 21) {
				try {
					if (tracker.lteTacMethod != null) {
						tracker.lteTac = (Integer) tracker.lteTacMethod.invoke(cdmaCellLocation);
					}
					if (tracker.lteCellIdMethod != null) {
						tracker.cellId = (Integer) tracker.lteCellIdMethod.invoke(cdmaCellLocation);
					}
					if (tracker.lteTacMethod != null && tracker.lteCellIdMethod != null) {
						if (CellTracker.debugEnabled) Log.w("onCellLocationChanged", "TAC: " + tracker.lteTac + " CI: " + tracker.cellId);
					}
				}
				catch (final Exception ex) {
					Log.e("onCellLocationChanged", "LTE methods TAC or CI", ex);
				}
			}
			
			// Must follow the reads of cdmaLatitude and cdmaLongitude above.
			tracker.convertLatLong();
			// A CDMA fix clears the GSM identity, the counterpart of the GSM branch.
			tracker.gsmLac = tracker.gsmCid = 0;
			tracker.cellPsc = -1;
			tracker.cellDirection = tracker.guessSectorDigitCdma(tracker.cdmaSid, tracker.baseStationId);
			// previousSid, previousNid and previousBid still hold the previous SID, NID and base station
			// here; they are replaced only after the requests below.
			if (tracker.cdmaSid == tracker.previousSid && tracker.cdmaNid == tracker.previousNid
			    && tracker.cellDirection > 0) {
				if (tracker.baseStationId != tracker.previousBid) {
					if (((tracker.baseStationId ^ tracker.previousBid) & (~tracker.sectorMask)) == 0) { // the cells differ only in the sector bits
						tracker.sectorStep = tracker.cellDirection - tracker.previousSector;
						if (tracker.sectorStep < -1) {
							// wrap the sector difference around
							tracker.sectorStep += 3;
						}
						else if (tracker.sectorStep > 1) {
							tracker.sectorStep -= 3;
						}
					}
					else {
						tracker.sectorStep = 0;
					}
				}
			}
			else {
				tracker.sectorStep = 0;
			}
			
			// SID and NID stand in for a network code, so only a country source is chosen: the
			// CDMA id, then the last cell id, then the SIM.
			if (tracker.cdmaSid > 0 && tracker.cdmaNid > 0 && tracker.baseStationId > 0) {
				if (tracker.servingMcc > 0) {
					tracker.requestMmapLocation(tracker.servingMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.baseStationId, 2);
				}
				else if (tracker.networkMcc > 0) {
					tracker.requestMmapLocation(tracker.networkMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.baseStationId, 2);
				}
				else {
					// or last known MCC if not
					tracker.requestMmapLocation(tracker.simMcc, tracker.cdmaSid, tracker.cdmaNid, tracker.baseStationId, 2);
				}
			}
			// if no CDMA cell, try the LTE cell
			else if (tracker.lteTac > 0 && tracker.cellId > 0) {
				Log.e(
				    "onCellLocationChanged",
				    "Using LTE cell location " + tracker.lteTac + ":" + tracker.cellId
				        + " instead of CDMA");
				if ((tracker.servingMcc > 0) && (tracker.servingMnc > 0)) {
					tracker.requestMmapLocation(tracker.servingMcc, tracker.servingMnc, tracker.lteTac, tracker.cellId, 3);
				}
				// or last known Cell IDs
				else if (tracker.networkMcc > 0 && tracker.networkMnc > 0) {
					tracker.requestMmapLocation(tracker.networkMcc, tracker.networkMnc, tracker.lteTac, tracker.cellId, 3);
				}
				// or last known MCC/MNC if not
				else {
					tracker.requestMmapLocation(tracker.simMcc, tracker.simMnc, tracker.lteTac, tracker.cellId, 3);
				}
			}
			
			// save the network ID info
			if ((tracker.cdmaSid != tracker.previousSid) || (tracker.cdmaNid != tracker.previousNid)) {
				tracker.updateNetworkInfo();
				tracker.previousSid = tracker.cdmaSid;
				tracker.previousNid = tracker.cdmaNid;
			}
			if (tracker.baseStationId != tracker.previousBid) {
				tracker.previousBid = tracker.baseStationId;
			}
			if (tracker.cellDirection != tracker.previousSector) {
				tracker.previousSector = tracker.cellDirection;
			}
			tracker.cellRegistration = 2;
			sCellType = 2;
		} else {
			Log.e("onCellLocationChanged","not GSM or CDMA class "	+ cellLocation.getClass());
			Log.e("onCellLocationChanged","not an instance of CdmaCellLocation or GsmCellLocation "	+ cellLocation);
			if (CellTracker.debugDump) tracker.writeCellString("// onCellLocationChanged " + cellLocation + "\n");
			// An unknown location class clears all identities and returns before any display
			// update, record or row is written.
			tracker.gsmLac = tracker.gsmCid = 0;
			tracker.cellPsc = -1;
			tracker.cdmaSid = tracker.cdmaNid = tracker.baseStationId = 0;
			tracker.cellRegistration = 0;
			if (CellTracker.debugEnabled) tracker.writeCellString("// ERROR: onCellLocationChanged " + cellLocation + "\n");
			return;
		}
	
		// Reached only for GSM (type 1) or CDMA (type 2).
		tracker.updateLine1(true, tracker.cellRegistration);
		
		if (tracker.baseStationFlag) {
			tracker.updateLine6(2);
		}
		
		tracker.updateCellMarker(tracker.baseStationFlag, tracker.cellDirection, sCellType);
	
		if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
			tracker.writeCellRow(RecordEvent.BASE);
		}
	}
	
	@Override
	public void onSignalStrengthsChanged(SignalStrength ss) {
		super.onSignalStrengthsChanged(ss);
		if (ss == null) {
			if (CellTracker.debugEnabled) Log.w("onSignalStrengthsChanged", "signalStrenghts null");
			return;
		}
		// Set before the repeat check, so even repeated readings refresh it.
		tracker.signalIsGsm = ss.isGsm();
		String cellNetwork = tracker.signalIsGsm ? (tracker.gsmPhone ? "GSM" : "LTE") : (tracker.gsmPhone ? "???" : "CDMA");
		// A repeated reading returns before any timestamp or stored value changes.
		if (ss.equals(tracker.signalStrength)) {
			if (CellTracker.debugEnabled) Log.w("onSignalStrengthsChanged", "Ignoring repeated " + ss);
			return;
		}
		if (CellTracker.debugEnabled) Log.v("onSignalStrengthsChanged", ss.toString() + " " + cellNetwork);
		tracker.signalStrength = ss;
		if (CellTracker.debugDump) tracker.writeCellString("// onSignalStrengthsChanged " + ss + "\n");
		tracker.signalDt = tracker.lastCallbackTime = System.currentTimeMillis();
		tracker.gsmSignalStrength = ss.getGsmSignalStrength();
		tracker.berLevel = ss.getGsmBitErrorRate();
		tracker.cdmaDbm = ss.getCdmaDbm();
		tracker.cdmaEcIo = ss.getCdmaEcio();
		tracker.evdoDbm = ss.getEvdoDbm();
		tracker.evdoSnr = ss.getEvdoSnr();
		// MAX_VALUE is taken as unknown and stored as -1.
		if (tracker.evdoSnr == Integer.MAX_VALUE) { tracker.evdoSnr = -1; }
		tracker.evdoEcio = ss.getEvdoEcio();
	
		tracker.extractLteSignalStrength(ss);
		// networkType is the value last stored by onDataConnectionStateChanged.
		boolean bIsLte = tracker.networkType == TelephonyManager.NETWORK_TYPE_LTE;
		if (bIsLte != tracker.lteActive) {
			if (CellTracker.debugEnabled) Log.w("onSignalStrengthsChanged", "bIsLte " + tracker.lteActive + " (NetworkType)");
		}
		tracker.lteActive = bIsLte;
		tracker.updateLine1(false, tracker.cellRegistration);
	
		tracker.updateLine2(tracker.cellRegistration);
	
		tracker.updateLine3(true);
	
		// The LTE line is redrawn while on LTE, and once more on the first update after leaving
		// LTE so it can clear. This depends on wasLte still holding the previous state here.
		if (tracker.lteActive) {
			tracker.updateLteLine();
			tracker.updateStatusLine(false, false);
		}
		else {
			if (tracker.wasLte) { // LTE was on at the previous update
				tracker.updateLteLine();
				tracker.updateStatusLine(false, false);
			}
		}
		if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
			tracker.writeCellRow(RecordEvent.SSI);
		}
		tracker.wasLte = tracker.lteActive; // remember the LTE state for the next update
	
		// on LTE, schedule one delayed poll of all cell infos
		if (tracker.lteActive && CellTracker.cellInfoPolling) {
			// The pending flag and removeCallbacks keep at most one poll queued. It fires 30000 ms
			// (30 s) later.
			if (!tracker.cellInfoPending) {
				tracker.handler.removeCallbacks(tracker.cellInfoRunnable);
				tracker.handler.postDelayed(tracker.cellInfoRunnable, 30000L);
				if (CellTracker.debugEnabled) Log.i("onSignalStrengthsChanged", "Posting call to mGetAllCellInfos from onSignalStrengthsChanged" + " " + 30 + " sec");
				tracker.cellInfoPending = true;
			}
			if (CellTracker.locationUpdatesEnabled) {
				// This is not limited by the pending flag, so it runs on every changed LTE reading
				// while enabled.
				CellLocation.requestLocationUpdate();
			}
		}
	} // onSignalStrengthsChanged
	
	/**
	 * Hands the reported cell infos to the tracker.
	 *
	 * @param cellInfo - the reported cell infos
	 */
	@Override
	public void onCellInfoChanged(List<CellInfo> cellInfo) {
		if (cellInfo == null) {
			if (CellTracker.debugEnabled) Log.w("onCellInfoChanged", "Null cellInfos");
			if (CellTracker.debugDump) tracker.writeCellString("// " + "onCellInfoChanged" + " Null cellInfos\n");
			return;
		}
		if (CellTracker.debugEnabled) Log.w("onCellInfoChanged", "Info for " + cellInfo.size() + " cells");
		tracker.processCellInfos(cellInfo, false);
	} // onCellInfoChanged(List <CellInfo>)
	
	// map data connection state and network type to a sound id
	private int mapNetworkType(int connectionType, int networkType){
		// Returns -1 when sound is off. It returns 0 for any other state or for a network type not
		// listed.
		int networkSound = -1;
		
		if (!CellTracker.soundEnabled) {
			return networkSound;
		}
		networkSound = 0;
		if (connectionType == TelephonyManager.DATA_CONNECTED) {
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkSound = 6;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkSound = 3;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkSound = 91;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkSound = 90;
				break;
			}
		}
		else if (connectionType == TelephonyManager.DATA_DISCONNECTED) {
			switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				networkSound = 4;
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				networkSound = 1;
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				networkSound = 86;
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				networkSound = 94;
				break;
			}
		}
		return networkSound;
	} // mapNetworkType
	
	/**
	 * Records the data connection state and network type and updates the display.
	 * @param state - the data connection state
	 * @param networkType - the network type
	 */
	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		super.onDataConnectionStateChanged(state, networkType);
		final long now = System.currentTimeMillis();
		tracker.dataDt = tracker.lastCallbackTime = now;
		// Read later by onSignalStrengthsChanged to decide whether the device is on LTE.
		tracker.networkType = networkType;
		tracker.dataState = state;
		String cTempMsg = "DATA " + tracker.decodeConnectionState(state) + " " + tracker.getNetworkTypeName(networkType);
		int connectionSound = -1;
		if (CellTracker.soundEnabled) { connectionSound = mapNetworkType(state, networkType); }
		tracker.showMessage(cTempMsg, Toast.LENGTH_LONG, connectionSound);
		if (CellTracker.debugEnabled) Log.i("onDataConnectionState", cTempMsg);
		// Leaving LTE resets the LTE metrics to -1. Entering LTE marks the device as on LTE before
		// the next signal reading arrives.
		if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
			tracker.lteSignalStrength = tracker.lteRsrp = tracker.lteRsrq = tracker.lteRssnr = tracker.lteCqi = -1;
		} else { tracker.lteActive = true;	}
		if (CellTracker.cellWriteEnabled && tracker.cellStream != null) {
			tracker.writeCellRow(RecordEvent.DATA);
		}
		tracker.updateLine3(true);
		tracker.updateLteLine();
		tracker.updateStatusLine(true, false);
	} // onDataConnectionStateChanged(int state, int networkType)
	
	@Override
	public void onDataActivity(final int direction) {
		// Only logs. dataState holds the last data connection state, and other direction values are
		// ignored.
		String cTempMsg;
		switch (direction) {
		case TelephonyManager.DATA_ACTIVITY_NONE:
			cTempMsg = "DATA_ACTIVITY_NONE " + tracker.dataState;
			if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
				if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg); 
			}
			else { if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg); }
			break;
		case TelephonyManager.DATA_ACTIVITY_IN:
			cTempMsg = "DATA_ACTIVITY_IN " + tracker.dataState;
			
			if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
				if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg);
			}
			else { if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg); }
			break;
		case TelephonyManager.DATA_ACTIVITY_OUT:
			cTempMsg = "DATA_ACTIVITY_OUT " + tracker.dataState;
			if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
				if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg);
			}
			else { if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg); }
			break;
		case TelephonyManager.DATA_ACTIVITY_INOUT:
			cTempMsg = "DATA_ACTIVITY_INOUT " + tracker.dataState;
			if (tracker.dataState == TelephonyManager.DATA_CONNECTED) {
				if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg);
			}
			else { if (CellTracker.debugEnabled) Log.i("onDataActivity", cTempMsg); }
		}
	} // @Override onDataActivity(int direction)
	
} // class CellStateListener extends PhoneStateListener {
