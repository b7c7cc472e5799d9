package com.example.myandroid;

import android.app.ActionBar;
import android.location.LocationProvider;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Activity that reports radio and network details and looks up the serving cell's position over
 * HTTP; network work runs on background threads and results are posted back through handler.
 */
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback,
        com.google.android.gms.common.api.d,
        com.google.android.gms.common.api.c {

    private TelephonyManager telephonyManager = null;
    private static int connectionSeq = 0;
    private Method getNetworkTypeMethod = null;
    private Method getNetworkClassMethod = null;
    private Field lteRsrqField = null;
    private Field lteRssnrField = null;
    private Field cdmaBidField = null;
    private Field cdmaLatField = null;

    int cellDirection;
    int accuracyMeters;
    int resultCode;
    private String localIp = null;
    private String ipAddressOther = null;
    private int extraCount = 0;
    /**
     * Written as the first field of each request and expected back at the start of each response;
     * a mismatch is only logged.
     */
    int mmapHeaderShort = 21;
    int mmapHeaderByte = 27;
    int mmapRadioType = 4;
    static boolean debugEnabled = false;
    private static boolean location_permission = false;
    private static boolean phone_permission = false;
    static boolean debugDumpCell2 = true;
    static boolean debugDump = false;
    int refreshCount = 0;
    private boolean locationUpdating = false;
    private boolean busy = false;
    private boolean largeStep = false;
    static double latitude = 0.0;
    double cachedLatitude;
    double cachedLongitude;
    long lastFixTime = 0;
    FileOutputStream cellStream = null;
    public static File baseStationFile = null;
    /**
     * The last sid, nid and bid sent, so that the same cell is not requested twice in a row.
     */
    private int cellCount = 0, lastSid = 0, lastNid = 0, lastBid = 0;

    boolean started = false;
    int eventCount = 0;
    int updateCount = 0;
    int errorCount = 0;
    int minValue = Integer.MAX_VALUE;
    int maxValue = 0;
    int stateCode = 0;
    int lastIndex = -1;
    int viewMode = 0;
    boolean paused = false;

    private String lastCellMessage = "";
    private ActionBar actionBar;
    Handler handler = null;
    String mapUrl = "https://www.google.com/glm/mmap";
    String ipCheckUrl = "http://www.icanhazip.com";

    /**
     * Returns the text after the last dot, for example "a.b.Name" gives "Name"; with no dot or a
     * trailing dot the input comes back unchanged.
     */
    final String simpleName(String str) {
        int length = str.length();
        int dot = str.lastIndexOf('.');
        if (dot >= 0 && (dot + 1) < length) {
            try {
                return str.substring(dot + 1);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e("actionString", "StringIndexOutOfBounds", e);
            }
        }
        return str;
    }

    /**
     * Any value other than the three provider states comes back as "unknown " plus the number.
     */
    final String describeServiceState(int n) {
        switch (n) {
            case LocationProvider.AVAILABLE:
                return "Available";
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                return "Temporarily unavailable";
            case LocationProvider.OUT_OF_SERVICE:
                return "Out of service";
        }
        return "unknown " + n;
    }

    /**
     * Shortens the reflected name, for example "CDMA - EvDo rev. A" becomes "EvDo A"; a missing
     * method or any failure gives "unknown".
     */
    final String getNetworkTypeName(int n) {
        if (getNetworkTypeMethod != null) {
            try {
                String name = (String) getNetworkTypeMethod.invoke(telephonyManager, n);
                if (name.startsWith("CDMA - ")) {
                    name = name.substring(7);
                }
                if (name.startsWith("EvDo rev. ")) {
                    return "EvDo " + name.substring(10);
                }
                return name;
            } catch (SecurityException ex) {
                Log.e("decodeNetworkType", "SecurityException", ex);
            } catch (InvocationTargetException ex) {
                Log.e("decodeNetworkType", "InvocationTargetException", ex);
            } catch (IllegalAccessException ex) {
                Log.e("decodeNetworkType", "IllegalAccessException", ex);
            } catch (IllegalArgumentException ex) {
                Log.e("decodeNetworkType", "IllegalArgumentException", ex);
            } catch (Exception ex) {
                Log.e("decodeNetworkType", "Exception", ex);
            }
        }
        return "unknown";
    }

    /**
     * Result carries the raw value, for example "connected (2)".
     */
    final String decodeConnectionState(int i) {
        String s;
        switch (i) {
            case TelephonyManager.DATA_DISCONNECTED:
                s = "disconnected";
                break;
            case TelephonyManager.DATA_CONNECTING:
                s = "connecting";
                break;
            case TelephonyManager.DATA_CONNECTED:
                s = "connected";
                break;
            case TelephonyManager.DATA_SUSPENDED:
                s = "suspended";
                break;
            default:
                s = "unknown";
                break;
        }
        s = s + " (" + i + ")";
        return s;
    }

    /**
     * NETWORK_TYPE_UNKNOWN is replaced by the phone's current type, so telephonyManager must be
     * set before these checks run.
     */
    private boolean is2G(int n) {
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_EDGE ||
                n == TelephonyManager.NETWORK_TYPE_GPRS ||
                n == TelephonyManager.NETWORK_TYPE_IDEN ||
                n == TelephonyManager.NETWORK_TYPE_CDMA ||
                n == TelephonyManager.NETWORK_TYPE_1xRTT;
    }

    private boolean is3G(int n) {
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_UMTS ||
                n == TelephonyManager.NETWORK_TYPE_HSDPA ||
                n == TelephonyManager.NETWORK_TYPE_HSUPA ||
                n == TelephonyManager.NETWORK_TYPE_HSPA ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_0 ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_A ||
                n == TelephonyManager.NETWORK_TYPE_EVDO_B ||
                n == TelephonyManager.NETWORK_TYPE_HSPAP ||
                n == TelephonyManager.NETWORK_TYPE_EHRPD;
    }

    private boolean isLte(int n) {
        if (n == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            n = telephonyManager.getNetworkType();
        }
        return n == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /**
     * The reflected value is shifted up by one, so 2 becomes 3, while the fallback returns 4, 3, 2
     * or 0 directly.
     */
    private int getNetworkClass(int n) {
        if (getNetworkClassMethod != null) {
            Integer result;
            try {
                result = (Integer) getNetworkClassMethod.invoke(telephonyManager, n);
                return result.intValue() + 1;
            } catch (SecurityException ex) {
                Log.e("decodeNetworkClass", "SecurityException", ex);
            } catch (InvocationTargetException ex) {
                Log.e("decodeNetworkClass", "InvocationTargetException", ex);
            } catch (IllegalAccessException ex) {
                Log.e("decodeNetworkClass", "IllegalAccessException", ex);
            } catch (IllegalArgumentException ex) {
                Log.e("decodeNetworkClass", "IllegalArgumentException", ex);
            } catch (Exception ex) {
                Log.e("decodeNetworkClass", "Exception", ex);
            }
        }
        if (isLte(n)) {
            return 4;
        } else if (is3G(n)) {
            return 3;
        } else if (is2G(n)) {
            return 2;
        }
        return 0;
    }

    final void requestMmapLocation(final int mcc, final int sid, final int nid, final int bid, final int type) {
        String method = null;
        // Cleared first so a rejected or failed lookup never leaves the previous cell's position
        // in place.
        cachedLongitude = 0;
        cachedLatitude = 0;
        if (debugEnabled) {
            if (type == TelephonyManager.PHONE_TYPE_GSM) {
                method = "MCC " + mcc + " MNC " + sid + " LAC " + nid + " CID " + bid + " GSM";
            } else if (type == TelephonyManager.PHONE_TYPE_CDMA) {
                method = "MCC " + mcc + " SID " + sid + " NID " + nid + " BID " + bid + " CDMA";
            } else {
                method = "MCC " + mcc + " MNC " + sid + " TAC " + nid + " CID " + bid + " LTE";
            }
            Log.d("requestMmapLocation", method);
        }
        // Nonpositive ids, 65535 and Integer.MAX_VALUE are all treated as having no usable id, and
        // no request is made.
        if (sid <= 0 || nid <= 0 || bid <= 0 || nid == 65535 || bid == 65535 || nid == Integer.MAX_VALUE || bid == Integer.MAX_VALUE) {
            method = "Bad cell ID " + method;
            if (debugEnabled) {
                Log.w("requestMmapLocation", method);
            }
            resultCode = 9;
            updateMmap(resultCode, type);
            logGpsRecord(false, cellDirection, type);
            return;
        }
        // Matches on sid, nid and bid only; the country code and radio type are not compared.
        if (bid == lastBid && nid == lastNid &&  sid == lastSid) {
            method = "Ignoring repeated MMAP request " + method;
            if (debugEnabled) {
                Log.w("requestMmapLocation", method);
            }
            return;
        }

        // Recorded before the request starts, so a failed lookup is not retried until a different
        // cell is seen.
        lastSid = sid;
        lastNid = nid;
        lastBid = bid;
        Runnable readFromConn = new Runnable() {
            @Override
            public void run() {
                String method = "requestMmapLocation";
                try {
                    URL url = new URL(mapUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    try {
                        httpURLConnection.setConnectTimeout(10000);
                        httpURLConnection.setReadTimeout(10000);
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setChunkedStreamingMode(0);
                        // The body must be fully written before getInputStream or getResponseCode,
                        // since either one completes the exchange.
                        OutputStream outputStream = httpURLConnection.getOutputStream();
                        try {
                            if (debugDump) logRequest(httpURLConnection);
                            writeMmapRequest(outputStream, mcc, sid, nid, bid, type);
                            if (debugDump) logHeaders(httpURLConnection);
                            if (debugDump) logResponse(httpURLConnection);
                            InputStream inputStream = httpURLConnection.getInputStream();
                            try {
                                if (debugDump) logResponse(httpURLConnection);
                                resultCode = readMmapResponse(inputStream);
                            } catch (Exception e) {
                                // Any failure still reaches the posted update below, carrying a
                                // code from classifyException instead of 0.
                                resultCode = classifyException(e);
                                Log.e(method, "HTTP in", e);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception ex) {}
                            }
                        } catch (Exception e) {
                            resultCode = classifyException(e);
                            Log.e(method, "HTTP out", e);
                        } finally {
                            try {
                                outputStream.close();
                            } catch (Exception ex) {}
                        }
                    } catch (Exception e) {
                        resultCode = classifyException(e);
                        Log.e(method, "HTTP connection", e);
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception e) {
                    resultCode = classifyException(e);
                    Log.e(method, "HTTP URL", e);
                }
                // The view and log updates run on the handler's thread; resultCode is read there
                // after this thread has written it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMmap(resultCode, type);
                        logGpsRecord(resultCode == 0, cellDirection, type);
                        if (debugDumpCell2 && cellStream != null) writeCellRow(DumpType.MMAP);
                    } // run
                }); // post
            } // run  HTTP
        }; // Runnable
        Thread thread = new Thread(readFromConn);
        thread.start();
    } // requestMmapLocation
    private void logHeaders(HttpURLConnection connect) {
        if (!debugEnabled) return;
        int len = connect.getContentLength();
        String ctype = connect.getContentType();
        long date = connect.getDate();
        Log.d("showHeader", "Content length: " + len + " type: " + ctype + " date: " + date);
        // At most 32 headers are listed, and the loop stops at the first index with no key.
        for (int i = 0; i < 32; i++) {
            String key = connect.getHeaderFieldKey(i);
            if (key == null) break;
            String value = connect.getHeaderField(i);
            date = connect.getHeaderFieldDate(key, -1);
            if (date == -1) Log.d("showHeader",
                    "Header " + i + ":  key: " + key + " value: " + value);
            else Log.d("showHeader",
                    "Header " + i + ":  key: " + key + " value: " + value + "  date: " + date);
        }
    }
    private void logResponse(HttpURLConnection connect) {
        try {
            int respCode = connect.getResponseCode();
            String RespMsg = connect.getResponseMessage();
            if (debugEnabled) Log.d("ShowResponse", "Response code: " + respCode + " message: " + RespMsg);
        } catch (Exception ex) {
            Log.e("ShowResponse", "Exception" + ex);
        }
    }

    private void logRequest(HttpURLConnection connect) {
        String method = connect.getRequestMethod();
        URL url = connect.getURL();
        if (debugEnabled) Log.d("showRequest", "Got output stream - request: " + method + " URL: " + url);
    }

    /**
     * IOException is tested last because SocketTimeoutException, ProtocolException and
     * EOFException are all subclasses of it and would otherwise map to 8.
     */
    int classifyException(Exception e) {
        if (e instanceof SocketTimeoutException) return 4;
        if (e instanceof ProtocolException) return 6;
        if (e instanceof EOFException) return 7;
        if (e instanceof IOException) return 8;
        return 2;
    }

    /**
     * The stream is big-endian: a short and a byte header, an int status, then on status 0
     * latitude, longitude, accuracy, one unused int and a length-prefixed UTF string.
     */
    private int readMmapResponse(InputStream inputStream) throws IOException {
        DataInputStream data = new DataInputStream(inputStream);
        short n1r = (short) data.readShort();
        byte n2r = data.readByte();
        if (n1r != mmapHeaderShort || n2r != mmapHeaderByte) {
            Log.e("readMmapData", "MMAP n1r n2r " + n1r + " " + n2r + " versus " + mmapHeaderShort + " " + mmapHeaderByte);
        }
        resultCode = data.readInt();
        int latitude, longitude;
        // Only status 0 carries position fields; any other status ends the read after the status
        // int.
        if (resultCode == 0) {
            latitude = data.readInt();
            longitude = data.readInt();
            accuracyMeters = data.readInt();
            data.readInt();
            String address = data.readUTF();
            if (address.length() > 0) {
                Log.e("readMmapData", "MMAP " + n1r + " " + n2r + " " + latitude + " " + longitude + " " + address);
            }
            // Coordinates arrive in millionths of a degree, so 37123456 becomes 37.123456.
            cachedLatitude = ((double) latitude) / 1000000.;
            cachedLongitude = ((double) longitude) / 1000000.;
        } else {
            Log.e("readMmapData", "Bad MMAP return error code " + resultCode);
            accuracyMeters = 0;
            cachedLongitude = 0;
            cachedLatitude = 0;
        }
        if (debugDump && debugEnabled) {
            Log.d("readMmapData", "end of readMmapData");
        }
        return resultCode;
    }
    // end of readMmapResponse

    /**
     * Compose outgoing MMAP message. Numbers are packed in big-endian order.
     *
     * @param op           stream the message is written to.
     * @param mcc          mobile country code.
     * @param sid          SID, or MNC for GSM and LTE.
     * @param nid          NID, or LAC / TAC for GSM and LTE.
     * @param bid          BID, or cell ID for GSM and LTE.
     * @param network_type is GSM, CDMA, or LTE
     * @throws IOException if there is an OutputStream write failure
     */
    private void writeMmapRequest(OutputStream op, int mcc, int sid, int nid, int bid, int network_type) throws IOException {
        // GSM and LTE both send 0; only CDMA sends 4.
        if (network_type == TelephonyManager.PHONE_TYPE_GSM) {
            mmapRadioType = 0;
        } else if (network_type == TelephonyManager.PHONE_TYPE_CDMA) {
            mmapRadioType = 4;
        } else {
            mmapRadioType = 0;
        }
        if (debugEnabled) Log.d("writeMmapData", "MCC: " + mcc + " SID: " + sid + " NID: " + nid + " BID: " + bid +
                (network_type == TelephonyManager.PHONE_TYPE_GSM ? "(GSM)" :
                        network_type == TelephonyManager.PHONE_TYPE_CDMA ? "(CDMA)" : "(LTE)"));
        // Field order and widths must match what readMmapResponse expects back; writeUTF writes a
        // two-byte length before the text.
        DataOutputStream sb = new DataOutputStream(op);
        sb.writeShort(mmapHeaderShort);
        sb.writeLong(0);
        sb.writeUTF("us");
        sb.writeUTF("Motorola Nexus 6");
        sb.writeUTF("1.0");
        sb.writeUTF("Web");
        sb.writeByte(mmapHeaderByte);
        sb.writeInt(0);
        sb.writeInt(0);
        sb.writeInt(mmapRadioType);
        sb.writeUTF("");
        // The ids are sent in reverse order of the method's parameters: bid, nid, sid, then mcc.
        sb.writeInt(bid);            // base station / cell id
        sb.writeInt(nid);            // network / area id
        // A negative sid is sent as 0.
        if (sid < 0) sb.writeInt(0);
        else sb.writeInt(sid);            // system id / MNC
        sb.writeInt(mcc);            // mobile country code
        sb.writeInt(-1);
        sb.writeInt(0);
        // The stream is flushed but not closed here; the caller closes the underlying output
        // stream.
        sb.flush();
        if (debugDump && debugEnabled)
            Log.d("writeMmapData", "end of writeMmapData");
    }


    private void logComparison(final int a, final int b, final int c, final int d) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                Log.w("myMethodL", "a " + a + " b " + b + " c " + c + " d " + d);
                // Only neighbouring pairs are compared, so a equal to c still passes.
                if (a != b && b != c && c != d) {
                    Log.w("myMethodL", "myMethodL is producing the correct result!");
                }
            }
        };
        Thread reader = new Thread(r);
        reader.start();
    }

    private void runComparison(int a, int b, int c, int d) {
        ComparisonRunner slave = new ComparisonRunner(this, "myMethodR", a, b, c, d);
        Thread reader = new Thread(slave);
        reader.start();
    }

    /**
     * Returns the first non-loopback address whose text contains a dot, which skips IPv6 forms;
     * null if none is found or the interfaces cannot be listed.
     */
    private String getLocalIp() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                Enumeration<InetAddress> ips = anInterface.getInetAddresses();
                while (ips.hasMoreElements()) {
                    InetAddress ip = ips.nextElement();
                    if (!ip.isLoopbackAddress()) {
                        localIp = ip.getHostAddress();
                        if (localIp.indexOf('.') >= 0) return localIp;
                    }
                } // while ips
            } // while interfaces

        } catch (SocketException ex) {
            Log.e("getAndroidIP", "SockedException in getting local IP", ex);
            return null;
        }
        return null;
    }

    private void fetchPublicIp() {
        Runnable reader = new Runnable() {
            @Override
            public void run() {
                String method = "getCurrentIP";
                // Cleared first, so any failure below leaves it null and skips the posted
                // updateIpLine call.
                ipAddressOther = null;
                try {
                    URL url = new URL(ipCheckUrl);
                    HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                    try {
                        httpURLConnection.setConnectTimeout(10000);
                        InputStream inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
                        try {
                            byte[] bytes = new byte[32];
                            // A single read of at most 32 bytes; one trailing newline is dropped
                            // before the text is kept.
                            int length = inputStream.read(bytes);
                            if (bytes[length - 1] == '\n') length--;
                            ipAddressOther = new String(bytes, 0, length);
                            if (debugEnabled) Log.v(method, "returned " + ipAddressOther +
                                    " (" + length + ")");
                        } catch (Exception ex) {
                            Log.e(method, "HTTP read", ex);
                            return;
                        } finally {
                            try {
                                inputStream.close();
                            } catch (Exception ex) {}
                        }
                    } catch (Exception ex) {
                        Log.e(method, "HTTP connection", ex);
                        return;
                    } finally {
                        httpURLConnection.disconnect();
                    }
                } catch (Exception ex) {
                    Log.e(method, "HTTP URL", ex);
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateIpLine();
                    } // run
                }); // post
            } // run
        }; // Runnable
        Thread thread = new Thread(reader);
        thread.start();
    } // fetchPublicIp

    /**
     * Keeps the low eight bits and the part of the upper bits below a multiple of 1000, splits the
     * result into six nibbles, and reorders nibbles 4, 0, 3 and 2 into a 16-bit value; -1 unless
     * nibbles 1 and 5 are both zero.
     */
    private int unpackCellId(int input) {
        int[] Ry = new int[6];
        int before = input;
        input = input >>> 8;
        // For example 0x010203 shifts to 258, which rounds down to 0, so nothing is removed from
        // before.
        input = (input / 1000) * 1000;
        before -= (input << 8);
        for (int i = 0; i < 6; i++) {
            Ry[i] = before & 0xf;
            before = before >>> 4;
        }
        // Continuing the example, the nibbles are 3, 0, 2, 0, 1, 0, which gives 0x1302, that is
        // 4866.
        if (Ry[5] == 0 && Ry[1] == 0) {
            return (Ry[4] << 12) | (Ry[0] << 8) | (Ry[3] << 4) | Ry[2];
        }
        return -1;
    }

} // CellTracker
