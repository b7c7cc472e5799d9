// Stand-in for the two servers the app talks to and that can't be had here: the MMAP cell
// position lookup and the public IP check. It answers on 127.0.0.1 only, from the made-up cell
// table standin/cells.csv.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StandInServer {
    private final HttpServer server;
    private final Map<String, String[]> cells = new HashMap<>();

    private StandInServer() throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                StandInServer.class.getResourceAsStream("/standin/cells.csv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#") || line.isEmpty()) continue;
                String[] f = line.split(",", 9);
                cells.put(key(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                        Integer.parseInt(f[3]), Integer.parseInt(f[4])), f);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/glm/mmap", this::mmap);
        server.createContext("/", this::ip);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StandInServer start() throws IOException {
        return new StandInServer();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address for CellTracker.mapUrl. */
    public String mmapUrl() {
        return "http://127.0.0.1:" + port() + "/glm/mmap";
    }

    /** The address for CellTracker.ipCheckUrl. */
    public String ipUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String key(int radio, int country, int network, int area, int cell) {
        return radio + "," + country + "," + network + "," + area + "," + cell;
    }

    // Reads the request as the app's writeMmapRequest writes it and answers as readMmapResponse reads
    private void mmap(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            short headerShort = in.readShort();
            in.readLong();
            for (int i = 0; i < 4; i++) in.readUTF(); // country, device, version, platform
            byte headerByte = in.readByte();
            in.readInt();
            in.readInt();
            int radio = in.readInt();
            in.readUTF();
            int cell = in.readInt();
            int area = in.readInt();
            int network = in.readInt();
            int country = in.readInt();
            in.readInt();
            in.readInt();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(headerShort);
            out.writeByte(headerByte);
            String[] row = cells.get(key(radio, country, network, area, cell));
            if (row == null) {
                out.writeInt(1); // not found
            } else {
                out.writeInt(0);
                out.writeInt((int) Math.round(Double.parseDouble(row[5]) * 1000000));
                out.writeInt((int) Math.round(Double.parseDouble(row[6]) * 1000000));
                out.writeInt(Integer.parseInt(row[7]));
                out.writeInt(0);
                out.writeUTF(row[8]);
            }
        } catch (IOException e) {
            send(exchange, 400, ("Malformed MMAP request: " + e + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, buffer.toByteArray());
    }

    private void ip(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        // Because the server listens only on loopback, this is always a loopback address, not the
        // public address a real IP check reports.
        String address = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
        send(exchange, 200, address.getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start();
        System.out.println("Stand-in MMAP and IP server on 127.0.0.1 port " + server.port());
        System.out.println("MMAP " + server.mmapUrl() + "  IP " + server.ipUrl());
    }
}
