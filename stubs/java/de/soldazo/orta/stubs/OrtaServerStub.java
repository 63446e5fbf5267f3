/*
 * Stand-in for the ORTA server (orta-server.example) and for Photon (photon.komoot.io), which
 * can't be had here: one HTTPS server on 127.0.0.1:443 with in-memory state and the routes that
 * OrtaApi and PlaceSearch call. The hosts file and trust store in the build point the names at it.
 * Pairing codes go to whoever runs it: one is printed at start, more come from
 * POST /stub/pairing-codes, a route that OrtaApi never calls. Places come from stubs/places.json.
 */
package de.soldazo.orta.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OrtaServerStub {
    private static final String RUNNING = "orta.stub.running";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, Device> byToken = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Set<String> pairingCodes = new HashSet<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, String> createdByRequest = new HashMap<>();
    private final Map<String, JSONObject> personInvites = new LinkedHashMap<>();
    private final JSONArray places;
    private long counter;

    private OrtaServerStub() throws IOException, JSONException {
        places = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/places.json")), StandardCharsets.UTF_8));
    }

    /**
     * Starts the stand-in once per JVM and registers the AndroidKeyStore stand-in. The marker is a
     * system property, so a second Robolectric sandbox finds the server already running.
     */
    public static synchronized void start() throws Exception {
        AndroidKeyStoreStandIn.register();
        if (System.getProperty(RUNNING) != null) return;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("orta.stub.keystore"))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        OrtaServerStub stub = new OrtaServerStub();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "orta-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", stub::handle);
        server.start();
        System.setProperty(RUNNING, "true");
        String code;
        synchronized (stub) {
            code = stub.pairingCode();
        }
        System.out.println("ORTA-Stand-in läuft auf 127.0.0.1:443 · Kopplungscode " + code);
    }

    /** Asks the running stand-in for a fresh pairing code over its own route. */
    public static String issuePairingCode() throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://orta-server.example/stub/pairing-codes").openConnection();
        connection.setRequestMethod("POST");
        try {
            return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("code");
        } finally {
            connection.disconnect();
        }
    }

    private static final class Device {
        final String id, name;

        Device(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Group {
        final String id, name, ownerId;
        final boolean pair;
        final Map<String, Long> members = new LinkedHashMap<>();
        final Set<String> pending = new LinkedHashSet<>(), left = new HashSet<>();
        final Map<String, JSONObject> codes = new LinkedHashMap<>(), invitations = new LinkedHashMap<>();
        final Map<String, JSONObject> shares = new HashMap<>(), locations = new HashMap<>();
        JSONObject meetingPoint;
        boolean deleted;

        Group(String id, String name, String ownerId, boolean pair) {
            this.id = id;
            this.name = name;
            this.ownerId = ownerId;
            this.pair = pair;
        }

        boolean involves(String deviceId) {
            return members.containsKey(deviceId) || pending.contains(deviceId) || left.contains(deviceId);
        }
    }

    /** An answer other than success; the handler sends its status with an error body. */
    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        Object body;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                String path = exchange.getRequestURI().getRawPath();
                Object[] reply = path.startsWith("/api/") ? photon(exchange.getRequestURI().getRawQuery())
                        : route(exchange.getRequestMethod(), path, exchange.getRequestHeaders().getFirst("Authorization"),
                        raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8)));
                status = (Integer) reply[0];
                body = reply[1];
            }
        } catch (Fail fail) {
            status = fail.status;
            body = error(fail.getMessage());
        } catch (JSONException | RuntimeException invalid) {
            status = 400;
            body = error(String.valueOf(invalid.getMessage()));
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Object[] reply(int status, Object body) {
        return new Object[] {status, body};
    }

    private String pairingCode() throws JSONException {
        String code = sixDigits();
        pairingCodes.add(code);
        return code;
    }

    private static String token43() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private String id(String prefix) {
        return prefix + (++counter);
    }

    private Device register(String token, String name) {
        if (name == null || name.trim().isEmpty()) throw new Fail(400);
        Device device = new Device(id("d"), name.trim());
        byToken.put(token, device);
        devices.put(device.id, device);
        return device;
    }

    private void join(Group group, String deviceId) {
        group.pending.remove(deviceId);
        group.left.remove(deviceId);
        group.members.put(deviceId, ++counter);
    }

    private String sixDigits() throws JSONException {
        String code;
        do code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1_000_000)); while (usedCode(code));
        return code;
    }

    private boolean usedCode(String code) throws JSONException {
        if (pairingCodes.contains(code)) return true;
        for (Group group : groups.values()) {
            for (JSONObject item : group.codes.values()) if (item.getString("code").equals(code)) return true;
        }
        for (JSONObject invite : personInvites.values()) if (invite.getString("code").equals(code)) return true;
        return false;
    }

    private Object[] route(String method, String path, String authorization, JSONObject in) throws JSONException {
        if ("POST /stub/pairing-codes".equals(method + " " + path)) {
            return reply(201, new JSONObject().put("code", pairingCode()));
        }
        if ("POST /v1/devices/pair".equals(method + " " + path)) {
            if (!pairingCodes.remove(in.optString("pairingCode"))) throw new Fail(403);
            String token = token43();
            Device device = register(token, in.optString("displayName"));
            return reply(201, new JSONObject().put("deviceId", device.id).put("deviceToken", token));
        }
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        if (bearer == null) throw new Fail(401);
        if ("POST /v1/invitation-enrollment".equals(method + " " + path)) {
            if (byToken.containsKey(bearer) || bearer.length() < 32) throw new Fail(409);
            Group group = invitationGroup(in.optString("invitationToken"));
            Device device = register(bearer, in.optString("displayName"));
            join(group, device.id);
            return reply(201, new JSONObject().put("deviceId", device.id));
        }
        Device me = byToken.get(bearer);
        if (me == null) throw new Fail(401);
        String[] part = path.substring(1).split("/");
        if (part.length < 2 || !"v1".equals(part[0])) throw new Fail(404);
        switch (part[1]) {
            case "groups":
                return groups(method, part, me, in);
            case "join-requests":
                return joinByCode(me, in.optString("code"));
            case "invitation-joins": {
                Group group = invitationGroup(in.optString("invitationToken"));
                join(group, me.id);
                return joinReply(group, me);
            }
            case "person-invites":
                return personInvites(method, part, me);
            case "person-requests":
                return personRequest(me, in.optString("code"));
            case "people":
                return people(method, part, me);
            default:
                throw new Fail(404);
        }
    }

    private Group invitationGroup(String token) throws JSONException {
        for (Group group : groups.values()) {
            for (JSONObject invitation : group.invitations.values()) {
                if (!group.deleted && invitation.getString("token").equals(token)) return group;
            }
        }
        throw new Fail(404);
    }

    private Object[] joinByCode(Device me, String code) throws JSONException {
        long now = System.currentTimeMillis();
        for (Group group : groups.values()) {
            for (JSONObject item : group.codes.values()) {
                if (group.deleted || !item.getString("code").equals(code)) continue;
                if (!item.isNull("expiresAtMs") && item.getLong("expiresAtMs") <= now
                        || !item.isNull("maxUses") && item.getInt("uses") >= item.getInt("maxUses")) throw new Fail(410);
                if (!group.members.containsKey(me.id)) {
                    group.pending.add(me.id);
                    item.put("uses", item.getInt("uses") + 1);
                }
                return joinReply(group, me);
            }
        }
        throw new Fail(404);
    }

    /** The answer to a join or person request: approved once a member, pending until then. */
    private static Object[] joinReply(Group group, Device me) throws JSONException {
        return reply(201, new JSONObject().put("groupId", group.id)
                .put("status", group.members.containsKey(me.id) ? "approved" : "pending"));
    }

    private Object[] groups(String method, String[] part, Device me, JSONObject in) throws JSONException {
        if (part.length == 2 && "GET".equals(method)) {
            JSONArray list = new JSONArray();
            for (Group group : groups.values()) {
                if (group.deleted || !group.members.containsKey(me.id)) continue;
                list.put(new JSONObject().put("groupId", group.id).put("name", group.name)
                        .put("isOwner", group.ownerId.equals(me.id)).put("isPair", group.pair)
                        .put("creatorDeviceId", group.ownerId).put("creatorName", devices.get(group.ownerId).name)
                        .put("membershipEpoch", group.members.get(me.id)));
            }
            return reply(200, new JSONObject().put("groups", list));
        }
        if (part.length == 2 && "POST".equals(method)) {
            String name = in.optString("name").trim();
            if (name.isEmpty() || name.length() > 80) throw new Fail(400);
            String key = me.id + ":" + in.optString("requestId");
            Group group = in.has("requestId") && createdByRequest.containsKey(key) ? groups.get(createdByRequest.get(key)) : null;
            if (group == null) {
                group = new Group(id("g"), name, me.id, false);
                groups.put(group.id, group);
                join(group, me.id);
                if (in.has("requestId")) createdByRequest.put(key, group.id);
            }
            return reply(201, new JSONObject().put("groupId", group.id).put("name", group.name));
        }
        Group group = groups.get(part[2]);
        if (group == null) throw new Fail(404);
        boolean owner = group.ownerId.equals(me.id);
        String action = part.length > 3 ? part[3] : "";
        if ("lifecycle".equals(action) && "GET".equals(method)) {
            String state = group.deleted && group.involves(me.id) ? "deleted" : group.members.containsKey(me.id) ? "member"
                    : group.pending.contains(me.id) ? "pending" : group.left.contains(me.id) ? "left" : null;
            if (state == null) throw new Fail(403);
            return reply(200, new JSONObject().put("groupId", group.id).put("state", state));
        }
        if (group.deleted || !group.members.containsKey(me.id)) throw new Fail(403);
        String item = part.length > 4 ? part[4] : null;
        switch (method + " " + action + (item == null ? "" : " *")) {
            case "DELETE ":
                if (!owner) throw new Fail(403);
                group.deleted = true;
                return reply(204, null);
            case "DELETE membership *":
                if (!String.valueOf(group.members.get(me.id)).equals(item)) throw new Fail(409);
                group.members.remove(me.id);
                group.left.add(me.id);
                return reply(204, null);
            case "GET meeting-point":
                return reply(200, new JSONObject().put("meetingPoint", group.meetingPoint == null ? JSONObject.NULL : group.meetingPoint));
            case "POST meeting-point": {
                if (!(in.get("latitude") instanceof Number) || !(in.get("longitude") instanceof Number)
                        || Math.abs(in.getDouble("latitude")) > 90 || Math.abs(in.getDouble("longitude")) > 180
                        || in.getString("name").length() > 80) throw new Fail(400);
                group.meetingPoint = new JSONObject().put("groupId", group.id).put("name", in.getString("name"))
                        .put("creatorDeviceId", me.id).put("latitude", in.getDouble("latitude"))
                        .put("longitude", in.getDouble("longitude")).put("updatedAtMs", System.currentTimeMillis());
                return reply(200, new JSONObject().put("meetingPoint", group.meetingPoint));
            }
            case "DELETE meeting-point":
                group.meetingPoint = null;
                return reply(204, null);
            case "GET share":
                return reply(200, share(group, me.id));
            case "POST share": {
                JSONObject share = share(group, me.id);
                if (in.has("revision") && in.getLong("revision") <= share.getLong("revision")) throw new Fail(409);
                group.shares.put(me.id, new JSONObject().put("enabled", in.getBoolean("enabled"))
                        .put("expiresAtMs", in.isNull("expiresAtMs") ? JSONObject.NULL : in.getLong("expiresAtMs"))
                        .put("revision", in.has("revision") ? in.getLong("revision") : share.getLong("revision")));
                return reply(204, null);
            }
            case "POST location":
                if (!live(share(group, me.id))) throw new Fail(403);
                group.locations.put(me.id, new JSONObject().put("deviceId", me.id).put("displayName", me.name)
                        .put("latitude", in.getDouble("latitude")).put("longitude", in.getDouble("longitude"))
                        .put("accuracyM", in.opt("accuracyM")).put("updatedAtMs", in.getLong("recordedAtMs")));
                return reply(204, null);
            case "GET locations": {
                JSONArray list = new JSONArray();
                for (String deviceId : group.members.keySet()) {
                    if (group.locations.containsKey(deviceId) && live(share(group, deviceId))) list.put(group.locations.get(deviceId));
                }
                return reply(200, new JSONObject().put("locations", list));
            }
            case "GET members": {
                JSONArray list = new JSONArray();
                for (String deviceId : group.members.keySet()) {
                    list.put(new JSONObject().put("deviceId", deviceId).put("displayName", devices.get(deviceId).name)
                            .put("isOwner", deviceId.equals(group.ownerId)));
                }
                return reply(200, new JSONObject().put("members", list));
            }
            default:
                break;
        }
        if (!owner) throw new Fail(403);
        switch (method + " " + action + (item == null ? "" : " *")) {
            case "GET requests": {
                JSONArray list = new JSONArray();
                for (String deviceId : group.pending) {
                    list.put(new JSONObject().put("deviceId", deviceId).put("displayName", devices.get(deviceId).name));
                }
                return reply(200, new JSONObject().put("requests", list));
            }
            case "POST requests *":
                if (!group.pending.remove(item)) throw new Fail(404);
                if (in.getBoolean("approve")) join(group, item);
                return reply(204, null);
            case "POST codes": {
                JSONObject code = new JSONObject().put("codeId", id("c")).put("code", sixDigits())
                        .put("label", in.optString("label")).put("expiresAtMs", in.opt("expiresAtMs"))
                        .put("maxUses", in.opt("maxUses")).put("uses", 0);
                group.codes.put(code.getString("codeId"), code);
                return reply(201, code);
            }
            case "GET codes":
                return reply(200, new JSONObject().put("codes", new JSONArray(group.codes.values())));
            case "DELETE codes *":
                if (group.codes.remove(item) == null) throw new Fail(404);
                return reply(204, null);
            case "POST invitations": {
                String token = token43();
                JSONObject invitation = new JSONObject().put("invitationId", id("i")).put("token", token)
                        .put("link", "https://orta.example/group#" + token);
                group.invitations.put(invitation.getString("invitationId"), invitation);
                return reply(201, invitation);
            }
            case "GET invitations":
                return reply(200, new JSONObject().put("invitations", new JSONArray(group.invitations.values())));
            case "DELETE invitations *":
                if (group.invitations.remove(item) == null) throw new Fail(404);
                return reply(204, null);
            case "DELETE members *":
                if (item.equals(me.id) || group.members.remove(item) == null) throw new Fail(404);
                group.left.add(item);
                return reply(204, null);
            default:
                throw new Fail(404);
        }
    }

    private static JSONObject share(Group group, String deviceId) throws JSONException {
        JSONObject share = group.shares.get(deviceId);
        return share != null ? share : new JSONObject().put("enabled", false).put("expiresAtMs", JSONObject.NULL).put("revision", 0);
    }

    private static boolean live(JSONObject share) throws JSONException {
        return share.getBoolean("enabled") && (share.isNull("expiresAtMs") || share.getLong("expiresAtMs") > System.currentTimeMillis());
    }

    private Object[] personInvites(String method, String[] part, Device me) throws JSONException {
        if (part.length == 2 && "POST".equals(method)) {
            Group group = new Group(id("g"), "Person · " + me.name, me.id, true);
            groups.put(group.id, group);
            join(group, me.id);
            JSONObject invite = new JSONObject().put("type", "person").put("inviteId", id("p")).put("groupId", group.id)
                    .put("code", sixDigits()).put("expiresAtMs", System.currentTimeMillis() + 24 * 3_600_000L);
            personInvites.put(invite.getString("inviteId"), invite);
            return reply(201, invite);
        }
        JSONObject invite = part.length == 3 ? personInvites.get(part[2]) : null;
        if (invite == null || !groups.get(invite.getString("groupId")).ownerId.equals(me.id)) throw new Fail(404);
        Group group = groups.get(invite.getString("groupId"));
        if ("DELETE".equals(method)) {
            personInvites.remove(part[2]);
            if (group.members.size() < 2) group.deleted = true;
            return reply(204, null);
        }
        String status = group.members.size() > 1 ? "approved" : !group.pending.isEmpty() ? "pending"
                : invite.getLong("expiresAtMs") <= System.currentTimeMillis() ? "expired" : "open";
        return reply(200, new JSONObject().put("inviteId", part[2]).put("groupId", group.id).put("status", status));
    }

    private Object[] personRequest(Device me, String code) throws JSONException {
        for (JSONObject invite : personInvites.values()) {
            Group group = groups.get(invite.getString("groupId"));
            if (!invite.getString("code").equals(code) || group.deleted) continue;
            if (invite.getLong("expiresAtMs") <= System.currentTimeMillis()) throw new Fail(410);
            if (group.ownerId.equals(me.id)) throw new Fail(409);
            if (!group.members.containsKey(me.id)) group.pending.add(me.id);
            return joinReply(group, me);
        }
        throw new Fail(404);
    }

    private Object[] people(String method, String[] part, Device me) throws JSONException {
        List<Group> pairs = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.pair && !group.deleted && (group.members.containsKey(me.id) || group.pending.contains(me.id))) pairs.add(group);
        }
        if ("DELETE".equals(method) && part.length == 3) {
            boolean found = false;
            for (Group group : pairs) {
                if (group.involves(part[2])) {
                    group.deleted = true;
                    found = true;
                }
            }
            if (!found) throw new Fail(404);
            return reply(204, null);
        }
        if (!"GET".equals(method) || part.length != 2) throw new Fail(404);
        JSONArray list = new JSONArray();
        for (Group group : pairs) {
            Set<String> others = new LinkedHashSet<>(group.members.keySet());
            others.addAll(group.pending);
            if (group.pending.contains(me.id)) others = Set.of(group.ownerId);
            for (String deviceId : others) {
                if (deviceId.equals(me.id)) continue;
                boolean pending = group.pending.contains(deviceId) || group.pending.contains(me.id);
                list.put(new JSONObject().put("groupId", group.id).put("deviceId", deviceId)
                        .put("displayName", devices.get(deviceId).name).put("status", pending ? "pending" : "approved")
                        .put("canApprove", group.pending.contains(deviceId) && group.ownerId.equals(me.id)));
            }
        }
        return reply(200, new JSONObject().put("people", list));
    }

    /** Photon's search: bbox, q (name), include (osm key.value), layer (place type) and limit. */
    private Object[] photon(String rawQuery) throws JSONException {
        Map<String, List<String>> query = new HashMap<>();
        // Only q, bbox, limit, include and layer are read. Other parameters such as lat, lon and
        // lang, which Photon uses to bias results and to choose the language of names, are ignored
        // here.
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            query.computeIfAbsent(pair.substring(0, equals), k -> new ArrayList<>())
                    .add(URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        String q = first(query, "q"), include = first(query, "include"), bbox = first(query, "bbox");
        double[] box = null;
        if (bbox != null) {
            String[] edge = bbox.split(",");
            box = new double[] {Double.parseDouble(edge[0]), Double.parseDouble(edge[1]),
                    Double.parseDouble(edge[2]), Double.parseDouble(edge[3])};
        }
        int limit = first(query, "limit") == null ? 15 : Integer.parseInt(first(query, "limit"));
        List<String> layers = query.get("layer");
        JSONArray features = new JSONArray();
        // Results keep the order of stubs/places.json and stop at limit; Photon orders them by
        // relevance.
        for (int i = 0; i < places.length() && features.length() < limit; i++) {
            JSONObject place = places.getJSONObject(i);
            double lat = place.getDouble("lat"), lon = place.getDouble("lon");
            if (box != null && (lon < box[0] || lat < box[1] || lon > box[2] || lat > box[3])) continue;
            // q matches only as a case-insensitive substring of the name; Photon's search is a
            // tolerant full-text match over names and address parts.
            if (q != null && !place.getString("name").toLowerCase(Locale.ROOT).contains(q.toLowerCase(Locale.ROOT))) continue;
            if (include != null && !include.equals("osm." + place.getString("key") + "." + place.getString("value"))) continue;
            if (layers != null && !layers.contains(place.getString("type"))) continue;
            // Each feature carries only osm_key, osm_value, type and the listed address fields;
            // Photon also returns fields such as osm_id and osm_type.
            JSONObject properties = new JSONObject().put("osm_key", place.getString("key"))
                    .put("osm_value", place.getString("value")).put("type", place.getString("type"));
            for (String key : new String[] {"name", "city", "state", "country", "street", "housenumber"}) {
                if (place.has(key)) properties.put(key, place.getString(key));
            }
            features.put(new JSONObject().put("type", "Feature").put("properties", properties)
                    .put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(lon).put(lat))));
        }
        return reply(200, new JSONObject().put("type", "FeatureCollection").put("features", features));
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }
}
