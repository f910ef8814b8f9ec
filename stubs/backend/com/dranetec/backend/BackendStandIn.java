// Stand-in for the DraneTec backend, which signs devices in and commands them and is not on these
// machines. A small HTTPS server on localhost, written from the calls the SDK makes. It keeps
// what each device sent, and prints one line per request.
package com.dranetec.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Calls of the SDK: POST /authenticate (Basic publishable key), then with a Bearer token that it
 * issued: PATCH /device-info/{id}, GET /device-settings, POST /events, POST /custom-events/{id}.
 * Calls of the operator, standing in for the dashboard: PUT /device-settings/{id} sets the
 * tracking command of a device, GET /received/{id} shows what a device sent.
 */
public class BackendStandIn {
    private final HttpsServer server;
    /** Issued token to the device it was issued for. */
    private final Map<String, String> tokens = new HashMap<>();
    /** Device id to {"device_info", "events", "custom_events", "settings"}. */
    private final Map<String, JsonObject> devices = new HashMap<>();
    /** "METHOD path status" of every request, in order. */
    private final List<String> requests = new ArrayList<>();

    /**
     * Usage: BackendStandIn [port] [keystore] [password]; defaults 8443,
     * target/backend/backend.p12 and dranetec.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        String keystore = args.length > 1 ? args[1] : "target/backend/backend.p12";
        String password = args.length > 2 ? args[2] : "dranetec";
        BackendStandIn backend = new BackendStandIn(sslContext(keystore, password), port);
        System.out.println("backend stand-in listening on https://localhost:" + backend.getPort());
    }

    public static SSLContext sslContext(String keystorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Listens on localhost only; port 0 takes a free one.
     */
    public BackendStandIn(SSLContext sslContext, int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * What the device sent so far: {"device_info", "events", "custom_events", "settings"}.
     */
    public synchronized JsonObject received(String deviceId) {
        return device(deviceId).deepCopy();
    }

    /**
     * Forgets every issued token, as a backend does when tokens expire.
     */
    public synchronized void revokeTokens() {
        tokens.clear();
    }

    public synchronized int tokensIssued() {
        return tokens.size();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * The operator's tracking command for a device, "START" or "STOP", which the device reads
     * from GET /device-settings.
     */
    public synchronized void setTracking(String deviceId, String command) {
        JsonObject settings = new JsonObject();
        settings.addProperty("tracking", command);
        device(deviceId).add("settings", settings);
    }

    private JsonObject device(String deviceId) {
        return devices.computeIfAbsent(deviceId, id -> {
            JsonObject device = new JsonObject();
            device.add("events", new JsonArray());
            device.add("custom_events", new JsonArray());
            device.add("settings", new JsonObject());
            return device;
        });
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        JsonElement answer;
        String deviceId;
        synchronized (this) {
            if (method.equals("POST") && path.equals("/authenticate")) {
                String key = basicUser(authorization);
                deviceId = body.isEmpty() ? null : jsonString(JsonParser.parseString(body).getAsJsonObject(), "device_id");
                if (key == null || key.isEmpty() || deviceId == null) {
                    status = 401;
                    answer = error("publishable key missing");
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, deviceId);
                    status = 200;
                    answer = new JsonObject();
                    answer.getAsJsonObject().addProperty("access_token", token);
                }
            } else if (path.startsWith("/received/") && method.equals("GET")) {
                deviceId = path.substring("/received/".length());
                status = 200;
                answer = received(deviceId);
            } else if (path.startsWith("/device-settings/") && method.equals("PUT")) {
                deviceId = path.substring("/device-settings/".length());
                setTracking(deviceId, jsonString(JsonParser.parseString(body).getAsJsonObject(), "tracking"));
                status = 200;
                answer = new JsonObject();
            } else {
                deviceId = bearerDevice(authorization);
                if (deviceId == null) {
                    status = 401;
                    answer = error("invalid token");
                } else {
                    status = 200;
                    answer = new JsonObject();
                    if (path.startsWith("/device-info/") && method.equals("PATCH")) {
                        device(path.substring("/device-info/".length())).add("device_info", JsonParser.parseString(body));
                    } else if (path.equals("/device-settings") && method.equals("GET")) {
                        answer = device(deviceId).get("settings").deepCopy();
                    } else if (path.equals("/events") && method.equals("POST")) {
                        for (JsonElement event : JsonParser.parseString(body).getAsJsonArray()) {
                            keep(device(jsonString(event.getAsJsonObject(), "device_id")).getAsJsonArray("events"), event);
                        }
                    } else if (path.startsWith("/custom-events/") && method.equals("POST")) {
                        for (JsonElement event : JsonParser.parseString(body).getAsJsonArray()) {
                            keep(device(path.substring("/custom-events/".length())).getAsJsonArray("custom_events"), event);
                        }
                    } else {
                        status = 404;
                        answer = error("no such call");
                    }
                }
            }
        }
        synchronized (this) {
            requests.add(method + " " + path + " " + status);
        }
        System.out.println(method + " " + path + " device=" + deviceId + " status=" + status + " body=" + body);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Events are taken once by their id, so an event sent again is not kept twice.
     */
    private static void keep(JsonArray events, JsonElement event) {
        for (JsonElement kept : events) {
            if (kept.getAsJsonObject().get("id").equals(event.getAsJsonObject().get("id"))) {
                return;
            }
        }
        events.add(event);
    }

    /** The user part of a Basic header, or null. */
    private static String basicUser(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : decoded.substring(0, colon);
    }

    /** The device that the Bearer token was issued for, or null for an unknown token. */
    private String bearerDevice(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        return tokens.get(authorization.substring(7));
    }

    private static String jsonString(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
