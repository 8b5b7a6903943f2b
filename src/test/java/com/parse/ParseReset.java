package com.parse;

/** Parse's singletons outlive a Robolectric test: this clears them. */
public class ParseReset {
    public static void reset() {
        Parse.destroy();
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
