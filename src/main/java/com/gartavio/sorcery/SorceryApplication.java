/*
 * Base Application that holds a one-slot URI hand-off and declares per-build values that
 * subclasses supply. maybePutUri and maybeTakeUri lock on the application object, so a stashed URI
 * is handed out exactly once.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.app.Service;
import android.net.Uri;
import android.util.Log;

import com.gartavio.common.GartavioApplication;

public abstract class SorceryApplication extends GartavioApplication {
    private static final String TAG = "Sorcery";
    private Uri uri = null;

    void maybePutUri(Uri newUri) {
        synchronized (this) {
            // A null URI is logged and ignored, so it never erases a stashed one; a non-null URI
            // replaces any older one not yet taken.
            if (newUri == null) {
                Log.i(TAG, "URI is null");
            } else {
                Log.i(TAG, "Stashing URI: " + newUri.toString());
                uri = newUri;
            }
        }
    }
    
    Uri maybeTakeUri() {
        synchronized (this) {
            Uri result = uri;
            // Clearing on read makes each URI consumable once; the next call returns null.
            uri = null;
            if (result != null) {
                Log.i(TAG, "Retrieved URI: " + result.toString());
            }
            return result;
        }
    }

    public abstract String getPublicKey();

    public abstract String getHockeyAppId();

    public abstract int patchVersion();
    
    public abstract long patchSize();

    public abstract boolean hasPatch();

    public abstract int logo();

    /**
     * Overridable; PlayStoreDownloadActivity.reboot starts whatever class this returns.
     */
    public Class<?> bootActivity() { return BootActivity.class; }

    static SorceryApplication get(Activity activity) {
        // The cast throws ClassCastException if the running Application does not extend
        // SorceryApplication.
        return (SorceryApplication) activity.getApplication();
    }

    static SorceryApplication get(Service service) {
        return (SorceryApplication) service.getApplication();
    }
}
