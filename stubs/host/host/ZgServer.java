/*
 * Stand-in for the older version's API server (R.string.urlApi = /api/, R.string.urlApiLite =
 * /lite/ on the one stand-in server) and the lite upload of networks (/lite/api/put/networks).
 * It keeps a session id per user identifier, the shared keys per BSSID (as the app sends them,
 * encrypted) served back as token pages, the devices' push registrations and uploaded networks.
 * The validation answers from the Wi-Fi radio's stand-in: success only while the device is joined
 * to that BSSID on a network that reaches the Internet. The app info, the info message, the APK
 * offer and the first tokens (those of the bundled token pages) come from its data file
 * (stubs/host/host/zg_server.json).
 */
package host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ZgServer {

    public static final String DATA_FILE = "stubs/host/host/zg_server.json";

    /** One shared key as the server keeps it. */
    public static final class Token {
        public final long i;
        public final String mac;
        public final String ssid;
        public final String token;
        public final String cryptType;

        Token(long i, String mac, String ssid, String token, String cryptType) {
            this.i = i;
            this.mac = mac;
            this.ssid = ssid;
            this.token = token;
            this.cryptType = cryptType;
        }
    }

    private static final Object LOCK = new Object();
    private static JsonObject data;
    private static int pageSize;
    private static final Map<String, String> SESSIONS = new LinkedHashMap<String, String>();
    /** Shared keys by BSSID; a new share of a BSSID replaces its key and takes a new index. */
    private static final Map<String, Token> TOKENS = new LinkedHashMap<String, Token>();
    private static long lastIndex;
    private static final Map<String, String> REGISTRATIONS = new LinkedHashMap<String, String>();
    private static final List<String> UPLOADS = new ArrayList<String>();

    private ZgServer() {
    }

    static void register(StubServer s) {
        reset();
        s.register("/api/user", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                String identifier = p.get("identifier");
                if (identifier == null || identifier.isEmpty()) {
                    return error("identifier missing");
                }
                synchronized (LOCK) {
                    boolean isNew = !SESSIONS.containsKey(identifier);
                    if (isNew) {
                        SESSIONS.put(identifier, UUID.randomUUID().toString());
                    }
                    JsonObject r = success();
                    r.addProperty("session_id", SESSIONS.get(identifier));
                    r.addProperty("is_new_user", isNew);
                    return r;
                }
            }
        }));
        s.register("/api/validate", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                String mac = p.get("mac");
                JsonObject r = new JsonObject();
                r.addProperty("success", mac != null && mac.equalsIgnoreCase(ShadowWifiManager.joinedBssid())
                    && ShadowWifiManager.joinedReachesInternet());
                return r;
            }
        }));
        s.register("/api/share", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                String mac = p.get("mac");
                String password = p.get("password");
                synchronized (LOCK) {
                    if (p.get("session_id") == null || !SESSIONS.containsValue(p.get("session_id"))) {
                        return error("invalid session");
                    }
                    if (mac == null || mac.isEmpty() || password == null || password.isEmpty()) {
                        return error("mac and password needed");
                    }
                    Token token = new Token(++lastIndex, mac.toLowerCase(), p.get("SSID"), password, p.get("crypt_type"));
                    TOKENS.remove(token.mac);
                    TOKENS.put(token.mac, token);
                    JsonObject r = success();
                    r.addProperty("ssid", token.ssid);
                    r.addProperty("mac", token.mac);
                    r.addProperty("status", "SHARED_ALL");
                    r.addProperty("password", token.token);
                    r.addProperty("crypt_type", token.cryptType);
                    r.addProperty("owner_list", "");
                    return r;
                }
            }
        }));
        s.register("/api/get_tokens", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                int page = parseInt(p.get("page"), 1);
                long last = parseInt(p.get("last_index"), -1);
                synchronized (LOCK) {
                    List<Token> all = new ArrayList<Token>(TOKENS.values());
                    all.sort((a, b) -> Long.compare(a.i, b.i));
                    List<Token> chosen = new ArrayList<Token>();
                    int totalPages;
                    if (last < 0) {
                        // every key, page by page
                        int from = Math.max(0, (page - 1) * pageSize);
                        for (int k = from; k < all.size() && k < from + pageSize; k++) {
                            chosen.add(all.get(k));
                        }
                        totalPages = Math.max(1, (all.size() + pageSize - 1) / pageSize);
                    } else {
                        // the keys after the client's last index; one more page while more remain
                        int newer = 0;
                        for (Token token : all) {
                            if (token.i > last) {
                                newer++;
                                if (chosen.size() < pageSize) {
                                    chosen.add(token);
                                }
                            }
                        }
                        totalPages = newer > chosen.size() ? page + 1 : page;
                    }
                    JsonObject r = success();
                    JsonArray tokens = new JsonArray();
                    for (Token token : chosen) {
                        JsonObject t = new JsonObject();
                        t.addProperty("i", token.i);
                        t.addProperty("mac", token.mac);
                        t.addProperty("token", token.token);
                        tokens.add(t);
                    }
                    r.add("tokens", tokens);
                    r.addProperty("total_pages", totalPages);
                    r.addProperty("first_index", chosen.isEmpty() ? (int) Math.max(last, 0) : (int) chosen.get(0).i);
                    r.addProperty("last_index", chosen.isEmpty() ? (int) Math.max(last, 0) : (int) chosen.get(chosen.size() - 1).i);
                    return r;
                }
            }
        }));
        s.register("/api/info", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                synchronized (LOCK) {
                    JsonObject r = data.getAsJsonObject("app_info").deepCopy();
                    r.addProperty("success", true);
                    r.addProperty("num_wifi_with_keys", String.valueOf(TOKENS.size()));
                    r.addProperty("num_users", String.valueOf(SESSIONS.size()));
                    return r;
                }
            }
        }));
        s.register("/api/upload_network", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                return upload(p);
            }
        }));
        s.register("/lite/api/put/networks", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                return upload(p);
            }
        }));
        s.register("/lite/info_message", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                return message("info_message", p);
            }
        }));
        s.register("/lite/download_apk", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                return message("download_apk", p);
            }
        }));
        s.register("/lite/c2dm_registration_id", handler(new Answer() {
            public Object answer(Map<String, String> p) {
                String device = p.get("device_id");
                String registration = p.get("registration_id");
                if (device == null || device.isEmpty() || registration == null || registration.isEmpty()) {
                    return error("device_id and registration_id needed");
                }
                synchronized (LOCK) {
                    REGISTRATIONS.put(device, registration);
                }
                return success();
            }
        }));
    }

    // ----- state, for tests -----

    /** Starts again from the data file: no sessions, the data file's keys, no uploads. */
    public static void reset() {
        JsonObject read = read(Paths.get(System.getProperty("zg.server.data", DATA_FILE)));
        synchronized (LOCK) {
            data = read;
            pageSize = data.has("page_size") ? data.get("page_size").getAsInt() : 50;
            SESSIONS.clear();
            TOKENS.clear();
            REGISTRATIONS.clear();
            UPLOADS.clear();
            lastIndex = 0;
            for (JsonElement element : data.getAsJsonArray("tokens")) {
                JsonObject t = element.getAsJsonObject();
                Token token = new Token(t.get("i").getAsLong(), t.get("mac").getAsString().toLowerCase(), t.get("ssid").getAsString(),
                    t.get("token").getAsString(), t.get("crypt_type").getAsString());
                TOKENS.put(token.mac, token);
                lastIndex = Math.max(lastIndex, token.i);
            }
        }
    }

    /** The key kept for a BSSID (as the app sent it), or null. */
    public static Token tokenOf(String bssid) {
        synchronized (LOCK) {
            return TOKENS.get(bssid.toLowerCase());
        }
    }

    public static List<Token> tokens() {
        synchronized (LOCK) {
            return new ArrayList<Token>(TOKENS.values());
        }
    }

    public static Map<String, String> sessions() {
        synchronized (LOCK) {
            return new LinkedHashMap<String, String>(SESSIONS);
        }
    }

    public static Map<String, String> registrations() {
        synchronized (LOCK) {
            return new LinkedHashMap<String, String>(REGISTRATIONS);
        }
    }

    public static List<String> uploads() {
        synchronized (LOCK) {
            return new ArrayList<String>(UPLOADS);
        }
    }

    // ----- answers -----

    private interface Answer {
        Object answer(Map<String, String> params);
    }

    private static HttpHandler handler(final Answer answer) {
        return new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Object result;
                try {
                    result = answer.answer(StubServer.params(exchange));
                } catch (RuntimeException e) {
                    result = error(String.valueOf(e));
                }
                StubServer.replyJson(exchange, new Gson().toJson(result));
            }
        };
    }

    private static JsonObject upload(Map<String, String> p) {
        String networks = p.get("networks");
        if (networks == null || networks.isEmpty()) {
            return error("networks needed");
        }
        try {
            JsonParser.parseString(networks).getAsJsonArray();
        } catch (RuntimeException e) {
            return error("networks is not a JSON array");
        }
        synchronized (LOCK) {
            UPLOADS.add(networks);
        }
        return success();
    }

    private static JsonObject message(String name, Map<String, String> p) {
        synchronized (LOCK) {
            JsonObject byLanguage = data.getAsJsonObject(name);
            String language = p.get("language");
            JsonObject message = byLanguage.has(language) ? byLanguage.getAsJsonObject(language) : byLanguage.getAsJsonObject("default");
            JsonObject r = message.deepCopy();
            r.addProperty("success", true);
            return r;
        }
    }

    private static JsonObject success() {
        JsonObject r = new JsonObject();
        r.addProperty("success", true);
        return r;
    }

    private static JsonObject error(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("success", false);
        r.addProperty("error", error);
        return r;
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    private static JsonObject read(Path file) {
        Path path = file.isAbsolute() ? file : Paths.get(System.getProperty("user.dir")).resolve(file);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the older API's data from " + path, e);
        }
    }
}
