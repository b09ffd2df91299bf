/*
 * Stand-in for the program's servers (the two base URLs MetokConfig.getMurl() and getFurl()).
 *
 * The real servers cannot be reached here, so this is one small HTTP server on the loopback
 * interface that serves the five endpoints the program posts to, for both base URLs at once:
 *
 *   POST /api/v2/geolocate           (location2.LocateRequest; read by LocationEngine.queryServerLocation)
 *   POST /api/v2/frequentLocations   (frequentlocation.FrequentLocationRequest; read by FrequentLocationService)
 *   POST /api/v1/loccells            (GeoFenceRequests.fetchLocCellsBy*, LocalProviderDownloadManager.fetchLocations)
 *   POST /api/v1/areacells           (GeoFenceRequests.fetchAreaCells; read by GeoFenceUpdater.syncLocalFences)
 *   POST /api/v1/utrack              (GeoFenceRequests.reportGeoFenceEvent; the event is recorded)
 *
 * It was written from those callers: the request bodies are what they build, the replies are
 * what they parse. The answers are computed by ServerData from a small data file shipped beside
 * this class (stubs/stubserver/server-data.json). Every request must carry the signed query the
 * callers append (?v=..&k=..&t=..&s=..); the signature is checked against the app secrets listed
 * in the data file. A rejected request gets a non-200 status, which the program's HttpsUtils
 * turns into "".
 *
 * Start it from a test with StubServer.start(0) and point MetokConfig's murl and furl settings at
 * baseUrl(); run it on its own with main (see the README).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {

    /** System property naming the data file; when unset, DEFAULT_DATA_FILE is used. */
    public static final String DATA_PROPERTY = "stubserver.data";
    /** The shipped data file, relative to the project root (the working directory of Maven). */
    public static final String DEFAULT_DATA_FILE = "stubs/stubserver/server-data.json";

    public static final String GEOLOCATE = "/api/v2/geolocate";
    public static final String FREQUENT_LOCATIONS = "/api/v2/frequentLocations";
    public static final String LOCCELLS = "/api/v1/loccells";
    public static final String AREACELLS = "/api/v1/areacells";
    public static final String UTRACK = "/api/v1/utrack";

    private final HttpServer server;
    private final ExecutorService executor;
    private final ServerData data;
    private final String baseUrl;
    private final List<JSONObject> trackEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean quiet;

    private StubServer(int port, ServerData data) throws IOException {
        this.data = data;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        String host = loopback.getHostAddress();
        if (loopback instanceof Inet6Address) {
            host = "[" + host + "]";
        }
        baseUrl = "http://" + host + ":" + server.getAddress().getPort();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on the loopback interface; port 0 takes a free port. Uses the default data file. */
    public static StubServer start(int port) throws IOException {
        return start(port, null);
    }

    /**
     * Starts the stand-in with the given data file (null: the DATA_PROPERTY system property, then
     * DEFAULT_DATA_FILE relative to the working directory, then the class-path resource
     * /stubserver/server-data.json).
     */
    public static StubServer start(int port, String dataFile) throws IOException {
        StubServer s = new StubServer(port, ServerData.load(dataFile));
        s.server.start();
        s.log("listening on " + s.baseUrl);
        return s;
    }

    /** "http://127.0.0.1:PORT", no trailing slash: the form of MetokConfig's murl and furl. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Stops the per-request lines on stderr. */
    public StubServer quiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    /** The /api/v1/utrack events received so far, oldest first (copies of the recorded objects). */
    public List<JSONObject> trackEvents() {
        List<JSONObject> copy = new ArrayList<JSONObject>();
        synchronized (trackEvents) {
            for (JSONObject o : trackEvents) {
                try {
                    copy.add(new JSONObject(o.toString()));
                } catch (Exception e) {
                    // cannot happen: the object was parsed from JSON
                }
            }
        }
        return copy;
    }

    /** One line per request received, oldest first: "PATH STATUS" (e.g. "/api/v1/loccells 200"). */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<String>(requestLog);
        }
    }

    /** How many requests to this path got the status given. */
    public int count(String path, int status) {
        int n = 0;
        String line = path + " " + status;
        synchronized (requestLog) {
            for (String s : requestLog) {
                if (s.equals(line)) {
                    n++;
                }
            }
        }
        return n;
    }

    public void clearRecords() {
        trackEvents.clear();
        requestLog.clear();
    }

    public ServerData data() {
        return data;
    }

    // ---- request handling -------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int status;
        String reply;
        try {
            Object[] r = answer(ex, path);
            status = (Integer) r[0];
            reply = (String) r[1];
        } catch (Exception e) {
            status = 500;
            reply = error("server error: " + e);
        }
        requestLog.add(path + " " + status);
        log(ex.getRequestMethod() + " " + path + " -> " + status);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object[] answer(HttpExchange ex, String path) throws Exception {
        boolean known = path.equals(GEOLOCATE) || path.equals(FREQUENT_LOCATIONS) || path.equals(LOCCELLS)
                || path.equals(AREACELLS) || path.equals(UTRACK);
        if (!known) {
            return result(404, error("no such endpoint: " + path));
        }
        if (!"POST".equals(ex.getRequestMethod())) {
            return result(405, error("POST only"));
        }
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String refused = checkSignature(query, path);
        if (refused == null && (path.equals(GEOLOCATE) || path.equals(FREQUENT_LOCATIONS))) {
            refused = checkDeviceHeaders(ex, query.get("v"));
        }
        if (refused != null) {
            log("refused " + path + ": " + refused);
            return result(403, error(refused));
        }
        JSONObject body;
        try {
            body = new JSONObject(readBody(ex.getRequestBody()));
        } catch (Exception e) {
            return result(400, error("body is not a JSON object"));
        }
        switch (path) {
            case GEOLOCATE:
                return result(200, data.geolocate(body).toString());
            case FREQUENT_LOCATIONS:
                return result(200, data.frequentLocations(body).toString());
            case LOCCELLS:
                return result(200, data.locCells(body).toString());
            case AREACELLS:
                return result(200, data.areaCells(body).toString());
            default: {
                JSONObject event = data.trackEvent(body);
                if (event == null) {
                    return result(400, error("utrack needs imei, area and action"));
                }
                trackEvents.add(event);
                return result(200, new JSONObject().put("err", false).toString());
            }
        }
    }

    /**
     * The callers append "?v=V&k=K&t=T&s=S" with S = md5(V + secret + T + path)[8..24), the
     * secret belonging to the app key K. Returns why the request is refused, or null.
     */
    private String checkSignature(Map<String, String> q, String path) {
        String v = q.get("v");
        String k = q.get("k");
        String t = q.get("t");
        String s = q.get("s");
        if (isEmpty(v) || isEmpty(k) || isEmpty(t) || isEmpty(s)) {
            return "missing signed query (v, k, t, s)";
        }
        String secret = data.appSecret(k);
        if (secret == null) {
            return "unknown app key " + k;
        }
        String expected = md5(v + secret + t + path);
        if (expected == null || !expected.substring(8, 24).equals(s)) {
            return "bad signature";
        }
        return null;
    }

    /**
     * geolocate and frequentLocations also send MIUIPVER (the salted IMEI hash whose characters
     * 8..23 are the query's v) and MIUIPINF ("model__version-or-region__mcc__mnc").
     */
    private static String checkDeviceHeaders(HttpExchange ex, String v) {
        String ver = ex.getRequestHeaders().getFirst("MIUIPVER");
        String inf = ex.getRequestHeaders().getFirst("MIUIPINF");
        if (isEmpty(ver) || isEmpty(inf)) {
            return "missing MIUIPVER or MIUIPINF header";
        }
        if (ver.length() < 24 || !ver.substring(8, 24).equals(v)) {
            return "MIUIPVER does not match v";
        }
        if (inf.split("__", -1).length != 4) {
            return "MIUIPINF is not model__version__mcc__mnc";
        }
        return null;
    }

    private static Object[] result(int status, String body) {
        return new Object[] {status, body};
    }

    static String error(String msg) {
        try {
            return new JSONObject().put("err", true).put("msg", msg).toString();
        } catch (Exception e) {
            return "{\"err\":true}";
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Lower-case hex MD5, the digest the callers sign with. */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void log(String msg) {
        if (!quiet) {
            System.err.println("[stubserver] " + msg);
        }
    }

    /** Runs the stand-in on its own: {@code StubServer [port [dataFile]]}; port 0 or none takes a free port. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        String dataFile = args.length > 1 ? args[1] : null;
        StubServer s = start(port, dataFile);
        System.out.println("stubserver base URL: " + s.baseUrl());
        System.out.println("set MetokConfig's murl and furl to it; Ctrl-C stops the server");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
