// Stand-in server for tests and runs: one in-memory HTTP server in place of the app's backend
// (services.php and the node calls), PubNub's REST API, the S3 file store and Google's geocoder,
// seeded from /stubserver/seed.json; not the real services.
package com.app.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final Gson GSON = new Gson();
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    /**
     * Subscribe long-polls here end after these 10 seconds with an empty message list, whereas
     * PubNub's own subscribe keeps a request open for several minutes before answering empty.
     */
    private static final long POLL_MS = 10_000;

    static class Seed {
        String pubKey, subKey, serverChannel, presenceChannel, bookingChannel, Radius, PubnubInterval, speedLimit;
        JsonObject versions;
        int requestExpirySeconds = 30;
        Fare fare;
        Passenger passenger;
        List<Driver> drivers = new ArrayList<>();
    }

    static class Fare {
        double baseFare, pricePerDistanceUnit, pricePerMinute, minimumFare, distanceMatrix = 1000, maxCollectFactor = 3;
        String currencySymbol, currencyType, distanceParameter, extraChargeTitle = "";
    }

    static class Passenger {
        String sid, name, phone, channel;
    }

    private static class Msg {
        final long tt;
        final String channel, json, uuid;

        Msg(long tt, String channel, String json, String uuid) {
            this.tt = tt;
            this.channel = channel;
            this.json = json;
            this.uuid = uuid;
        }
    }

    final Object lock = new Object();
    final Seed seed;
    final Map<String, Driver> drivers = new LinkedHashMap<>();   // by lower-case email
    final Map<Long, Booking> bookings = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> listening = new HashSet<>();   // channels with a subscribe long-poll since reset
    private final Services services = new Services(this);
    private final HttpServer http;
    private final ExecutorService pool;
    private final String origin;
    long nextMid = 1;
    private long nextBid = 1001, nextPing = 1, lastTt;
    private boolean stopped;

    private StubServer(int port) throws IOException {
        seed = readSeed();
        for (Driver d : seed.drivers) {
            addDriver(d);
            nextMid = Math.max(nextMid, Long.parseLong(d.mid) + 1);
            files.put(d.profilePic, png(64, 64, d.profilePic.hashCode()));
            for (Driver.Vehicle v : d.vehicles) files.put(v.TypeImage, png(64, 64, v.TypeImage.hashCode()));
        }
        files.remove("");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
        http.start();
        origin = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static StubServer start() {
        return start(0);
    }

    private static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println(server.origin());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }

    private static Seed readSeed() throws IOException {
        try (Reader r = new InputStreamReader(StubServer.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
            return GSON.fromJson(r, Seed.class);
        }
    }

    /** Back to the seeded drivers and versions, with no bookings, requests or published messages. */
    public void reset() {
        synchronized (lock) {
            drivers.clear();
            bookings.clear();
            received.clear();
            messages.clear();
            listening.clear();
            try {
                Seed fresh = readSeed();
                for (Driver d : fresh.drivers) addDriver(d);
                seed.versions = fresh.versions;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /** The app version the server asks for (seed "versions.andDriver"), until the next reset. */
    public void requireVersion(String andDriver) {
        seed.versions.addProperty("andDriver", andDriver);
    }

    public String origin() {
        return origin;
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- passenger side ----

    public long book(String driverEmail, String pickupAddress, double pickLat, double pickLng,
                     String dropAddress, double dropLat, double dropLng) {
        synchronized (lock) {
            Driver d = driver(driverEmail);
            if (d == null) throw new IllegalArgumentException("Unknown driver " + driverEmail);
            Booking b = newBooking(d);
            Passenger p = seed.passenger;
            b.status = 1;
            b.sid = p.sid;
            b.passengerName = p.name;
            b.passengerPhone = p.phone;
            b.passengerChannel = p.channel;
            b.pickupAddress = pickupAddress;
            b.pickLat = pickLat;
            b.pickLng = pickLng;
            b.dropAddress = dropAddress;
            b.dropLat = dropLat;
            b.dropLng = dropLng;
            b.pingId = String.valueOf(nextPing++);
            publish(d.listener, GSON.toJson(obj("a", 11, "bid", "" + b.bid, "PingId", b.pingId)));
            return b.bid;
        }
    }

    public void cancelByPassenger(long bid) {
        synchronized (lock) {
            Booking b = bookings.get(bid);
            Driver d = driver(b.driverEmail);
            b.status = 10;
            if (d.bookingId == bid) d.bookingId = 0;
            publish(d.listener, GSON.toJson(obj("a", 10, "bid", "" + bid)));
        }
    }

    public void changeDrop(long bid, String adr, double lat, double lng) {
        synchronized (lock) {
            Booking b = bookings.get(bid);
            b.dropAddress = adr;
            b.dropLat = lat;
            b.dropLng = lng;
            publish(driver(b.driverEmail).listener, GSON.toJson(obj("a", 16, "bid", "" + bid, "adr", adr, "ltg", lat + "," + lng)));
        }
    }

    public void publish(String channel, String json) {
        publish(channel, json, "server");
    }

    // ---- inspection ----

    public Driver driver(String email) {
        synchronized (lock) {
            return email == null ? null : drivers.get(email.trim().toLowerCase(Locale.ROOT));
        }
    }

    public Booking booking(long bid) {
        synchronized (lock) {
            return bookings.get(bid);
        }
    }

    public List<JsonObject> received(String path) {
        synchronized (lock) {
            return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
        }
    }

    /** True once a subscriber past its handshake polls the channel (messages published now reach it). */
    public boolean listening(String channel) {
        synchronized (lock) {
            return listening.contains(channel);
        }
    }

    public List<String> published(String channel) {
        synchronized (lock) {
            List<String> out = new ArrayList<>();
            for (Msg m : messages) if (m.channel.equals(channel)) out.add(m.json);
            return out;
        }
    }

    public byte[] file(String path) {
        synchronized (lock) {
            return files.get(path);
        }
    }

    // ---- state helpers (called under lock) ----

    void addDriver(Driver d) {
        if (d.listener == null) d.listener = "L_" + d.mid;
        if (d.channel == null) d.channel = "D_" + d.mid;
        drivers.put(d.email.toLowerCase(Locale.ROOT), d);
    }

    Driver byMid(String mid) {
        for (Driver d : drivers.values()) if (d.mid.equals(mid)) return d;
        return null;
    }

    Booking newBooking(Driver d) {
        Booking b = new Booking();
        b.bid = nextBid++;
        b.driverEmail = d.email;
        b.requestedAt = System.currentTimeMillis();
        b.dt = time(b.requestedAt);
        bookings.put(b.bid, b);
        return b;
    }

    /** Absolute URL on this server for a stored path or for a URL of another host (its path is kept). */
    String abs(String url) {
        if (url == null || url.isEmpty()) return "";
        return origin + (url.startsWith("http") ? URI.create(url).getRawPath() : url);
    }

    private long nowTt() {
        lastTt = Math.max(lastTt, System.currentTimeMillis() * 10_000);
        return lastTt;
    }

    private long publish(String channel, String json, String uuid) {
        String text = JsonParser.parseString(json).toString();
        synchronized (lock) {
            long tt = lastTt = Math.max(lastTt + 1, System.currentTimeMillis() * 10_000);
            messages.add(new Msg(tt, channel, text, uuid));
            lock.notifyAll();
            return tt;
        }
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (IOException | InterruptedException e) {
            // the client went away (e.g. a cancelled long-poll) or the server is stopping
        } catch (Exception e) {
            System.err.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI() + ": " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException, InterruptedException {
        String raw = ex.getRequestURI().getRawPath();
        String[] seg = raw.split("/", -1);
        for (int i = 0; i < seg.length; i++) seg[i] = decode(seg[i].replace("+", "%2B"));
        String path = String.join("/", seg);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();

        // Any PUT is stored under its decoded path with no signature or credential check and
        // answered with an empty JSON object, unlike S3, which rejects unsigned requests and
        // answers an upload with an ETag header and no body.
        if ("PUT".equals(ex.getRequestMethod())) {
            synchronized (lock) {
                files.put(path, body);
            }
            json(ex, 200, "{}");
        } else if (path.startsWith("/services.php/") || path.equals("/getBooking") || path.equals("/updateDriverLocation")) {
            JsonObject req = parseBody(body);
            JsonObject res;
            synchronized (lock) {
                received.computeIfAbsent(path, k -> new ArrayList<>()).add(req);
                res = services.call(seg[seg.length - 1], req);
            }
            if (res == null) json(ex, 404, "{\"errFlag\":1,\"errNum\":404,\"errMsg\":\"Unknown call\"}");
            else json(ex, 200, GSON.toJson(res));
        } else if (path.equals("/time/0")) {
            synchronized (lock) {
                json(ex, 200, "[" + nowTt() + "]");
            }
        } else if (path.startsWith("/v2/subscribe/") && seg.length >= 5) {
            json(ex, 200, subscribe(seg[3], seg[4], q));
        } else if (path.startsWith("/publish/") && seg.length >= 7) {
            String msg = seg.length > 7 ? seg[7] : new String(body, StandardCharsets.UTF_8);
            try {
                json(ex, 200, "[1,\"Sent\",\"" + publish(seg[5], msg, q.getOrDefault("uuid", "")) + "\"]");
            } catch (RuntimeException e) {
                json(ex, 400, "[0,\"Invalid JSON\",\"0\"]");
            }
        } else if (path.startsWith("/v2/presence/")) {
            // Every presence call, such as a heartbeat, leave or here-now, gets the same OK and
            // changes nothing, unlike PubNub, which tracks who is on each channel.
            json(ex, 200, "{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
        } else if (path.equals("/maps/api/geocode/json")) {
            // Any key parameter is ignored, unlike Google's geocoder, which refuses requests
            // without a valid key.
            json(ex, 200, geocode(q.get("latlng")));
        } else if (path.equals("/maps/api/staticmap")) {
            String[] size = q.getOrDefault("size", "64x64").split("x");
            int w = Math.min(640, Integer.parseInt(size[0])), h = Math.min(640, Integer.parseInt(size[size.length - 1]));
            // The PNG is always one solid colour taken from the hash of the center parameter, and
            // markers, zoom and other parameters are ignored, whereas Google draws the actual map.
            send(ex, 200, "image/png", png(w, h, q.getOrDefault("center", "").hashCode()));
        } else {
            byte[] f = file(path);
            if (f == null) send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, path.endsWith(".png") ? "image/png" : path.matches(".*\\.jpe?g$") ? "image/jpeg" : "application/octet-stream", f);
        }
    }

    /** PubNub subscribe: tt=0 answers the current timetoken at once; otherwise waits for newer messages. */
    private String subscribe(String subKey, String channels, Map<String, String> q) throws InterruptedException {
        Set<String> chs = new HashSet<>();
        // Presence channels (suffix -pnpres) are dropped, so join and leave events never arrive,
        // whereas PubNub delivers them on those channels.
        for (String c : channels.split(",")) if (!c.isEmpty() && !c.endsWith("-pnpres")) chs.add(c);
        long tt = Long.parseLong(q.getOrDefault("tt", "0"));
        // A subscribe with a nonzero tt answers as soon as a newer message is published on one of
        // its channels or at the deadline. The subscribe key in the path only selects nothing and
        // is echoed back in each message, while PubNub keeps the channels of each key apart.
        long deadline = System.currentTimeMillis() + POLL_MS;
        synchronized (lock) {
            if (tt != 0) listening.addAll(chs);
            while (true) {
                JsonArray m = new JsonArray();
                if (tt != 0) {
                    for (Msg x : messages) {
                        if (x.tt > tt && chs.contains(x.channel)) {
                            m.add(obj("a", "1", "f", 0, "i", x.uuid, "p", obj("t", "" + x.tt, "r", 1), "k", subKey,
                                    "c", x.channel, "d", JsonParser.parseString(x.json), "b", x.channel));
                        }
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (tt == 0 || m.size() > 0 || left <= 0 || stopped) {
                    return GSON.toJson(obj("t", obj("t", "" + nowTt(), "r", 1), "m", m));
                }
                lock.wait(left);
            }
        }
    }

    static String address(double lat, double lng) {
        return String.format(Locale.US, "Point %.5f, %.5f", lat, lng);
    }

    /**
     * The single result holds only a formatted_address made from the coordinates themselves, with
     * no address components, geometry or place id, unlike Google's reverse geocoder, which looks
     * up real addresses.
     */
    private static String geocode(String latlng) {
        try {
            String[] p = latlng.split(",");
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180) throw new IllegalArgumentException(latlng);
            JsonArray results = new JsonArray();
            results.add(obj("formatted_address", address(lat, lng)));
            return GSON.toJson(obj("status", "OK", "results", results));
        } catch (RuntimeException e) {
            return "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
        }
    }

    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[w * h];
        Arrays.fill(px, rgb & 0xFFFFFF);
        img.setRGB(0, 0, w, h, px, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int code, String text) throws IOException {
        send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
        }
        return m;
    }

    /** A JSON object body, or a form-encoded one turned into an object of strings. */
    private static JsonObject parseBody(byte[] body) {
        String s = new String(body, StandardCharsets.UTF_8).trim();
        if (s.startsWith("{")) return JsonParser.parseString(s).getAsJsonObject();
        JsonObject o = new JsonObject();
        query(s).forEach(o::addProperty);
        return o;
    }

    // ---- JSON helpers ----

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String s(JsonObject r, String key) {
        JsonElement e = r.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double d(JsonObject r, String key) {
        try {
            return Double.parseDouble(s(r, key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String time(long ms) {
        return TIME.format(Instant.ofEpochMilli(ms));
    }
}
