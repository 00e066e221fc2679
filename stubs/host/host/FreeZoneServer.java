/*
 * Stand-in for the ad server of the older version's ad SDK (com.drabeza.freezone.FreeZoneSDK),
 * under /freezone/lite/ on the one stand-in server (StubServer.start points the system property
 * freezone.urlBase, read by the SDK, here). It answers the SDK's calls: installed (init),
 * request_ad (an ad and its banner image), get/ad (an ad shown) and click_ad (an ad clicked). It
 * keeps the apps by the secret key they first came with (another key answers
 * APP_NOT_FOUND_OR_INVALID_SECRET_KEY), the ads it served (by request_id, with the device_id they
 * went to) and the showings and clicks reported on them. An installation is installed_by_an_ad when
 * the device clicked an ad served to it before; a showing or click of an ad it never served answers
 * no success.
 */
package host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class FreeZoneServer {

    /** The value of the system property freezone.urlBase for this server. */
    public static final String URL_BASE = "http://localhost:" + StubServer.PORT + "/freezone/lite/";

    private static final String BASE = "/freezone/lite/api";

    /** Clicks reported on each ad served, by request_id. */
    private static final Map<String, Integer> CLICKS = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    /** Showings reported on each ad served, by request_id. */
    private static final Map<String, Integer> SHOWN = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
    /** The device each ad was served to (by device_id), by request_id: the ads served. */
    private static final Map<String, String> SERVED_TO = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The secret key of each app, by app_uuid. */
    private static final Map<String, String> APPS = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    /** Banner widths and heights by the density bucket the SDK asks for (type). */
    private static final Map<String, int[]> BANNER_SIZES = Map.of("ldpi", new int[] {240, 38}, "mdpi", new int[] {320, 50},
            "hdpi", new int[] {480, 75}, "xhdpi", new int[] {640, 100});

    private FreeZoneServer() {
    }

    static void register(StubServer s) {
        s.register(BASE + "/action/installed", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                JsonObject answer = appError(p);
                if (answer == null) {
                    String deviceId = p.get("device_id");
                    boolean clickedAnAd = false;
                    synchronized (SERVED_TO) {
                        for (Map.Entry<String, String> served : SERVED_TO.entrySet()) {
                            clickedAnAd |= Objects.equals(served.getValue(), deviceId) && CLICKS.get(served.getKey()) > 0;
                        }
                    }
                    answer = new JsonObject();
                    answer.addProperty("success", true);
                    answer.addProperty("installed_by_an_ad", clickedAnAd);
                }
                StubServer.replyJson(exchange, answer.toString());
            }
        });
        s.register(BASE + "/action/request_ad", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                JsonObject error = appError(p);
                StubServer.replyJson(exchange, error != null ? error.toString() : serve(p.get("app_uuid"), p.get("device_id")));
            }
        });
        s.register(BASE + "/get/ad", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String requestId = StubServer.params(exchange).get("request_id");
                StubServer.replyJson(exchange, count(SHOWN, requestId).toString());
            }
        });
        s.register("/freezone/lite/banner", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p = StubServer.params(exchange);
                int[] size = BANNER_SIZES.get(p.get("type"));
                if (p.get("request_id") == null || !SERVED_TO.containsKey(p.get("request_id")) || size == null) {
                    StubServer.reply(exchange, 404, "text/plain", new byte[0]);
                    return;
                }
                BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                g.setColor(new Color(p.get("request_id").hashCode() & 0xffffff));
                g.fillRect(0, 0, size[0], size[1]);
                g.dispose();
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                StubServer.reply(exchange, 200, "image/png", png.toByteArray());
            }
        });
        s.register(BASE + "/action/click_ad", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String requestId = StubServer.params(exchange).get("request_id");
                StubServer.replyJson(exchange, count(CLICKS, requestId).toString());
            }
        });
    }

    /** Counts a showing or click of the ad of this request_id, if it was served. */
    private static JsonObject count(Map<String, Integer> counts, String requestId) {
        JsonObject answer = new JsonObject();
        synchronized (counts) {
            Integer count = requestId == null || !SERVED_TO.containsKey(requestId) ? null : counts.getOrDefault(requestId, 0);
            if (count == null) {
                answer.addProperty("success", false);
                answer.addProperty("error", "REQUEST_NOT_FOUND");
            } else {
                counts.put(requestId, count + 1);
                answer.addProperty("success", true);
            }
        }
        return answer;
    }

    /** The error answer for an app unknown or with another secret key than it first came with, or null. */
    private static JsonObject appError(Map<String, String> p) {
        String appUuid = p.get("app_uuid");
        String key = p.get("app_secret_key");
        if (appUuid == null || appUuid.isEmpty() || key == null || key.isEmpty() || !key.equals(APPS.computeIfAbsent(appUuid, k -> key))) {
            JsonObject error = new JsonObject();
            error.addProperty("success", false);
            error.addProperty("error", "APP_NOT_FOUND_OR_INVALID_SECRET_KEY");
            return error;
        }
        return null;
    }

    /**
     * Serves an ad of the given publisher app as request_ad answers it: the JSON of the
     * RequestAdResultBean the SDK keeps, with a new request_id.
     */
    public static String serveAd(String publisherAppUuid) {
        return serve(publisherAppUuid, null);
    }

    /** Serves an ad to a device (device_id, or null), as serveAd. */
    private static String serve(String publisherAppUuid, String deviceId) {
        String requestId = UUID.randomUUID().toString();
        SERVED_TO.put(requestId, deviceId);
        CLICKS.put(requestId, 0);
        JsonObject ad = new JsonObject();
        ad.addProperty("success", true);
        ad.addProperty("publisher_app_uuid", publisherAppUuid);
        ad.addProperty("request_id", requestId);
        ad.addProperty("url_banner", URL_BASE + "banner?request_id=" + requestId);
        ad.addProperty("url_for_click", URL_BASE + "api/get/ad?request_id=" + requestId);
        ad.addProperty("no_ads", false);
        return ad.toString();
    }

    /** The clicks reported on the ad of this request_id (null: an ad never served). */
    public static Integer clicks(String requestId) {
        return CLICKS.get(requestId);
    }

    /** The showings reported on the ad of this request_id (null: an ad never served or never shown). */
    public static Integer shown(String requestId) {
        return SHOWN.get(requestId);
    }
}
