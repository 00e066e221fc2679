/*
 * Stand-in for the ad server of the older version's ad SDK (com.drabeza.freezone.FreeZoneSDK),
 * under /freezone/lite/ on the one stand-in server (the system property freezone.urlBase points
 * the SDK here). It keeps the ads it has served (by request_id) and the clicks reported on them,
 * and answers a click from them: a click on an ad it never served answers no success.
 */
package host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class FreeZoneServer {

    /** The value of the system property freezone.urlBase for this server. */
    public static final String URL_BASE = "http://localhost:" + StubServer.PORT + "/freezone/lite/";

    private static final String BASE = "/freezone/lite/api";

    /** Clicks reported on each ad served, by request_id. */
    private static final Map<String, Integer> CLICKS = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    private FreeZoneServer() {
    }

    static void register(StubServer s) {
        s.register(BASE + "/action/click_ad", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String requestId = StubServer.params(exchange).get("request_id");
                JsonObject answer = new JsonObject();
                synchronized (CLICKS) {
                    Integer clicks = requestId == null ? null : CLICKS.get(requestId);
                    if (clicks == null) {
                        answer.addProperty("success", false);
                        answer.addProperty("error", "REQUEST_NOT_FOUND");
                    } else {
                        CLICKS.put(requestId, clicks + 1);
                        answer.addProperty("success", true);
                    }
                }
                StubServer.replyJson(exchange, answer.toString());
            }
        });
    }

    /**
     * Serves an ad of the given publisher app as request_ad answers it: the JSON of the
     * RequestAdResultBean the SDK keeps, with a new request_id.
     */
    public static String serveAd(String publisherAppUuid) {
        String requestId = UUID.randomUUID().toString();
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
}
