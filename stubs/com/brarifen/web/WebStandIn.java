/*
 * Stand-in for the outside web services the app calls (weather, prayer times, places, road limits,
 * map tiles, audio downloads, the app's update list and crash reports): one small HTTP server on
 * this machine's loopback address, since those services can't be reached here. A request for
 * https://HOST/PATH?QUERY arrives as http://127.0.0.1:PORT/HOST/PATH?QUERY (the routing in the
 * tests' Online helper sends the app's requests here) and is answered by the service registered
 * for HOST, from what the request asks; any other host gets 404.
 *
 * From a test or the start:  WebStandIn.start()  (a free port, started once; see port()).
 */
package com.brarifen.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class WebStandIn {
    /** What one host answers. */
    interface Service { Reply answer(Request request) throws Exception; }

    /** A request as the app sent it to its host. */
    static final class Request {
        final String method, host, path, rawQuery;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;

        Request(String method, String host, String path, String rawQuery, byte[] body) {
            this.method = method; this.host = host; this.path = path; this.rawQuery = rawQuery; this.body = body;
            if (rawQuery != null)
                for (String pair : rawQuery.split("&")) {
                    int eq = pair.indexOf('=');
                    if (pair.isEmpty()) continue;
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
        }

        String get(String name, String otherwise) { return query.getOrDefault(name, otherwise); }

        double number(String name) { return Double.parseDouble(query.get(name)); }

        private static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }
    }

    /** A status with a body of a content type. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

        static Reply json(Object json) { return new Reply(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8)); }

        static Reply status(int status) { return new Reply(status, "text/plain", new byte[0]); }
    }

    private static final Map<String, Service> HOSTS = new HashMap<>();
    private static HttpServer server;

    static {
        Service forecast = Forecasts::answer, places = Places::answer;
        HOSTS.put("api.open-meteo.com", forecast);
        HOSTS.put("api.aladhan.com", PrayerTimes::answer);
        HOSTS.put("geocoding-api.open-meteo.com", places);
        HOSTS.put("nominatim.openstreetmap.org", places);
        HOSTS.put("photon.komoot.io", places);
        HOSTS.put("overpass-api.de", places);
        HOSTS.put("overpass.private.coffee", places);
        HOSTS.put("tile.openstreetmap.org", Tiles::answer);
        HOSTS.put("download.quranicaudio.com", Recitations::answer);
        Service releases = Releases::answer;
        HOSTS.put("launcher-updates.example", releases);
        HOSTS.put("release-host.example", releases);
        HOSTS.put("updates.example", releases);
        HOSTS.put("crash-reports.example", CrashReports::answer);
    }

    private WebStandIn() { }

    /** Starts the server on a free loopback port, once; returns its port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", WebStandIn::handle);
            server.setExecutor(Executors.newCachedThreadPool(work -> {
                Thread thread = new Thread(work, "web-stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
        return port();
    }

    /** A JSON data file beside these classes (the pom copies stubs' *.json to the class path). */
    static JSONObject data(String name) throws Exception {
        try (InputStream input = WebStandIn.class.getResourceAsStream(name)) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static synchronized int port() { return server == null ? -1 : server.getAddress().getPort(); }

    private static void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String full = exchange.getRequestURI().getRawPath();
            int slash = full.indexOf('/', 1);
            String host = slash < 0 ? full.substring(1) : full.substring(1, slash);
            byte[] body;
            try (InputStream input = exchange.getRequestBody()) { body = input.readAllBytes(); }
            Service service = HOSTS.get(host);
            Request request = new Request(exchange.getRequestMethod(), host,
                    URLDecoder.decode(slash < 0 ? "/" : full.substring(slash), StandardCharsets.UTF_8),
                    exchange.getRequestURI().getRawQuery(), body);
            reply = service == null ? null : service.answer(request);
            if (reply == null) reply = Reply.status(404);
        } catch (Exception failure) {
            reply = new Reply(400, "text/plain", String.valueOf(failure).getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (!head) output.write(reply.body);
        }
    }
}
