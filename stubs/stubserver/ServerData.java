/*
 * Part of the stand-in for the program's servers (see StubServer): the data file it ships and the
 * answers computed from it. Written from the callers' request bodies and the code that reads the
 * replies; nothing here is the real servers' logic.
 *
 * Data file (JSON object):
 *   "apps":   { appKey: secret }                 keys and secrets the signed query may use
 *   "cells":  { cellKey: {lat, lon, range} }     cellKey as DeviceUtils.formatKey writes it:
 *                                                 String.format("%03x%04x%08x%08x", mcc, mnc, lac, cid)
 *   "wifis":  { bssid: {lat, lon, range} }       range = coverage radius in metres
 *   "areas":  { areaId: {name, lat, lon, radius, cells: [cellKey], wifis: [bssid]} }
 *   "users":  [ {imei, track: [{t: "yyyy-MM-ddTHH:mm" (local time), lat, lon}]} ]
 * Keys starting with "_" are notes and are ignored.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ServerData {

    /** A known position: a cell, an AP, an area centre or a track point. */
    public static final class Place {
        public final String id;
        public final double lat;
        public final double lon;
        public final double range;

        Place(String id, double lat, double lon, double range) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.range = range;
        }
    }

    public static final class Area {
        public final String id;
        public final String name;
        public final Place center;
        public final double radius;
        public final List<String> cells = new ArrayList<String>();
        public final List<String> wifis = new ArrayList<String>();

        Area(String id, String name, Place center, double radius) {
            this.id = id;
            this.name = name;
            this.center = center;
            this.radius = radius;
        }
    }

    static final class TrackPoint {
        final LocalDateTime time;
        final double lat;
        final double lon;

        TrackPoint(LocalDateTime time, double lat, double lon) {
            this.time = time;
            this.lat = lat;
            this.lon = lon;
        }
    }

    /** Track points closer than this to a point count as the same place, in metres. */
    static final double PLACE_RADIUS = 200;
    /** A place needs this many visits to be frequent. */
    static final int MIN_VISITS = 2;

    private final Map<String, String> apps = new LinkedHashMap<String, String>();
    private final Map<String, Place> cells = new LinkedHashMap<String, Place>();
    private final Map<String, Place> wifis = new LinkedHashMap<String, Place>();
    private final Map<String, Area> areas = new LinkedHashMap<String, Area>();
    /** md5(imei), as the callers send it, to that user's track. */
    private final Map<String, List<TrackPoint>> tracks = new LinkedHashMap<String, List<TrackPoint>>();

    // ---- loading ----------------------------------------------------------------------------

    /**
     * Reads the data file: the path given, else the StubServer.DATA_PROPERTY system property, else
     * StubServer.DEFAULT_DATA_FILE relative to the working directory, else the class-path
     * resource /stubserver/server-data.json.
     */
    public static ServerData load(String file) throws IOException {
        String name = file != null ? file : System.getProperty(StubServer.DATA_PROPERTY);
        String text;
        if (name != null) {
            text = new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
        } else {
            Path p = Paths.get(StubServer.DEFAULT_DATA_FILE);
            if (Files.isRegularFile(p)) {
                text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
            } else {
                try (InputStream in = ServerData.class.getResourceAsStream("/stubserver/server-data.json")) {
                    if (in == null) {
                        throw new IOException("stubserver data file not found: " + p.toAbsolutePath()
                                + " (run from the project root or set -D" + StubServer.DATA_PROPERTY + ")");
                    }
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        try {
            return new ServerData(new JSONObject(text));
        } catch (Exception e) {
            throw new IOException("bad stubserver data file: " + e, e);
        }
    }

    private ServerData(JSONObject root) throws Exception {
        JSONObject a = root.optJSONObject("apps");
        for (String k : keys(a)) {
            apps.put(k, a.getString(k));
        }
        JSONObject c = root.optJSONObject("cells");
        for (String k : keys(c)) {
            cells.put(k.toLowerCase(Locale.ROOT), place(k.toLowerCase(Locale.ROOT), c.getJSONObject(k)));
        }
        JSONObject w = root.optJSONObject("wifis");
        for (String k : keys(w)) {
            wifis.put(k.toLowerCase(Locale.ROOT), place(k.toLowerCase(Locale.ROOT), w.getJSONObject(k)));
        }
        JSONObject ar = root.optJSONObject("areas");
        for (String k : keys(ar)) {
            JSONObject o = ar.getJSONObject(k);
            Area area = new Area(k, o.optString("name", k), place(k, o), o.getDouble("radius"));
            JSONArray ac = o.optJSONArray("cells");
            for (int i = 0; ac != null && i < ac.length(); i++) {
                area.cells.add(ac.getString(i).toLowerCase(Locale.ROOT));
            }
            JSONArray aw = o.optJSONArray("wifis");
            for (int i = 0; aw != null && i < aw.length(); i++) {
                area.wifis.add(aw.getString(i).toLowerCase(Locale.ROOT));
            }
            areas.put(k, area);
        }
        JSONArray users = root.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            String id = u.has("imei") ? StubServer.md5(u.getString("imei")) : u.getString("u_i");
            List<TrackPoint> track = new ArrayList<TrackPoint>();
            JSONArray t = u.optJSONArray("track");
            for (int j = 0; t != null && j < t.length(); j++) {
                JSONObject p = t.getJSONObject(j);
                track.add(new TrackPoint(LocalDateTime.parse(p.getString("t")), p.getDouble("lat"), p.getDouble("lon")));
            }
            tracks.put(id, track);
        }
    }

    private static Place place(String id, JSONObject o) throws Exception {
        return new Place(id, o.getDouble("lat"), o.getDouble("lon"), o.optDouble("range", 0));
    }

    private static List<String> keys(JSONObject o) {
        List<String> list = new ArrayList<String>();
        if (o != null) {
            for (Iterator<String> it = o.keys(); it.hasNext();) {
                String k = it.next();
                if (!k.startsWith("_")) {
                    list.add(k);
                }
            }
        }
        return list;
    }

    String appSecret(String appKey) {
        return apps.get(appKey);
    }

    public Map<String, Place> cells() {
        return cells;
    }

    public Map<String, Place> wifis() {
        return wifis;
    }

    public Map<String, Area> areas() {
        return areas;
    }

    // ---- geometry ---------------------------------------------------------------------------

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double round6(double d) {
        return Math.round(d * 1e6) / 1e6;
    }

    /** The key DeviceUtils.formatKey gives for a cell JSON carrying mcc, mnc, lac and cid. */
    static String cellKey(JSONObject cell) {
        if (cell.has("key")) {
            return cell.optString("key").toLowerCase(Locale.ROOT);
        }
        if (!cell.has("mcc") || !cell.has("mnc") || !cell.has("lac") || !cell.has("cid")) {
            return null;
        }
        return String.format("%03x%04x%08x%08x", cell.optInt("mcc"), cell.optInt("mnc"), cell.optInt("lac"),
                cell.optInt("cid"));
    }

    private static JSONArray lonLat(double lat, double lon) throws Exception {
        return new JSONArray().put(round6(lon)).put(round6(lat));
    }

    // ---- /api/v2/geolocate --------------------------------------------------------------------

    /**
     * Request (LocateRequest): {"cellList": [{mcc, mnc, lac, cid, dbm, connected}], "wifiList":
     * [{bssid, dbm, connected}], ...}. Reply read by LocationEngine.queryServerLocation:
     * {"err": false, "position": {"lat", "lng"}, "accuracy": metres} with the average of the known
     * cells' and APs' positions; accuracy covers every one of them and is at least the smallest
     * range among them. None known: {"err": true, "msg"}.
     */
    JSONObject geolocate(JSONObject req) throws Exception {
        List<Place> found = new ArrayList<Place>();
        int cellCount = 0;
        JSONArray cl = req.optJSONArray("cellList");
        for (int i = 0; cl != null && i < cl.length(); i++) {
            JSONObject c = cl.optJSONObject(i);
            Place p = c == null ? null : cells.get(cellKey(c));
            if (p != null && !found.contains(p)) {
                found.add(p);
                cellCount++;
            }
        }
        int wifiCount = 0;
        JSONArray wl = req.optJSONArray("wifiList");
        for (int i = 0; wl != null && i < wl.length(); i++) {
            JSONObject w = wl.optJSONObject(i);
            String bssid = w == null ? null : w.optString("bssid", null);
            Place p = bssid == null ? null : wifis.get(bssid.toLowerCase(Locale.ROOT));
            if (p != null && !found.contains(p)) {
                found.add(p);
                wifiCount++;
            }
        }
        if (found.isEmpty()) {
            return new JSONObject().put("err", true).put("msg", "no known cell or wifi in the request");
        }
        double lat = 0;
        double lon = 0;
        for (Place p : found) {
            lat += p.lat;
            lon += p.lon;
        }
        lat /= found.size();
        lon /= found.size();
        double accuracy = Double.MAX_VALUE;
        double spread = 0;
        for (Place p : found) {
            accuracy = Math.min(accuracy, p.range);
            spread = Math.max(spread, distance(lat, lon, p.lat, p.lon));
        }
        accuracy = Math.max(accuracy, spread);
        return new JSONObject()
                .put("err", false)
                .put("position", new JSONObject().put("lat", round6(lat)).put("lng", round6(lon)))
                .put("accuracy", (int) Math.ceil(accuracy))
                .put("cells", cellCount)
                .put("wifis", wifiCount);
    }

    // ---- /api/v1/loccells ---------------------------------------------------------------------

    /**
     * Request: {"currentCells", "bssid": B | "loc": [lon, lat], "radius": r, "spare": {"level":
     * "all" | "wifi" | "cell", "detail"?: "loc"}}. The cells whose coverage reaches the circle
     * (distance <= radius + cell range) and the APs inside it (distance <= radius) around B's
     * known position or the point.
     *
     * Reply without detail (GeoFenceUpdater, FenceCellFiller: optString("cells"/"wifis"), the
     * wifis joined with "," and split again): {"radius": r, "cells": "key1,key2", "wifis":
     * "bssid1,bssid2"}, "" when none. Reply with detail "loc" (LocalProviderDownloadManager.
     * storeLocations: getInt("radius"), getJSONArray("wifis") of {"bssid", "loc": [lon, lat]}):
     * {"radius": r, "wifis": [{bssid, loc}], "cells": [{key, loc}]}. Level "wifi" leaves out the
     * cells, level "cell" the APs. An unknown B gives empty lists.
     */
    JSONObject locCells(JSONObject req) throws Exception {
        double radius = req.optDouble("radius", 500);
        if (!(radius > 0)) {
            radius = 500;
        }
        JSONObject spare = req.optJSONObject("spare");
        String level = spare == null ? "all" : spare.optString("level", "all");
        boolean detail = spare != null && "loc".equals(spare.optString("detail"));
        boolean withCells = !"wifi".equals(level);
        boolean withWifis = !"cell".equals(level);

        Place center = null;
        String bssid = req.optString("bssid", null);
        JSONArray loc = req.optJSONArray("loc");
        if (bssid != null && !bssid.isEmpty()) {
            center = wifis.get(bssid.toLowerCase(Locale.ROOT));
        } else if (loc != null && loc.length() >= 2) {
            center = new Place("point", loc.getDouble(1), loc.getDouble(0), 0);
        }
        List<Place> cellHits = new ArrayList<Place>();
        List<Place> wifiHits = new ArrayList<Place>();
        if (center != null) {
            for (Place c : cells.values()) {
                if (distance(center.lat, center.lon, c.lat, c.lon) <= radius + c.range) {
                    cellHits.add(c);
                }
            }
            for (Place w : wifis.values()) {
                if (distance(center.lat, center.lon, w.lat, w.lon) <= radius) {
                    wifiHits.add(w);
                }
            }
        }
        JSONObject reply = new JSONObject().put("radius", (int) Math.round(radius));
        if (detail) {
            if (withWifis) {
                JSONArray a = new JSONArray();
                for (Place w : wifiHits) {
                    a.put(new JSONObject().put("bssid", w.id).put("loc", lonLat(w.lat, w.lon)));
                }
                reply.put("wifis", a);
            }
            if (withCells) {
                JSONArray a = new JSONArray();
                for (Place c : cellHits) {
                    a.put(new JSONObject().put("key", c.id).put("loc", lonLat(c.lat, c.lon)));
                }
                reply.put("cells", a);
            }
        } else {
            if (withCells) {
                reply.put("cells", join(cellHits));
            }
            if (withWifis) {
                reply.put("wifis", join(wifiHits));
            }
        }
        return reply;
    }

    private static String join(List<Place> places) {
        StringBuilder sb = new StringBuilder();
        for (Place p : places) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(p.id);
        }
        return sb.toString();
    }

    // ---- /api/v1/areacells --------------------------------------------------------------------

    /**
     * Request: {"imei": md5, "currentCells": [cell JSON], "existedAreas": [areaId], "spare":
     * {"latitude", "longitude", "radius", "level"}}. An area is near when one of its cells is a
     * current cell, when a current cell's known position is within the area radius + spare radius
     * of its centre, or when the spare point (if not 0,0) is. Reply read by
     * GeoFenceUpdater.syncLocalFences: {"neededAreas": [every near area], "areaData": {areaId:
     * {"name", "center": [lon, lat], "radius", "cells": [cellKey], "wifis": [bssid]}}} with the
     * data of the near areas not in existedAreas; an area without APs has no "wifis".
     */
    JSONObject areaCells(JSONObject req) throws Exception {
        JSONObject spare = req.optJSONObject("spare");
        double reach = spare == null ? 500 : spare.optDouble("radius", 500);
        if (!(reach > 0)) {
            reach = 500;
        }
        Set<String> currentKeys = new LinkedHashSet<String>();
        List<Place> points = new ArrayList<Place>();
        JSONArray cc = req.optJSONArray("currentCells");
        for (int i = 0; cc != null && i < cc.length(); i++) {
            JSONObject c = cc.optJSONObject(i);
            String key = c == null ? null : cellKey(c);
            if (key != null) {
                currentKeys.add(key);
                if (cells.containsKey(key)) {
                    points.add(cells.get(key));
                }
            }
        }
        if (spare != null) {
            double lat = spare.optDouble("latitude", 0);
            double lon = spare.optDouble("longitude", 0);
            if ((lat != 0 || lon != 0) && !Double.isNaN(lat) && !Double.isNaN(lon)) {
                points.add(new Place("point", lat, lon, 0));
            }
        }
        Set<String> existed = new LinkedHashSet<String>();
        JSONArray ex = req.optJSONArray("existedAreas");
        for (int i = 0; ex != null && i < ex.length(); i++) {
            existed.add(ex.getString(i));
        }
        JSONArray needed = new JSONArray();
        JSONObject areaData = new JSONObject();
        for (Area a : areas.values()) {
            boolean near = false;
            for (String k : a.cells) {
                near |= currentKeys.contains(k);
            }
            for (Place p : points) {
                near |= distance(p.lat, p.lon, a.center.lat, a.center.lon) <= a.radius + reach;
            }
            if (!near) {
                continue;
            }
            needed.put(a.id);
            if (!existed.contains(a.id)) {
                areaData.put(a.id, new JSONObject()
                        .put("name", a.name)
                        .put("center", lonLat(a.center.lat, a.center.lon))
                        .put("radius", (int) Math.round(a.radius))
                        .put("cells", new JSONArray(a.cells))
                        .putOpt("wifis", a.wifis.isEmpty() ? null : new JSONArray(a.wifis)));
            }
        }
        return new JSONObject().put("neededAreas", needed).put("areaData", areaData);
    }

    // ---- /api/v1/utrack -----------------------------------------------------------------------

    /**
     * Request (reportGeoFenceEvent): {"imei": md5, "area": fenceId, "action", "ts": seconds,
     * "current": [lon, lat], "spare": {"center": [lon, lat], "radius"}}. Returns the event to
     * record (the request plus "knownArea"), or null when imei, area or action is missing.
     */
    JSONObject trackEvent(JSONObject req) throws Exception {
        if (StubServer.isEmpty(req.optString("imei", null)) || StubServer.isEmpty(req.optString("area", null))
                || StubServer.isEmpty(req.optString("action", null))) {
            return null;
        }
        JSONObject event = new JSONObject(req.toString());
        event.put("knownArea", areas.containsKey(req.getString("area")));
        return event;
    }

    // ---- /api/v2/frequentLocations ------------------------------------------------------------

    /**
     * Request (FrequentLocationRequest): {"u_i": md5(imei), "f_t": "all" | "home,work", "d_t",
     * "ext"}. The user's frequent places derived from the track points: "home" is the most
     * visited place at night (21:00 to 07:00), "work" the most visited place on weekday working
     * hours (09:00 to 18:00) away from home (over 500 m). A place is the track points within
     * 200 m of the point with the most such neighbours, and needs two visits. Reply read by
     * FrequentLocationService.filterByFrequentTypes: {"err": false, "frequentLocations": {type:
     * {"lat", "lng", "radius", "visits"}}}; an unknown user gives {"err": true, "msg"}.
     */
    JSONObject frequentLocations(JSONObject req) throws Exception {
        String user = req.optString("u_i", "");
        List<TrackPoint> track = tracks.get(user);
        if (track == null) {
            return new JSONObject().put("err", true).put("msg", "unknown user");
        }
        String wanted = req.optString("f_t", "all");
        List<TrackPoint> night = new ArrayList<TrackPoint>();
        List<TrackPoint> office = new ArrayList<TrackPoint>();
        for (TrackPoint p : track) {
            int h = p.time.getHour();
            DayOfWeek d = p.time.getDayOfWeek();
            if (h >= 21 || h < 7) {
                night.add(p);
            }
            if (d != DayOfWeek.SATURDAY && d != DayOfWeek.SUNDAY && h >= 9 && h < 18) {
                office.add(p);
            }
        }
        JSONObject places = new JSONObject();
        List<TrackPoint> home = densest(night);
        double[] homeCenter = null;
        if (home.size() >= MIN_VISITS) {
            homeCenter = centroid(home);
            if (wants(wanted, "home")) {
                places.put("home", describe(home));
            }
        }
        if (homeCenter != null) {
            List<TrackPoint> away = new ArrayList<TrackPoint>();
            for (TrackPoint p : office) {
                if (distance(p.lat, p.lon, homeCenter[0], homeCenter[1]) > 500) {
                    away.add(p);
                }
            }
            office = away;
        }
        List<TrackPoint> work = densest(office);
        if (work.size() >= MIN_VISITS && wants(wanted, "work")) {
            places.put("work", describe(work));
        }
        return new JSONObject().put("err", false).put("frequentLocations", places);
    }

    private static boolean wants(String wanted, String type) {
        if (wanted == null || wanted.isEmpty() || "all".equals(wanted)) {
            return true;
        }
        for (String t : wanted.split(",")) {
            if (t.trim().equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static List<TrackPoint> densest(List<TrackPoint> points) {
        List<TrackPoint> best = new ArrayList<TrackPoint>();
        for (TrackPoint p : points) {
            List<TrackPoint> near = new ArrayList<TrackPoint>();
            for (TrackPoint q : points) {
                if (distance(p.lat, p.lon, q.lat, q.lon) <= PLACE_RADIUS) {
                    near.add(q);
                }
            }
            if (near.size() > best.size()) {
                best = near;
            }
        }
        return best;
    }

    private static double[] centroid(List<TrackPoint> points) {
        double lat = 0;
        double lon = 0;
        for (TrackPoint p : points) {
            lat += p.lat;
            lon += p.lon;
        }
        return new double[] {lat / points.size(), lon / points.size()};
    }

    private static JSONObject describe(List<TrackPoint> points) throws Exception {
        double[] c = centroid(points);
        double r = 50;
        for (TrackPoint p : points) {
            r = Math.max(r, distance(c[0], c[1], p.lat, p.lon));
        }
        return new JSONObject()
                .put("lat", round6(c[0]))
                .put("lng", round6(c[1]))
                .put("radius", (int) Math.ceil(r))
                .put("visits", points.size());
    }
}
