/*
 * Stand-in for Google Analytics v3 for Android (not served by any registry), with the members
 * this app calls. Builds a hit's fields under the Measurement Protocol's parameter names.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new HashMap<String, String>();

    /** An event hit; a null label or value is left out. */
    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder b = new MapBuilder();
        b.put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label);
        return b.put("&ev", value == null ? null : value.toString());
    }

    private MapBuilder put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
