/*
 * Stand-in for the native engine (libapp.so is not in this project): it records what the Java
 * side hands to SorceryActivity's native methods, in the order they came, so a run can read what
 * reached the engine.
 */
package com.gartavio.engine;

import com.gartavio.sorcery.SorceryActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SorceryActivity.class)
public class ShadowSorceryActivity extends ShadowNativeActivity {
    /** Each call as its method name followed by its arguments. */
    public static final List<List<Object>> received = new CopyOnWriteArrayList<List<Object>>();

    @Implementation
    protected void initBreakpad(String filesDir) {
        received.add(Arrays.<Object>asList("initBreakpad", filesDir));
    }

    @Implementation
    protected void shareJourneyResult(int blockId, String name) {
        received.add(Arrays.<Object>asList("shareJourneyResult", blockId, name));
    }

    @Implementation
    protected void parseBoolResult(int requestId, boolean result) {
        received.add(Arrays.<Object>asList("parseBoolResult", requestId, result));
    }

    @Implementation
    protected void parseObjResult(int requestId, String result) {
        received.add(Arrays.<Object>asList("parseObjResult", requestId, result));
    }
}
