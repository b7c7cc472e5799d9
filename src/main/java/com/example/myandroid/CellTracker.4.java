package com.example.myandroid;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        com.google.android.gms.common.api.d, com.google.android.gms.common.api.c {

    /**
     * Static switches shared by all instances. debugDump also copies log lines into the cell file
     * as "//" lines.
     */
    static boolean debugEnabled = false;
    static boolean cellLogEnabled2 = true;
    static boolean gpsWriteEnabled = true;
    static boolean debugDump = false;

    static double latitude = 0.0;
    static double longitude = 0.0;

    public static File cellLogFile2 = null;
    public static File appDir = null;
    public static File gpsLogFile = null;

    private double baseLatitude;
    private double baseLongitude;

    private File cellOutputFile;
    boolean adjusted;
    boolean baseStationFlag;
    boolean locationFromDb;

    private boolean centering = true;

    private int baseStationCount = -1;
    private BaseStationDatabase baseStations = null;
    int cellRegistration = 0;
    int cdmaSid = 0;
    int cdmaNetworkId2 = 0;
    int baseStationId = 0;
    /**
     * Integer.MAX_VALUE marks "no position reported" and is tested for in convertLatLong.
     */
    int cdmaLatitude = Integer.MAX_VALUE;
    int cdmaLongitude = Integer.MAX_VALUE;
    int cdmaDbm = 0;
    int gsmLac = 0;
    int gsmCid = 0;
    int cellKey = -1;
    int gsmSignalStrength = 0;
    int berLevel = 0;
    private int gsmTimingAdvance = 0;
    int cellCount = 0;
    private int arfcn = -1;
    private int bsic = -1;
    private int cellIdSecondary = -1;
    private int cellIdTertiary = -1;
    private String ipAddressOther = null;
    int cdmaSystemId = -1;
    int cdmaNetworkId = -1;
    int trackingAreaCode = 0;
    int cellId = 0;
    private int physicalCellId = 0;
    int lteSignalStrength = -1;
    int lteRsrp = -1;
    int lteRsrq = -1;
    int lteRssnr = -1;
    int lteCqi = -1;
    private int lteTimingAdvance = -1;
    long cellDt = 0L;
    long infoTimestamp = 0L;
    long lastFixTime = 0L;
    FileOutputStream cellStream = null;
    private int cellLogRows = 0;
    private boolean initialized = false;

    private Method timeStampTypeMethod = null;
    private Method timeStampTypeNameMethod = null;
    private Method levelMethod = null;
    private Method lteRsrpMethod = null;
    private Method lteRsrqMethod = null;
    private Method lteRssnrMethod = null;
    private Method cqiMethod = null;
    private Method tdScdmaDbmMethod = null;
    private Method arfcnMethod = null;
    private Method bsicMethod = null;
    private Method earfcnMethod = null;
    private Method lteMethod = null;

    private Field cdmaLatField = null;

    /**
     * Finalizers run first so pending cleanup happens before the process exits with status 0.
     */
    private Runnable exitRunnable = () -> {
        System.runFinalization();
        Runtime.getRuntime().exit(0);
    };

    private void processLteCellInfo(CellInfoLte cellInfoLte, int index, boolean sixLet) {
        boolean primary = (index == 0);
        boolean registered = cellInfoLte.isRegistered();
        CellIdentityLte id = cellInfoLte.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Lte", "LTE  " + index +
                    (registered ? " (reg) " : " (not reg) ") + id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Lte" + ' ' + "LTE   " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        // Unavailable values come as Integer.MAX_VALUE
        int cellMcc = id.getMcc();
        int cellMnc = id.getMnc();
        int tac = id.getTac();
        int ci = id.getCi();
        int pci = id.getPci();
        if (registered || primary) {
            // Reset before reading so that a failed or skipped reflective call leaves -1 rather
            // than a previous cell's EARFCN.
            cellIdTertiary = -1;	// Default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                cellIdTertiary = id.getEarfcn();
            } else {
                // Older Api levels, through reflection
                if (earfcnMethod != null) {
                    try {
                        cellIdTertiary = (Integer) earfcnMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Lte", "getEarfcn failed " + id, e);
                    }
                }
            }
        }
        // An MCC of 0 is treated as unavailable, like Integer.MAX_VALUE. MNC, TAC, CI and PCI only
        // treat Integer.MAX_VALUE that way.
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) {
            cellMcc = -1;
        }
        if (cellMnc == Integer.MAX_VALUE) {
            cellMnc = -1;
        }
        if (tac == Integer.MAX_VALUE) {
            tac = -1;
        }
        if (ci == Integer.MAX_VALUE) {
            ci = -1;
        }
        if (pci == Integer.MAX_VALUE) {
            pci = -1;
        }
        // A registered cell must have every ID and a PCI within 0..503, otherwise it is only
        // logged. A non-registered cell is accepted without the PCI check.
        if (registered && (cellMcc == -1 || cellMnc == -1 || tac == -1 || ci == -1 || pci < 0 || pci > 503)) {
            if (debugEnabled) {
                Log.w("processCellInfo Lte", "BAD LTE ID MCC " + cellMcc + " MNC " + cellMnc + " TAC " + tac + " CI " + ci + " PCI " + pci + " EARFCN " + cellIdTertiary);
            }
        } else if (cellMcc != -1 && cellMnc != -1 && tac != -1 && ci != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Lte", "LTE  " + index +
                        (registered ? " (reg) " : " (not reg) ") +
                        "MCC " + cellMcc + " MNC " + cellMnc + " TAC " + tac +
                        " CI " + ci + " PCI " + pci + " EARFCN " + cellIdTertiary);
            }
            if (registered || primary) {
                // The cdmaSystemId and cdmaNetworkId fields receive the MCC and MNC here, as in
                // the GSM and WCDMA handlers.
                cdmaSystemId = cellMcc;
                cdmaNetworkId = cellMnc;
                trackingAreaCode = tac;
                cellId = ci;
                physicalCellId = pci;
                if ( ! baseStationFlag) {
                    updateLine6(1);
                }
            }
            if (primary) {
                // LTE passes 3 as the last argument, while GSM and WCDMA pass 1.
                requestMmapLocation(cdmaSystemId, cdmaNetworkId, trackingAreaCode, cellId, 3);
            }
        }
        CellSignalStrengthLte ss = cellInfoLte.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Lte", "LTE  " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Lte" + ' ' + "LTE  " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        int signalStrengthDBm = ss.getDbm();
        if (signalStrengthDBm == Integer.MAX_VALUE) {
            signalStrengthDBm = -1;
        }
        extractLteSignal(ss);
        if (lteCqi != -1) {
            Log.w("processCellInfo Lte", "CQI: " + lteCqi);
        }
        if (lteTimingAdvance != -1) {
            Log.w("processCellInfo Lte", "LTE TA: " + lteTimingAdvance);
        }
        if (lteRsrp != signalStrengthDBm) {
            Log.w("processCellInfo Lte", "RSRP " + lteRsrp + " Dbm " + signalStrengthDBm);
        }
        if (registered && (lteSignalStrength == -1 || lteRsrp == -1 || lteRsrq == -1)) {
            if (debugEnabled) {
                Log.w("processCellInfo Lte", "BAD LTE " + index +
                        " (reg)  SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
        } else {
            if (debugEnabled) {
                Log.i("processCellInfo Lte", "LTE  " + index +
                        (registered ? " (reg) " : " (not reg) ") + "SS " + lteSignalStrength + " RSRP " + lteRsrp + " RSRQ " + lteRsrq + " RSSNR " + lteRssnr);
            }
        }
        // A second LTE entry (index 1) refreshes the LTE line only when the first entry was not
        // LTE. If the first entry was LTE, only index 0 reaches the display and log row.
        if (index == 0 || (index == 1 && !sixLet)) {
            // Needs strictly positive TAC and CI. The -1 placeholders from above and a TAC or CI
            // of 0 never update the display.
            if (lteSignalStrength > 0 && tac > 0 && ci > 0) {
                updateLteLine();
                updateStatusLine(true, true);
                if (cellLogEnabled2 && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

    private void processGsmCellInfo(CellInfoGsm cellInfoGsm, int index) {
        boolean primary = (index == 0);
        boolean registered = cellInfoGsm.isRegistered();
        CellIdentityGsm id = cellInfoGsm.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Gsm","GSM  " + index + (registered ? " (reg) " : " (not reg) ") + id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Gsm" + ' ' + "GSM  " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        int cellMcc = id.getMcc();
        int cellMnc = id.getMnc();
        int cid = id.getCid();
        int lac =  id.getLac();
        if (registered || primary) {
            // Both values are reset first. If the ARFCN call succeeds and the BSIC call then
            // throws, arfcn keeps the new value and bsic stays -1.
            bsic = -1;
            arfcn = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                arfcn = id.getArfcn();
                bsic = id.getBsic();
            } else {
                // Older Api levels, through reflection
                if (arfcnMethod != null) {
                    try {
                        arfcn = (Integer) arfcnMethod.invoke(id);
                        bsic = (Integer) bsicMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Gsm", "getArfcn or getBsic failed " + id, e);
                    }
                }
            }
        }
        if (cellMcc == Integer.MAX_VALUE || cellMcc == 0) {
            cellMcc = -1;
        }
        if (cellMnc == Integer.MAX_VALUE) {
            cellMnc = -1;
        }
        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }
        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }
        // For a registered cell, LAC and CID must fit in 16 bits (at most 0xffff). Larger values
        // from non-registered cells are still accepted.
        if (registered && (cid == -1 || lac == -1 || cid > 0xffff || lac > 0xffff)) {
            if (debugEnabled) {
                Log.w("processCellInfo Gsm", "BAD GSM MCC " + cellMcc + " MNC " + cellMnc + " LAC " + lac + " CID " +cid);
            }
        } else if (cid != -1 && lac != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Gsm", "GSM  " + index +
                        (registered ? " (reg) " : " (not reg) ") + "MCC " + cellMcc + " MNC " + cellMnc + " LAC " + lac + " CID " + cid);
            }
            if (registered || primary) {
                gsmCid = cid;
                cdmaSystemId = cellMcc;
                cdmaNetworkId = cellMnc;
                gsmLac = lac;
                gsmCid = cid;
                // cellKey holds no PSC for GSM. The CDMA-only fields are zeroed so values from an
                // earlier CDMA cell do not carry over.
                cellKey = -1;
                cellRegistration = 1;
                baseStationId = 0;
                cdmaNetworkId2 = 0;
                cdmaSid = 0;
                updateLine1(true, cellRegistration);
                updateLine6(1);
                // A registered GSM cell can write two rows per update: one here for the identity
                // and one below for the signal.
                if (cellLogEnabled2 && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
            if (primary) {
                requestMmapLocation(cdmaSystemId, cdmaNetworkId, gsmLac, gsmCid, 1);
            }
        }
        CellSignalStrengthGsm ss = cellInfoGsm.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Gsm", "GSM  " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Gsm" + ' ' + "GSM  " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        // GSM timing advance, read through reflection
        if (cdmaLatField != null) {
            try {
                // Integer.MAX_VALUE means no timing advance, so only other values are logged.
                gsmTimingAdvance = (Integer) cdmaLatField.get(ss);
                if (gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e("processCellInfo Gsm", "GSM TimingAdvance " + gsmTimingAdvance);
                }
            }
            catch(Exception e) {
                Log.e("processCellInfo Gsm", "mGsmTimingAdvance failed");
            }
        }
        extractGsmSignal(ss);
        // 99 marks an unknown level. Negative values and Integer.MAX_VALUE are folded into it so
        // the check below needs one comparison.
        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
            gsmSignalStrength = 99;
        }
        // 99 == unknown
        if (berLevel == Integer.MAX_VALUE || berLevel < 0) {
            berLevel = 99;
        }
        if (registered || primary) {
            // The display updates if either the level or the error rate is known.
            if (gsmSignalStrength != 99 || berLevel != 99) {
                updateLine2(cellRegistration);
                if (cellLogEnabled2 && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

    private void processWcdmaCellInfo(CellInfoWcdma cellInfoWcdma,  int index) {
        // CellInfoWcdma exists only from API 18, so older levels return before touching it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        boolean primary = (index == 0);
        boolean registered = cellInfoWcdma.isRegistered();
        CellIdentityWcdma id = cellInfoWcdma.getCellIdentity();
        if (debugEnabled) {
            Log.i("processCellInfo Wcdma", "WCDMA " + index +
                    (registered ? " (reg) " : " (not reg) ") +  id);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Wcdma" + ' ' + "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + id + '\n');
        }
        int mcc = id.getMcc();
        int mnc = id.getMnc();
        int cid = id.getCid();
        int lac =  id.getLac();
        int psc =  id.getPsc();
        if (registered || primary) {
            cellIdSecondary = -1;	// Default
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Api 24
                cellIdSecondary = id.getUarfcn();
            } else {
                // Older Api levels, through reflection
                if (lteMethod != null) {
                    try {
                        cellIdSecondary = (Integer) lteMethod.invoke(id);
                    } catch (Exception e) {
                        Log.e("processCellInfo Wcdma", "getUarfcn failed " + id, e);
                    }
                }
            }
        }
        if (mcc == Integer.MAX_VALUE || mcc == 0) {
            mcc = -1;
        }
        if (mnc == Integer.MAX_VALUE) {
            mnc = -1;
        }
        if (lac == Integer.MAX_VALUE) {
            lac = -1;
        }
        if (cid == Integer.MAX_VALUE) {
            cid = -1;
        }
        if (psc == Integer.MAX_VALUE) {
            psc = -1;
        }
        // A registered cell needs LAC, CID and a PSC within 0..511. A non-registered cell also
        // needs a PSC, but its range is not checked.
        if (registered && (cid == -1 || lac == -1 || psc < 0 || psc > 511)) {
            if (debugEnabled) {
                Log.w("processCellInfo Wcdma", "BAD WCDMA  LAC " + lac + " CID " + cid + " PSC " + psc);
            }
        } else if (cid != -1 && lac != -1 && psc != -1) {
            if (debugEnabled) {
                Log.i("processCellInfo Wcdma", "WCDMA " + index +
                        (registered ? " (reg) " : " (not reg) ") + " LAC " + lac + " CID " + cid + " PSC " + psc);
            }
            if (registered || primary) {
                gsmCid = cid;
                cdmaSystemId = mcc;
                cdmaNetworkId = mnc;
                gsmLac = lac;
                gsmCid = cid;
                cellKey = psc;			// Cell key holds the PSC here
                cellRegistration = 1;
                baseStationId = 0;
                cdmaNetworkId2 = 0;
                cdmaSid = 0;
                updateLine1(true, cellRegistration);
                updateLine6(1);
                if (cellLogEnabled2 && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
            if (primary) {
                requestMmapLocation(cdmaSystemId, cdmaNetworkId, gsmLac, gsmCid, 1);
            }
        }
        CellSignalStrengthWcdma ss = cellInfoWcdma.getCellSignalStrength();
        if (debugEnabled) {
            Log.i("processCellInfo Wcdma", "WCDMA " + index +
                    (registered ? " (reg) " : " (not reg) ") + ss);
        }
        if (debugDump) {
            writeCellString("// " + "processCellInfo Wcdma" + ' ' + "WCDMA " + index + (registered ? " (reg) " : " (not reg) ") + ss + '\n');
        }
        // WCDMA shares gsmSignalStrength and berLevel with GSM, so the last processed cell of
        // either type sets them.
        extractWcdmaSignal(ss);

        if (gsmSignalStrength == Integer.MAX_VALUE || gsmSignalStrength < 0) {
            gsmSignalStrength = 99;
        }
        // 99 == unknown
        if (berLevel == Integer.MAX_VALUE || berLevel < 0) {
            berLevel = 99;
        }
        if (registered || primary) {
            if (gsmSignalStrength != 99 || berLevel != 99) {
                updateLine2(cellRegistration);
                if (cellLogEnabled2 && cellStream != null) {
                    writeCellRow(RecordEvent.CELLINFO);
                }
            }
        }
    }

	/**
	 * Entries are processed in list order, and the counter grows only for non-null entries, so
	 * index 0 ("primary") is the first non-null CellInfo. sixLet becomes true only when that first
	 * entry is LTE and then stays true for the rest of the loop. flagSixlets only changes the log
	 * text.
	 */
	final void processCellInfos(List<CellInfo> cellInfos, boolean flagSixlets) {
		if (cellInfos == null) {
			if (debugEnabled) {
				Log.w("processCellInfos", "cellInfos is null (no connection?)");
			}
			return;
		}
		int size = cellInfos.size();
		if (size == 0) {
			if (debugEnabled) {
				Log.w("processCellInfos", "cellInfos has zero elements (no connection?)");
			}
			return;
		}
		if (debugEnabled) {
			Log.i("processCellInfos","cellInfos for " + size + " cells " + (flagSixlets ? " (all)" : " (single)") + ":");
		}
		if (debugDump) {
			writeCellString("// " + "processCellInfos" + ' ' + "cellInfos for " + size + " cells " + (flagSixlets ? " (all)" : " (single)") + ":" + '\n');
		}
		int regCount = 0;
		int cellInfoCounter = 0;
		boolean sixLet = false;
		for (CellInfo cellInfo : cellInfos) {
			if (cellInfo == null) {
                continue;
            }
			boolean registered = cellInfo.isRegistered();
			if (registered) {
				regCount++;
			}
			// Both timestamps are overwritten by every non-null entry, so after the loop they hold
			// the last entry's value.
			cellDt = infoTimestamp = cellInfo.getTimeStamp();
			if (timeStampTypeMethod != null && timeStampTypeNameMethod != null) {
				// The returned name is discarded. The call only has an effect through its logging
				// on failure.
				getTimeStampTypeName(cellInfo);
			}
			if (cellInfo instanceof CellInfoCdma) {
				processCellInfoCdma((CellInfoCdma) cellInfo, cellInfoCounter);
			} else if (cellInfo instanceof CellInfoLte) {
				if (cellInfoCounter == 0) {
					sixLet = true;
				}
				// The sixLet passed here has already been set for this entry, so the first LTE
				// entry at index 0 sees true.
				processLteCellInfo((CellInfoLte) cellInfo, cellInfoCounter, sixLet);
			} else if (cellInfo instanceof CellInfoGsm) {
				processGsmCellInfo((CellInfoGsm) cellInfo, cellInfoCounter);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				if (cellInfo instanceof CellInfoWcdma) {
					processWcdmaCellInfo((CellInfoWcdma) cellInfo, cellInfoCounter);
				}
			} else {
				// Registration and the cell identity are cleared so no stale ID is shown for an
				// unrecognised cell type.
				cellRegistration = 0;
				Log.e("processCellInfos", "CellInfo is class " + cellInfo.getClass());
				Log.e("processCellInfos", "CellInfo " + cellInfoCounter + (registered ? " (reg) " : " (not reg) ") + cellInfo);
				// Flag cell data is bad
				gsmCid = 0;
				gsmLac = 0;
				cellKey = -1;
				baseStationId = 0;
				cdmaNetworkId2 = 0;
				cdmaSid = 0;
				if (debugEnabled) {
					writeCellString("// ERROR: processCellInfos " + cellInfo + '\n');
				}
			}
			cellInfoCounter++;
		}
		if (debugEnabled) {
			if (regCount == 0) {
				Log.i("processCellInfos", "No registered cells");
			}
			if (regCount > 2) {
				Log.e("processCellInfos", "More than two registered cells " + regCount + " ?");
			} else if (regCount > 1) {
				Log.i("processCellInfos", "Two registered cells");
			}
		}
	}

	// Reads the time stamp type and its name through reflection
	private String getTimeStampTypeName(CellInfo cellInfo) {
		int timeStampType;
		String str;
		try {
			timeStampType = (int) timeStampTypeMethod.invoke(cellInfo);
			str = (String) timeStampTypeNameMethod.invoke(cellInfo, timeStampType);
			return str;
		} catch (Exception ex) {
			Log.e("getTimeStampType", "Exception", ex);
		}
		return null;
	}

	void convertLatLong() {
        // cdmaLatitude and cdmaLongitude start at Integer.MAX_VALUE, so a station that has
        // reported no position fails this range test. Longitude's bound is twice latitude's,
        // matching a ±90 / ±180 span.
        if (cdmaLatitude >= -1296000 && cdmaLatitude <= 1296000 && cdmaLongitude >= -2592000 && cdmaLongitude <= 2592000) {
            // Within range
            baseLatitude = channelToMhz(cdmaLatitude);
            baseLongitude = channelToMhz(cdmaLongitude);
            baseStationFlag = true;
            locationFromDb = false;
            adjusted = false;
        } else if (cdmaLatitude == 0 || cdmaLatitude == Integer.MAX_VALUE) {
            // baseStationCount starts at -1, so the lookup also runs before any count is known.
            // Only a count of exactly 0 skips it.
            if (baseStationCount != 0) {
                // Look the base station up in the database
                Pair baseStation = baseStations.lookup(cdmaSid, cdmaNetworkId2, baseStationId);
                baseLatitude = (Double) baseStation.first;
                baseLongitude = (Double) baseStation.second;
                // A 0 coordinate from the lookup counts as "not found". The three flags then keep
                // whatever the previous call left.
                if (baseLatitude != 0 && baseLongitude != 0) {
                    locationFromDb = true;
                    baseStationFlag = true;
                    adjusted = false;
                }
            }
        }
        else if (latitude != 0 && longitude != 0) {
            // Correct the out-of-range position using the current location
            Pair sectorFix = getCorrectedSectorFix(cdmaLatitude, latitude, longitude);
            int bsLat = ((Integer) sectorFix.first);
            int bsLon = ((Integer) sectorFix.second);
            baseLatitude = channelToMhz(bsLat);
            baseLongitude = channelToMhz(bsLon);
            adjusted = true;
            baseStationFlag = true;
            locationFromDb = false;
            if (debugEnabled) {
                Log.w("convertLatLong", "bsLat/bsLon Adjusted " + bsLat + ' ' + bsLon + " => " + baseLatitude + ' ' + baseLongitude);
            }
        }
    }

    void extractLteSignalStrength(SignalStrength lteSs) {
        // Hidden LTE getters are called through reflection
        try {
            // All getters share one try block. The first one that throws skips the rest, which
            // keep their previous values.
            if (levelMethod != null) {
                lteSignalStrength = (Integer) levelMethod.invoke(lteSs);
            }
            if (lteRsrpMethod != null) {
                lteRsrp = (Integer) lteRsrpMethod.invoke(lteSs);
            }
            if (lteRsrqMethod != null) {
                lteRsrq = (Integer) lteRsrqMethod.invoke(lteSs);
            }
            if (lteRssnrMethod != null) {
                lteRssnr = (Integer) lteRssnrMethod.invoke(lteSs);
            }
            if (cqiMethod != null) {
                lteCqi = (Integer) cqiMethod.invoke(lteSs);
            }
            if (tdScdmaDbmMethod != null) {
                int tdScdmaDbm = (Integer) tdScdmaDbmMethod.invoke(lteSs);
                if (tdScdmaDbm != Integer.MAX_VALUE && debugEnabled) {
                    Log.w("extractSignalStrengthLteSS", "TD-SCDMA Dbm " + tdScdmaDbm);
                }
            }
        } catch (Exception e) {
		    Log.e("extractSignalStrengthLteSS", "Exception", e);
        }
        // These range checks only log, and they run on the raw values before the normalisation
        // below. For example, an RSRP of -150 is logged but kept.
        if (lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE && debugEnabled) {
            if (lteSignalStrength < 0 || lteSignalStrength > 31) {
                Log.e("extractSignalStrengthLteSS", "SS " + lteSignalStrength);
            }
            if (lteRsrp < -140 || lteRsrp > -44) {
                Log.e("extractSignalStrengthLteSS", "RSRP " + lteRsrp);
            }
            if (lteRsrq < -20 || lteRsrq > -3) {
                Log.e("extractSignalStrengthLteSS", "RSRQ " + lteRsrq);
            }
            if (lteRssnr < -200 || lteRssnr > 300) {
                Log.e("extractSignalStrengthLteSS", "RSSNR " + lteRssnr);
            }
            if (lteCqi < 0 || lteCqi > 15) {
                Log.e("extractSignalStrengthLteSS", "CQI " + lteCqi);
            }
        }
        if (debugEnabled && (levelMethod == null || lteRsrpMethod == null || lteRsrqMethod == null || lteRssnrMethod == null || cqiMethod == null)) {
            Log.w("extractSignalStrengthLteSS", "missing methods");
        }
        if (lteSignalStrength != 99 && lteSignalStrength != Integer.MAX_VALUE &&
                lteRsrp != Integer.MAX_VALUE && lteRsrq != Integer.MAX_VALUE) {
            if (debugEnabled) {
                Log.i("extractSignalStrengthLteSS", "SS: " + lteSignalStrength + " RSRP: " + lteRsrp + " RSRQ: " + lteRsrq + " RSSNR: " + lteRssnr + " CQI: " + lteCqi);
            }
        }
        // A level of 0 or Integer.MAX_VALUE becomes 99, meaning unknown. The other LTE values use
        // -1 for unknown.
        if (lteSignalStrength == Integer.MAX_VALUE || lteSignalStrength == 0) {
            lteSignalStrength = 99;
        }
        if (lteRsrp == Integer.MAX_VALUE) {
            lteRsrp = -1;
        }
        if (lteRsrq == Integer.MAX_VALUE) {
            lteRsrq = -1;
        }
        if (lteRssnr == Integer.MAX_VALUE) {
            lteRssnr = -1;
        }
        if (lteCqi == Integer.MAX_VALUE) {
            lteCqi = -1;
        }
    }
}
