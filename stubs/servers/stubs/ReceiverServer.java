/*
 * Stand-in for the push receiver server: the *.ctl endpoints that
 * m.client.push.library.service.ReceiverService posts to, and the error-log endpoint that
 * LogNetworkManager posts to (any other path). Form POSTs in, answers in the
 * {"HEADER":{"RESULT_CODE":..,"RESULT_BODY":..},"BODY":..} form; all state is kept in memory.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ReceiverServer {

    /** Every request in order: its form fields plus "PATH" (the endpoint name, e.g. "rcv_get_service.ctl"). */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Issued auth keys: AUTHKEY -> the CUID, PSID and APP_ID it was asked with. */
    public final Map<String, Map<String, String>> authKeys = new ConcurrentHashMap<>();
    /** Registrations, key {@link #key}(DEVICE_ID, PNSID): APP_ID, DEVICE_ID, DEVICE_TYPE, PNSID, PSID, CUID, CNAME, ... */
    public final Map<String, Map<String, String>> services = new ConcurrentHashMap<>();
    /** Users, key CUID: CUID, CNAME, APP_ID, DEVICE_ID, PNSID, PSID. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** Groups per user: CUID -> group names. */
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    /** Badge numbers, key {@link #key}(DEVICE_ID, PNSID). */
    public final Map<String, String> badges = new ConcurrentHashMap<>();
    /** Sent messages by SEQNO, in order (MESSAGE decoded). */
    public final Map<String, Map<String, String>> messages = Collections.synchronizedMap(new LinkedHashMap<String, Map<String, String>>());
    /** Receive acks (rcv_register_sent_ack.ctl) and read results (rcv_register_send_result.ctl). */
    public final List<Map<String, String>> acks = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final List<Map<String, String>> reads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** Last app-alive time (ms), key {@link #key}(DEVICE_ID, PNSID). */
    public final Map<String, Long> alive = new ConcurrentHashMap<>();
    /** Error logs posted to any non-.ctl path. */
    public final List<Map<String, String>> logs = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** UPNS broker address handed out as UPNSIP/PORT and CONNECT_IP/CONNECT_PORT (none while null). */
    public volatile String upnsHost;
    public volatile int upnsPort;
    /** rcv_comm_configuration.ctl answer: periods in minutes, SERVICE_STOP, VERSION (left out while null). */
    public volatile int keepAliveMinutes = 1;
    public volatile int reconnectMinutes = 10;
    public volatile String serviceStop = "N";
    public volatile String version;

    /** The endpoints whose calls carry AUTHKEY. */
    private static final Set<String> KEYED = Set.of("rcv_get_service.ctl", "rcv_register_service.ctl",
            "new_rcv_register_service_and_user.ctl", "rcv_delete_service.ctl", "rcv_register_user.ctl",
            "rcv_register_message.ctl", "rcv_comm_configuration.ctl", "reAllocateUpns.ctl",
            "rcv_register_usergroup_user.ctl", "rcv_delete_usergroup_user.ctl", "rcv_init_badgeNo.ctl",
            "rcv_appAlive.ctl");

    private final AtomicInteger seq = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;

    public static ReceiverServer start(int port) {
        ReceiverServer rs = new ReceiverServer();
        try {
            rs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        rs.executor = Executors.newCachedThreadPool();
        rs.server.setExecutor(rs.executor);
        rs.server.createContext("/", rs::handle);
        rs.server.start();
        return rs;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Forgets every issued key: the next call carrying an old key gets 40100. */
    public void revokeAuthKeys() {
        authKeys.clear();
    }

    public static String key(String deviceId, String pnsid) {
        return deviceId + "/" + pnsid;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        String answer;
        int status = 200;
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("PATH", name);
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            rec.putAll(f);
            if (!name.endsWith(".ctl")) {
                logs.add(f);
                answer = reply("0000", "SUCCESS", null);
            } else {
                answer = endpoint(name, f);
                if (answer == null) {
                    status = 404;
                    answer = reply("404", "unknown endpoint " + name, null);
                }
            }
        } catch (Exception e) {
            status = 500;
            answer = reply("500", String.valueOf(e), null);
        }
        // Recorded once answered, so a change to this server's settings after a request is seen
        // does not alter that request's answer.
        requests.add(rec);
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String endpoint(String name, Map<String, String> f) throws Exception {
        if (name.equals("asking_authorization.ctl")) {
            String authKey = UUID.randomUUID().toString().replace("-", "");
            Map<String, String> by = new HashMap<>();
            by.put("CUID", f.get("CUID"));
            by.put("PSID", f.get("PSID"));
            by.put("APP_ID", f.get("APP_ID"));
            authKeys.put(authKey, by);
            JsonObject o = new JsonObject();
            o.addProperty("AUTHKEY", authKey);
            return reply("0000", "SUCCESS", array(o));
        }
        if (name.equals("rcv_register_sent_ack.ctl")) {
            acks.add(f);
            return reply("0000", "SUCCESS", null);
        }
        if (name.equals("rcv_register_send_result.ctl")) {
            reads.add(f);
            return reply("0000", "SUCCESS", null);
        }
        if (!KEYED.contains(name)) {
            return null;
        }
        String authKey = f.get("AUTHKEY");
        if (authKey == null || !authKeys.containsKey(authKey)) {
            return reply("40100", "invalid auth key", null);
        }
        String k = key(f.get("DEVICE_ID"), f.get("PNSID"));
        Map<String, String> s = services.get(k);
        switch (name) {
            case "rcv_get_service.ctl": {
                String registered;
                if (s == null || (!empty(f.get("PSID")) && !f.get("PSID").equals(s.get("PSID")))) {
                    registered = "N";
                } else if (!guest(f.get("CUID")).equals(guest(s.get("CUID")))) {
                    registered = "C";
                } else {
                    registered = "Y";
                }
                JsonObject o = new JsonObject();
                o.addProperty("ISREGISTERED", registered);
                return reply("0000", "SUCCESS", array(o));
            }
            case "rcv_register_service.ctl":
                return register(f, s, f.get("CUID"), f.get("CNAME"));
            case "new_rcv_register_service_and_user.ctl":
                // CUID and CNAME come URL-encoded once more by the client.
                return register(f, s, decode(f.get("CUID")), decode(f.get("CNAME")));
            case "rcv_delete_service.ctl":
                if (s != null && (empty(f.get("PSID")) || f.get("PSID").equals(s.get("PSID")))) {
                    services.remove(k);
                    dropUser(s);
                }
                return reply("0000", "SUCCESS", new JsonArray());
            case "rcv_register_user.ctl": {
                if (s == null || (!empty(f.get("PSID")) && !f.get("PSID").equals(s.get("PSID")))) {
                    return reply("40400", "service not registered", null);
                }
                dropUser(s);
                if (f.containsKey("GROUPSEQ")) {
                    // unregister user: the device goes back to GUEST
                    s.put("CUID", "GUEST");
                    s.put("CNAME", "");
                } else {
                    s.put("CUID", guest(decode(f.get("CUID"))));
                    s.put("CNAME", nz(decode(f.get("CNAME"))));
                    putUser(s);
                }
                JsonObject o = new JsonObject();
                o.addProperty("PSID", s.get("PSID"));
                if (upns(s.get("PNSID"))) {
                    upnsAddress(s, o);
                }
                return reply("0000", "SUCCESS", array(o));
            }
            case "rcv_register_message.ctl": {
                String seqNo = String.valueOf(seq.incrementAndGet());
                Map<String, String> m = new LinkedHashMap<>(f);
                m.remove("AUTHKEY");
                m.put("MESSAGE", decode(f.get("MESSAGE")));
                m.put("SEQNO", seqNo);
                messages.put(seqNo, m);
                JsonObject o = new JsonObject();
                o.addProperty("SEQNO", seqNo);
                return reply("0000", "SUCCESS", o);
            }
            case "rcv_comm_configuration.ctl": {
                JsonObject o = new JsonObject();
                o.addProperty("RECONNECT_PERIOD", reconnectMinutes);
                o.addProperty("KEEPALIVE_PERIOD", keepAliveMinutes);
                o.addProperty("SERVICE_STOP", serviceStop);
                if (version != null) {
                    o.addProperty("VERSION", version);
                }
                if (upnsHost != null && upns(f.get("PNSID"))) {
                    o.addProperty("CONNECT_IP", upnsHost);
                    o.addProperty("CONNECT_PORT", String.valueOf(upnsPort));
                }
                return reply("0000", "SUCCESS", o);
            }
            case "reAllocateUpns.ctl": {
                JsonObject o = new JsonObject();
                if (s != null) {
                    upnsAddress(s, o);
                } else if (upnsHost != null) {
                    o.addProperty("UPNSIP", upnsHost);
                    o.addProperty("PORT", String.valueOf(upnsPort));
                }
                return reply("0000", "SUCCESS", o);
            }
            case "rcv_register_usergroup_user.ctl":
                groups.computeIfAbsent(guest(f.get("CUID")), c -> ConcurrentHashMap.newKeySet()).add(f.get("GROUPSEQ"));
                return reply("0000", "SUCCESS", null);
            case "rcv_delete_usergroup_user.ctl": {
                Set<String> g = groups.get(guest(f.get("CUID")));
                if (g != null) {
                    g.remove(f.get("GROUPSEQ"));
                }
                return reply("0000", "SUCCESS", null);
            }
            case "rcv_init_badgeNo.ctl":
                badges.put(k, nz(f.get("BADGENO")));
                return reply("0000", "SUCCESS", null);
            default: // rcv_appAlive.ctl
                alive.put(k, System.currentTimeMillis());
                return reply("0000", "SUCCESS", null);
        }
    }

    /** rcv_register_service.ctl and new_rcv_register_service_and_user.ctl: GCM keeps its token as PSID, UPNS gets one. */
    private String register(Map<String, String> f, Map<String, String> old, String cuid, String cname) {
        String pnsid = f.get("PNSID");
        String psid = f.get("PSID");
        if (empty(f.get("APP_ID"))) {
            return reply("40300", "unknown app", null);
        }
        if (empty(psid)) {
            if ("GCM".equals(pnsid)) {
                return reply("600", "token is empty", null);
            }
            psid = old != null ? old.get("PSID") : UUID.randomUUID().toString().replace("-", "");
        }
        if (old != null) {
            dropUser(old);
        }
        Map<String, String> s = new ConcurrentHashMap<>();
        for (String name : new String[]{"APP_ID", "DEVICE_ID", "DEVICE_TYPE", "PNSID", "PHONENUM", "DEVICE_MD", "OS_VER", "APP_VER"}) {
            if (f.get(name) != null) {
                s.put(name, f.get(name));
            }
        }
        s.put("PSID", psid);
        s.put("CUID", guest(cuid));
        s.put("CNAME", nz(cname));
        if (old != null && old.get("UPNSIP") != null) {
            s.put("UPNSIP", old.get("UPNSIP"));
            s.put("PORT", old.get("PORT"));
        }
        services.put(key(f.get("DEVICE_ID"), pnsid), s);
        putUser(s);
        JsonObject o = new JsonObject();
        o.addProperty("AUTHKEY", f.get("AUTHKEY"));
        o.addProperty("PSID", psid);
        if (upns(pnsid)) {
            upnsAddress(s, o);
        }
        return reply("0000", "SUCCESS", array(o));
    }

    /** Puts the broker address into the answer (and the previous one, when it changed) and keeps it on the registration. */
    private void upnsAddress(Map<String, String> s, JsonObject o) {
        if (upnsHost == null) {
            return;
        }
        String port = String.valueOf(upnsPort);
        if (s.get("UPNSIP") != null && !(s.get("UPNSIP") + ":" + s.get("PORT")).equals(upnsHost + ":" + port)) {
            o.addProperty("PRE_UPNSIP", s.get("UPNSIP"));
            o.addProperty("PRE_PORT", s.get("PORT"));
        }
        o.addProperty("UPNSIP", upnsHost);
        o.addProperty("PORT", port);
        s.put("UPNSIP", upnsHost);
        s.put("PORT", port);
    }

    private void putUser(Map<String, String> s) {
        if (s.get("CUID").equals("GUEST")) {
            return;
        }
        Map<String, String> u = new ConcurrentHashMap<>();
        for (String name : new String[]{"CUID", "CNAME", "APP_ID", "DEVICE_ID", "PNSID", "PSID"}) {
            if (s.get(name) != null) {
                u.put(name, s.get(name));
            }
        }
        users.put(s.get("CUID"), u);
    }

    /** Removes the user of this registration, when the user is still bound to it. */
    private void dropUser(Map<String, String> s) {
        Map<String, String> u = users.get(s.get("CUID"));
        if (u != null && Objects.equals(s.get("DEVICE_ID"), u.get("DEVICE_ID")) && Objects.equals(s.get("PNSID"), u.get("PNSID"))) {
            users.remove(s.get("CUID"));
        }
    }

    private static String reply(String code, String msg, JsonElement body) {
        JsonObject header = new JsonObject();
        header.addProperty("RESULT_CODE", code);
        header.addProperty("RESULT_BODY", msg);
        JsonObject o = new JsonObject();
        o.add("HEADER", header);
        if (body != null) {
            o.add("BODY", body);
        }
        return o.toString();
    }

    private static JsonArray array(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    private static boolean upns(String pnsid) {
        return "UPNS".equals(pnsid) || "UPNC".equals(pnsid);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String guest(String cuid) {
        return empty(cuid) ? "GUEST" : cuid;
    }

    private static String decode(String s) {
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            f.put(decode(name), decode(value));
        }
        return f;
    }
}
