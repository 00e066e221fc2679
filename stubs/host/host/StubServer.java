/*
 * Stand-in for the app's servers (the app server, the older API, the ad server): one HTTP server
 * on this machine (localhost:8089, where the app's URL resources point). Each server's part is a
 * handler class of this package that registers its paths in AREAS below.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class StubServer {

    public static final int PORT = 8089;

    /** Each server part: called once with the running server to register its paths. */
    @SuppressWarnings("unchecked")
    private static final Consumer<StubServer>[] AREAS = new Consumer[] {
        (Consumer<StubServer>) AdServer::register,
        (Consumer<StubServer>) FreeZoneServer::register,
        (Consumer<StubServer>) ZgServer::register,
        (Consumer<StubServer>) CurrentServer::register,
        (Consumer<StubServer>) MapServer::register,
    };

    private static StubServer running;

    private final HttpServer server;

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        for (Consumer<StubServer> area : AREAS) {
            area.accept(this);
        }
        server.start();
    }

    /**
     * Starts the server once per process and answers the running one; points the older ad SDK
     * (system property freezone.urlBase) at it when nothing else was set.
     */
    public static synchronized StubServer start() {
        if (System.getProperty("freezone.urlBase") == null) {
            System.setProperty("freezone.urlBase", FreeZoneServer.URL_BASE);
        }
        if (running == null) {
            try {
                running = new StubServer();
            } catch (IOException e) {
                throw new IllegalStateException("stand-in server cannot listen on " + PORT, e);
            }
        }
        return running;
    }

    public void register(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** Query and form parameters of a request (the body is read for POST). */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), result);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), result);
        }
        return result;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void replyJson(HttpExchange exchange, String json) throws IOException {
        reply(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
