/*
 * Stand-in for the current app server (the real one can't be had) and for the Internet behind
 * the networks around: part of host.StubServer. It keeps the open networks uploaded with their
 * positions and answers the ping and the network counts from what it holds. /internet_test
 * answers the text internet-ok (R.array.url_test_content) only while the device stand-in
 * (host.ShadowWifiManager) is joined to a network that reaches the Internet, and a captive
 * portal's page otherwise.
 */
package host;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CurrentServer {

    private static final long FIVE_MINUTES_MS = 5 * 60 * 1000L;

    /** One open network as uploaded. */
    private static final class OpenNetwork {
        public final String mac;
        public final String ssid;
        public final double lat;
        public final double lon;
        public final long uploadedAt;

        OpenNetwork(String mac, String ssid, double lat, double lon, long uploadedAt) {
            this.mac = mac;
            this.ssid = ssid;
            this.lat = lat;
            this.lon = lon;
            this.uploadedAt = uploadedAt;
        }
    }

    private static final Map<String, OpenNetwork> OPEN_NETWORKS = new LinkedHashMap<String, OpenNetwork>();
    private static final List<Long> UPLOAD_TIMES = new ArrayList<Long>();
    private static int pings;

    private CurrentServer() {
    }

    static void register(StubServer server) {
        server.register("/wp/ping", CurrentServer::ping);
        server.register("/wp/networks/open", CurrentServer::uploadOpenNetwork);
        server.register("/wp/networks/count", CurrentServer::networksCount);
        server.register("/internet_test", CurrentServer::internetTest);
    }

    /** The open networks held, one per MAC (the last upload of each), in upload order; no rating. */
    public static synchronized List<MapServer.OpenNetwork> openNetworks() {
        List<MapServer.OpenNetwork> networks = new ArrayList<MapServer.OpenNetwork>();
        for (OpenNetwork network : OPEN_NETWORKS.values()) {
            networks.add(new MapServer.OpenNetwork(network.ssid, network.mac, network.lat, network.lon, null));
        }
        return networks;
    }

    public static synchronized int pingCount() {
        return pings;
    }

    private static void ping(HttpExchange exchange) throws IOException {
        StubServer.params(exchange);
        int count;
        synchronized (CurrentServer.class) {
            count = ++pings;
        }
        StubServer.replyJson(exchange, "{\"result\":\"OK\",\"pings\":" + count + "}");
    }

    private static void uploadOpenNetwork(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String mac = params.get("mac");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(params.get("lat"));
            lon = Double.parseDouble(params.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            lat = Double.NaN;
            lon = Double.NaN;
        }
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod()) || mac == null || mac.isEmpty() || Double.isNaN(lat) || Double.isNaN(lon)
            || lat < -90 || lat > 90 || lon < -180 || lon > 180) {
            StubServer.reply(exchange, 400, "application/json; charset=utf-8", "{\"result\":\"ERROR\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long now = System.currentTimeMillis();
        synchronized (CurrentServer.class) {
            OPEN_NETWORKS.remove(mac);
            OPEN_NETWORKS.put(mac, new OpenNetwork(mac, params.get("ssid"), lat, lon, now));
            UPLOAD_TIMES.add(now);
        }
        StubServer.replyJson(exchange, "{\"result\":\"OK\"}");
    }

    private static void networksCount(HttpExchange exchange) throws IOException {
        long total;
        long lastFiveMinutes = 0;
        long since = System.currentTimeMillis() - FIVE_MINUTES_MS;
        synchronized (CurrentServer.class) {
            total = OPEN_NETWORKS.size();
            for (long time : UPLOAD_TIMES) {
                if (time >= since) {
                    lastFiveMinutes++;
                }
            }
        }
        StubServer.replyJson(exchange, "{\"total_open_networks\":" + total + ",\"networks_scanned_per_five_minutes\":" + lastFiveMinutes + "}");
    }

    private static void internetTest(HttpExchange exchange) throws IOException {
        if (ShadowWifiManager.joinedReachesInternet()) {
            StubServer.reply(exchange, 200, "text/plain; charset=utf-8", "internet-ok".getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.reply(exchange, 511, "text/html; charset=utf-8",
                "<html><body>Sign in to this network first</body></html>".getBytes(StandardCharsets.UTF_8));
        }
    }
}
