/*
 * Stand-in for the shop server the app talks to through core.api.Api: GET /api/splash (the splash
 * image for a density bucket, served from /splash/<bucket>.png) and POST api/pushAction (launches
 * from a push message, recorded).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {

    /** Density buckets the server has a splash image for. */
    public final Set<String> buckets = ConcurrentHashMap.newKeySet();
    /** Raw JSON bodies posted to api/pushAction, in order. */
    public final List<String> actions = Collections.synchronizedList(new ArrayList<String>());
    /** Every request as "METHOD path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private HttpServer server;
    private ExecutorService executor;

    public static ShopServer start(int port) {
        ShopServer shop = new ShopServer();
        shop.buckets.addAll(Arrays.asList("hdpi", "xhdpi", "xxhdpi", "xxxhdpi"));
        try {
            shop.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        shop.executor = Executors.newCachedThreadPool();
        shop.server.setExecutor(shop.executor);
        shop.server.createContext("/", shop::handle);
        shop.server.start();
        return shop;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        if (path.equals("/api/splash")) {
            String device = query(query).get("device");
            JsonObject o = new JsonObject();
            if (device != null && buckets.contains(device)) {
                o.addProperty("url", url() + "/splash/" + device + ".png");
                o.addProperty("status", true);
                o.addProperty("message", "ok");
            } else {
                o.addProperty("url", (String) null);
                o.addProperty("status", true);
                o.addProperty("message", "no image");
            }
            send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/splash/") && path.endsWith(".png")
                && buckets.contains(path.substring("/splash/".length(), path.length() - 4))) {
            send(ex, 200, "image/png", png(path.substring("/splash/".length(), path.length() - 4)));
        } else if (path.endsWith("/api/pushAction") && ex.getRequestMethod().equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject o = new JsonObject();
            JsonElement action;
            try {
                action = JsonParser.parseString(body);
            } catch (RuntimeException e) {
                action = null;
            }
            // PushAction needs a non-null map and a uuid.
            if (action != null && action.isJsonObject() && action.getAsJsonObject().has("map")
                    && action.getAsJsonObject().get("map").isJsonObject() && action.getAsJsonObject().has("uuid")
                    && !action.getAsJsonObject().get("uuid").isJsonNull()) {
                actions.add(body);
                o.addProperty("status", true);
                o.addProperty("message", "recorded");
            } else {
                o.addProperty("status", false);
                o.addProperty("message", "map and uuid are required");
            }
            send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A small solid-colour PNG, its colour picked by the bucket name. */
    private static byte[] png(String bucket) throws IOException {
        int size = 64;
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(bucket.hashCode() & 0xffffff).getRGB();
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String query) {
        Map<String, String> q = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
