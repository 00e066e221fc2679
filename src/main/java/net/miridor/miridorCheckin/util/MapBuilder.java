package net.miridor.miridorCheckin.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a Map of String to String one entry at a time: new MapBuilder().put(k, v).build().
 */
public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    public MapBuilder put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return map;
    }
}
