/*
 * Stand-in for the app server's map query (R.string.zg_api_get_networks, GET /networks/get on the
 * one stand-in server). It answers the open networks it holds (those of map_networks.txt, which it
 * starts with, and those the app uploads, kept by host.CurrentServer) that lie between the corners
 * asked for. Networks closer than a cell of the area (cut into a grid of at most max_results
 * cells) to a group's first network crowd together: a lone network is answered as it is, a crowd
 * as one group with its count at its mean position, and no answer holds more than max_results
 * entries.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MapServer {

    public static final String PATH = "/networks/get";

    /** The most networks one answer goes through; a larger area answers no list. */
    static final int SERVER_MAX_NETWORKS = 50000;

    /** An open network the server holds. */
    public static final class OpenNetwork {
        public final String ssid;
        public final String mac;
        public final double lat;
        public final double lon;
        public final Integer rating;

        public OpenNetwork(String ssid, String mac, double lat, double lon, Integer rating) {
            this.ssid = ssid;
            this.mac = mac;
            this.lat = lat;
            this.lon = lon;
            this.rating = rating;
        }
    }

    /** The data file, from the project's folder (where builds and runs start). */
    public static final String DEFAULT_FILE = "stubs/host/host/map_networks.txt";

    private static final List<OpenNetwork> STARTING = load(DEFAULT_FILE);

    /** Queries answered, newest last: the parameters of each. */
    private static final List<Map<String, String>> QUERIES = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    /** While true the query answers 503, as a server that is down. */
    private static volatile boolean down;

    private MapServer() {
    }

    static void register(StubServer s) {
        s.register(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                QUERIES.add(p);
                if (down) {
                    StubServer.reply(exchange, 503, "text/plain; charset=utf-8", "down".getBytes(StandardCharsets.UTF_8));
                } else {
                    StubServer.replyJson(exchange, answer(p));
                }
            }
        });
    }

    public static void setDown(boolean isDown) {
        down = isDown;
    }

    public static List<Map<String, String>> queries() {
        synchronized (QUERIES) {
            return new ArrayList<Map<String, String>>(QUERIES);
        }
    }

    /** The networks held: those it started with, then those uploaded. */
    public static List<OpenNetwork> held() {
        List<OpenNetwork> all = new ArrayList<OpenNetwork>(STARTING);
        all.addAll(CurrentServer.openNetworks());
        return all;
    }

    static String answer(Map<String, String> p) {
        double upperLat = Double.parseDouble(p.get("upper_right_lat"));
        double upperLon = Double.parseDouble(p.get("upper_right_lon"));
        double lowerLat = Double.parseDouble(p.get("lower_left_lat"));
        double lowerLon = Double.parseDouble(p.get("lower_left_lon"));
        int maxResults = Integer.parseInt(p.get("max_results"));
        // the area may cross the 180th meridian: then it runs east from lower_left_lon past 180
        double lonWidth = upperLon >= lowerLon ? upperLon - lowerLon : upperLon + 360 - lowerLon;

        List<OpenNetwork> inside = new ArrayList<OpenNetwork>();
        if ("OPEN".equals(p.get("type"))) {
            for (OpenNetwork n : held()) {
                double east = n.lon >= lowerLon ? n.lon - lowerLon : n.lon + 360 - lowerLon;
                if (n.lat >= lowerLat && n.lat <= upperLat && east <= lonWidth) {
                    inside.add(n);
                }
            }
        }

        JsonObject result = new JsonObject();
        result.addProperty("number_of_networks", Math.min(inside.size(), SERVER_MAX_NETWORKS));
        if (inside.size() < SERVER_MAX_NETWORKS && maxResults > 0) {
            // a network within a cell (the area cut side x side) of a group's first network joins
            // it; when that makes more groups than max_results, cells twice as large are tried
            int side = Math.max(1, (int) Math.sqrt(maxResults));
            double cellLat = (upperLat - lowerLat) / side;
            double cellLon = lonWidth / side;
            List<List<OpenNetwork>> groups = group(inside, cellLat, cellLon);
            while (groups.size() > maxResults && cellLat + cellLon > 0) {
                cellLat *= 2;
                cellLon *= 2;
                groups = group(inside, cellLat, cellLon);
            }
            JsonArray networks = new JsonArray();
            for (List<OpenNetwork> crowd : groups.subList(0, Math.min(groups.size(), maxResults))) {
                networks.add(crowd.size() == 1 ? network(crowd.get(0)) : crowd(crowd));
            }
            result.add("networks", networks);
        }
        return result.toString();
    }

    private static List<List<OpenNetwork>> group(List<OpenNetwork> networks, double cellLat, double cellLon) {
        List<List<OpenNetwork>> groups = new ArrayList<List<OpenNetwork>>();
        for (OpenNetwork n : networks) {
            List<OpenNetwork> joined = null;
            for (List<OpenNetwork> g : groups) {
                OpenNetwork first = g.get(0);
                double dLon = Math.abs(n.lon - first.lon);
                if (Math.abs(n.lat - first.lat) <= cellLat && Math.min(dLon, 360 - dLon) <= cellLon) {
                    joined = g;
                    break;
                }
            }
            if (joined == null) {
                joined = new ArrayList<OpenNetwork>();
                groups.add(joined);
            }
            joined.add(n);
        }
        return groups;
    }

    private static JsonObject network(OpenNetwork n) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", n.lat);
        o.addProperty("lon", n.lon);
        o.addProperty("ssid", n.ssid);
        o.addProperty("mac", n.mac);
        o.addProperty("count", 1);
        o.addProperty("rating", n.rating);
        return o;
    }

    private static JsonObject crowd(List<OpenNetwork> crowd) {
        double lat = 0;
        double lon = 0;
        for (OpenNetwork n : crowd) {
            lat += n.lat;
            lon += n.lon;
        }
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat / crowd.size());
        o.addProperty("lon", lon / crowd.size());
        o.addProperty("count", crowd.size());
        return o;
    }

    private static List<OpenNetwork> load(String file) {
        List<OpenNetwork> list = new ArrayList<OpenNetwork>();
        try (InputStream in = new FileInputStream(file)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null;) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|");
                list.add(new OpenNetwork(f[0].trim(), f[1].trim(), Double.parseDouble(f[2].trim()),
                        Double.parseDouble(f[3].trim()), Integer.valueOf(f[4].trim())));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return Collections.unmodifiableList(list);
    }
}
