package com.gartavio.common;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.gartavio.sorcery.BootActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Extend this class in your app to provide the expansion file settings,
 * resource IDs and launch Activity used by the common gartavio code.
 * It also stashes an incoming URI until it is taken.
 */
public abstract class GartavioApplication extends Application {
	private static final String TAG = "GartavioApplication";
	
	private Properties mainProps;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The properties asset must exist. A missing or unreadable file stops the app at startup,
		// not later on a download screen.
		try {
			AssetManager a = getAssets();
			mainProps = new Properties();
			InputStream in = a.open("main.obb.properties");
			try {
				mainProps.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Throws NumberFormatException if the key is absent or not an integer. canShare falls back to
	 * false instead.
	 */
	public final int obbVersion() { return Integer.parseInt(mainProps.getProperty("version")); }
	public final long obbSize() { return Long.parseLong(mainProps.getProperty("size")); }
	public final boolean canShare() { return Boolean.parseBoolean(mainProps.getProperty("canShare", "false")); }
	
	/**
	 * Fails with ClassCastException unless the app's Application class extends this one.
	 */
	static GartavioApplication get(Activity a) { return (GartavioApplication)a.getApplication(); }
	static GartavioApplication get(Service s) { return (GartavioApplication)s.getApplication(); }
	
	private Uri uri = null;
	/**
	 * A null URI is ignored and leaves any stashed one in place. A new non-null URI replaces the
	 * old one.
	 */
	synchronized void maybePutUri(final Uri newUri) {
		if (newUri == null) {
			Log.i(TAG, "URI is null");
			return;
		}
		
		Log.i(TAG, "Stashing URI: " + newUri.toString());
		
		this.uri = newUri;
	}
	/**
	 * One-shot: a second call returns null until another URI is put.
	 */
	synchronized Uri maybeTakeUri() {
		Uri result = this.uri;
		this.uri = null;
		
		if (result != null)
			Log.i(TAG, "Retrieved URI: " + result.toString());
		
		return result;
	}
	
	// Override these methods with the right res IDs.
	public abstract int logo();
	public abstract int icon();
	public abstract int iconSmall();

	// Override this accessor with the app's public key.
	public abstract String getPublicKey();
	
	// Optionally override this to redirect to your custom launch Activity.
	public Class<?> bootActivity() {
		return BootActivity.class;
	}
}
