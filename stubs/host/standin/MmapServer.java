// Stand-in for the MMAP location server, which can't be had here: an HTTP server on 127.0.0.1
// that reads a request as CellTracker.writeMmapRequest writes it and answers from the cell table
// in stubs/host/mmap_cells.csv as CellTracker.readMmapReply reads it (status 0 with the position
// and radius, status 1 for a cell it doesn't know).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public final class MmapServer implements AutoCloseable {
    private static final int CDMA_FLAGS = 4;

    private final Map<String, int[]> cells = new HashMap<>();
    private final HttpServer server;
    private volatile int requests = 0;

    public MmapServer() throws IOException {
        this(Paths.get("stubs", "host", "mmap_cells.csv"));
    }

    //  Table lines: GSM,mcc,mnc,lac,cid,lat,lon,radius or CDMA,sid,nid,bid,lat,lon,radius.
    public MmapServer(Path table) throws IOException {
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f[0].equals("GSM") && f.length == 8) {
                cells.put(key(false, f[1], f[2], f[3], f[4]), position(f[5], f[6], f[7]));
            } else if (f[0].equals("CDMA") && f.length == 7) {
                cells.put(key(true, "", f[1], f[2], f[3]), position(f[4], f[5], f[6]));
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
    }

    public int requestCount() {
        return requests;
    }

    private static String key(boolean cdma, String mcc, String mnc, String lac, String cid) {
        return (cdma ? "CDMA:" : "GSM:" + Integer.parseInt(mcc) + ":") + Integer.parseInt(mnc) + ":"
                + Integer.parseInt(lac) + ":" + Integer.parseInt(cid);
    }

    private static int[] position(String lat, String lon, String radius) {
        return new int[] {(int) Math.round(Double.parseDouble(lat) * 1e6),
                (int) Math.round(Double.parseDouble(lon) * 1e6), Integer.parseInt(radius)};
    }

    private void answer(HttpExchange exchange) throws IOException {
        int version;
        int recordVersion;
        int[] found;
        try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
            version = in.readShort();
            in.readLong();
            for (int i = 0; i < 4; i++) in.readUTF();
            recordVersion = in.readByte();
            in.readInt();
            in.readInt();
            int flags = in.readInt();
            in.readUTF();
            int cid = in.readInt();
            int lac = in.readInt();
            int mnc = in.readInt();
            int mcc = in.readInt();
            boolean cdma = flags == CDMA_FLAGS;
            found = cells.get(key(cdma, String.valueOf(mcc), String.valueOf(mnc), String.valueOf(lac),
                    String.valueOf(cid)));
        } catch (IOException e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        requests++;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(version);
        out.writeByte(recordVersion);
        out.writeInt(found != null ? 0 : 1);
        if (found != null) {
            out.writeInt(found[0]);
            out.writeInt(found[1]);
            out.writeInt(found[2]);
        }
        byte[] body = bytes.toByteArray();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
