/*
 * Stand-in for Google Analytics v3 for Android (not served by any registry), with the members
 * this app calls. Set fields go with every later hit; hits are kept and logged, not sent.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private static final String TAG = "GAV3";
    private final String trackingId;
    private final Map<String, String> fields = new TreeMap<String, String>();
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public synchronized void set(String key, String value) {
        fields.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<String, String>(fields);
        hit.putAll(params);
        hits.add(hit);
        Log.i(TAG, trackingId + " hit " + hit);
    }
}
