/*
 * Stand-in for the ad/push server of the ad SDK (com.drabeza.admovilesdk.api.Hermes), under
 * /hermes/api on the one stand-in server (the app's string ad_server_url points here). It keeps
 * the devices it heard from (by the deviceId of their MID, else the whole MID), their push
 * tokens, openings, events, feedback and reported purchases, and answers from them; as a billing
 * stand-in it answers unpaid (billing GET and profile). It holds no ad campaigns, so banner and
 * click answer no success.
 */
package host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdServer {

    public static final String BASE = "/hermes/api";

    /** What the server knows of one device. */
    public static final class Device {
        public final String deviceId;
        public String applicationId;
        public String pushToken;
        public boolean installed;
        public int opens;
        public final List<String> events = new ArrayList<String>();
        public final List<String> pushesOpened = new ArrayList<String>();
        public final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
        public final List<String> purchases = new ArrayList<String>();

        Device(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    private static final Map<String, Device> DEVICES = Collections.synchronizedMap(new LinkedHashMap<String, Device>());

    private AdServer() {
    }

    static void register(StubServer s) {
        s.register(BASE + "/install", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                device.installed = true;
                device.pushToken = emptyToNull(p.get("push"));
                return success(true);
            }
        }));
        s.register(BASE + "/open", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                device.opens++;
                return success(true);
            }
        }));
        s.register(BASE + "/push", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                device.pushToken = emptyToNull(p.get("push"));
                return success(device.pushToken != null);
            }
        }));
        s.register(BASE + "/event", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                String type = emptyToNull(p.get("event_type"));
                if (type != null) {
                    device.events.add(type);
                }
                return success(type != null);
            }
        }));
        s.register(BASE + "/push/open", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                String pushId = emptyToNull(p.get("push_id"));
                if (pushId != null) {
                    device.pushesOpened.add(pushId);
                }
                return success(pushId != null);
            }
        }));
        s.register(BASE + "/feedback", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                boolean valid = isInt(p.get("like")) && isInt(p.get("recommend"));
                if (valid) {
                    device.feedback.add(p);
                }
                return success(valid);
            }
        }));
        s.register(BASE + "/billing", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                if (p.containsKey("value")) {
                    // GET: is this product bought on this device? A billing stand-in answers unpaid.
                    return success(false);
                }
                String product = emptyToNull(p.get("external_product_id"));
                if (product != null) {
                    device.purchases.add(product);
                }
                return success(product != null);
            }
        }));
        s.register(BASE + "/profile", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                JsonObject json = new JsonObject();
                json.addProperty("success", true);
                // a billing stand-in answers unpaid, whatever purchases were reported
                json.addProperty("message", "free");
                return json.toString();
            }
        }));
        s.register(BASE + "/banner", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                return success(false);
            }
        }));
        s.register(BASE + "/click", handler(new Action() {
            public String answer(Device device, Map<String, String> p) {
                return success(false);
            }
        }));
    }

    /** The devices the server heard from, by deviceId. */
    public static Map<String, Device> devices() {
        synchronized (DEVICES) {
            return new LinkedHashMap<String, Device>(DEVICES);
        }
    }

    private interface Action {
        String answer(Device device, Map<String, String> params);
    }

    private static HttpHandler handler(final Action action) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> p;
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if ("POST".equalsIgnoreCase(exchange.getRequestMethod()) && contentType != null && contentType.startsWith("application/json")) {
                    p = new LinkedHashMap<String, String>();
                    JsonObject body = JsonParser.parseString(new String(StubServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
                    for (Map.Entry<String, com.google.gson.JsonElement> e : body.entrySet()) {
                        p.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString());
                    }
                } else {
                    p = StubServer.params(exchange);
                }
                Device device = device(p);
                if (device == null) {
                    StubServer.reply(exchange, 400, "application/json; charset=utf-8", success(false).getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String answer;
                synchronized (device) {
                    answer = action.answer(device, p);
                }
                StubServer.replyJson(exchange, answer);
            }
        };
    }

    /** The device named by the MID and application_id of a request, or null when they lack. */
    private static Device device(Map<String, String> p) {
        String applicationId = emptyToNull(p.get("application_id"));
        String mid = p.get("mid");
        if (applicationId == null || mid == null) {
            return null;
        }
        String deviceId;
        try {
            JsonObject json = JsonParser.parseString(mid).getAsJsonObject();
            // a device without an ANDROID_ID (Robolectric's) is known by its whole MID
            deviceId = json.has("deviceId") ? json.get("deviceId").getAsString() : json.toString();
        } catch (RuntimeException e) {
            return null;
        }
        synchronized (DEVICES) {
            Device device = DEVICES.get(deviceId);
            if (device == null) {
                device = new Device(deviceId);
                DEVICES.put(deviceId, device);
            }
            device.applicationId = applicationId;
            return device;
        }
    }

    private static String success(boolean success) {
        return "{\"success\":" + success + "}";
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
