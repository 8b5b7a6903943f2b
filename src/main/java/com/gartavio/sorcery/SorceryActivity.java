/*
 * Runs a native library inside a NativeActivity and adds Java services for it: screen and storage
 * queries, sharing, email, store links, Parse cloud storage, analytics and crash reporting.
 * onCreate loads the library, falling back to reflective loading if the platform loader throws. It
 * then starts a one-second timer that lets the screen sleep after 90 seconds without a wakeScreen
 * call. Methods that touch views or start activities post that work with runOnUiThread, so their
 * callers need not be on the UI thread. Asynchronous Parse calls take a requestId and answer
 * through the native parseObjResult or parseBoolResult with the same id, using null or false for
 * failure.
 */
package com.gartavio.sorcery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NativeActivity;
import android.app.backup.BackupManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.gartavio.eightydays.R;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.NativeCrashManager;

import org.json.JSONException;

public class SorceryActivity extends NativeActivity {

    private final static String TAG = "SorceryActivity";

    /**
     * Builds <external storage>/Android/obb/<package name> by hand; the reflective loader receives
     * it as the OBB path, and getExpansionFilePath builds the same prefix.
     */
    File getSorceryObbDir() {
        File f = Environment.getExternalStorageDirectory();
        f = new File(f, "Android/obb");
        f = new File(f, getPackageName());
        return f;
    }

    /**
     * Null-tolerant wrapper: getExternalFilesDir(null) returns null when shared storage is
     * unavailable, and the reflective loader then gets a null path instead of a
     * NullPointerException being thrown here.
     */
    String getAbsolutePath(File file) {
        if (file == null) {
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * Uptime in milliseconds of the last wakeScreen call; each shown caller of wakeScreen runs on
     * the UI thread, where lastWakeTask's posted check also reads it.
     */
    long lastWakeTime = 0;
    /**
     * Background timer thread that fires lastWakeTask; onDestroy cancels it so no more checks are
     * scheduled.
     */
    Timer lastWakeTimer = new Timer("keep_screen_on");
    TimerTask lastWakeTask = new TimerTask() {
        @Override
        public void run() {
            // Window flags have to be changed on the UI thread, so the timer thread only posts the
            // check.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    long notPressedTime = SystemClock.uptimeMillis() - lastWakeTime;
                    // Idle limit of 90,000 ms: with lastWakeTime at 10,000 and uptime at 100,001
                    // the gap is 90,001, so the flag is cleared and the screen may turn off; it
                    // keeps being cleared each second until wakeScreen sets it again.
                    if (notPressedTime > 1000 * 90) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
    };

    /**
     * Turns keep-screen-on back on and restarts the 90-second idle countdown.
     */
    void wakeScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        lastWakeTime = SystemClock.uptimeMillis();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If NativeActivity's own library load throws, loadNativeCodeHack retries through
        // reflection and either completes creation or throws a RuntimeException.
        try {
            super.onCreate(savedInstanceState);
        } catch (Throwable t) {
            Log.w(TAG, "NativeActivity failed to load the library");
            loadNativeCodeHack(t, savedInstanceState);
        }
        wakeScreen();
        // First check after one second, then one check every second until onDestroy cancels the
        // timer.
        lastWakeTimer.schedule(lastWakeTask, 1000, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // loadFromContext has to run first because it fills Constants.FILES_PATH, the directory
        // handed to the native crash handler.
        Constants.loadFromContext(this);
        initBreakpad(Constants.FILES_PATH);

        // Pending native crash dumps are handled before the Java crash manager is registered; both
        // use the app id held by SorceryApplication.
        NativeCrashManager.handleDumpFiles(this, SorceryApplication.get(this).getHockeyAppId());
        CrashManager.register(this, SorceryApplication.get(this).getHockeyAppId());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Tells the backup service that app data may have changed, so a backup is scheduled; this
        // happens on every stop.
        new BackupManager(this).dataChanged();
    }

    @Override
    protected void onDestroy() {
        lastWakeTimer.cancel();
        super.onDestroy();
    }

    /**
     * Loads libapp.so from the app's lib directory by calling NativeActivity's private
     * loadNativeCode, stores the returned handle in mNativeHandle, then marks onCreate as done.
     * The nine arguments are the library path, entry function, message queue, internal, OBB and
     * external directories, SDK level, assets and saved-state bytes (null here). A failure in the
     * loading stage throws, keeping the original error as a cause, so the activity does not
     * continue without native code.
     */
    void loadNativeCodeHack(Throwable t, Bundle savedInstanceState) {
        // Load the native library by hand through NativeActivity's private loader
        try {
            Method m = NativeActivity.class.getDeclaredMethod("loadNativeCode",
                    String.class, String.class, MessageQueue.class,
                    String.class, String.class, String.class, int.class,
                    AssetManager.class, byte[].class);

            m.setAccessible(true);

            // The message queue is the current thread's, which is the main looper because this
            // runs from onCreate.
            Object result = m.invoke(this,
                    "/data/data/" + getPackageName() + "/lib/libapp.so",
                    "ANativeActivity_onCreate",
                    Looper.myQueue(),
                    getAbsolutePath(getFilesDir()),
                    getAbsolutePath(getSorceryObbDir()),
                    getAbsolutePath(getExternalFilesDir(null)),
                    Build.VERSION.SDK_INT,
                    getAssets(),
                    null);

            // The handle comes back boxed as Integer or Long depending on the platform's return
            // type; both are widened to long, and any other result leaves it at zero.
            long handle = 0;
            if (result instanceof Integer) {
                handle = (int)result;
            }
            if (result instanceof Long) {
                handle = (long)result;
            }

            // Zero means no library was loaded; this exception is caught just below and wrapped
            // again as the reflection failure, so the load error ends up two causes deep.
            if (handle == 0) {
                throw new RuntimeException("loadNativeCode failed!", t);
            }

            Field f = NativeActivity.class.getDeclaredField("mNativeHandle");
            f.setAccessible(true);

            // Writes the handle at the same width as the private field: a 32-bit field gets the
            // int-truncated value, a 64-bit field the full long.
            if (f.getType() == Long.TYPE) {
                f.setLong(this, handle);
            } else {
                f.setInt(this, (int)handle);
            }
        }
        catch (Throwable t2) {
            throw new RuntimeException("reflection hack failed!", t2);
        }
        Log.w(TAG, "Great, we found the library! Let's finish onCreate.");
        // more reflection hack to complete the onCreate() call so
        // onStart()/onResume() can happen
        try {
            // Delivers the application's activity-created callbacks, which Activity.onCreate
            // normally dispatches.
            Method m = Application.class.getDeclaredMethod("dispatchActivityCreated",
                    Activity.class, Bundle.class);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(getApplication(), this, savedInstanceState);
            }
            // Setting mCalled tells the platform that super.onCreate ran; without it the platform
            // raises SuperNotCalledException after onCreate returns.
            Field f = Activity.class.getDeclaredField("mCalled");
            if (f != null) {
                f.setAccessible(true);
                f.setBoolean(this, true);
            }
        }
        catch (Throwable t2) {
            // This stage is best effort: the native code is already loaded, so failures here are
            // only logged.
            Log.w(TAG, "failed to finish onCreate(), but let's soldier on...");
        }
    }

    public void hideStatusBar() {
		// Posted because view flags can only change on the UI thread; wakeScreen here also
		// restarts the idle countdown.
		runOnUiThread(new Runnable() {
			public void run() {
                try {
                    wakeScreen();
                    // Low-profile mode needs API 14, so older versions skip it; any Throwable is
                    // logged instead of escaping the runnable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        new NewAndroidFeatures().hideStatusBar();
                    }
                }
                catch (Throwable t) {
                    Log.e(TAG, "Failed to hide status bar", t);
                }
			}
		});
    }

    /**
     * An inner class so it can use the activity's window; hideStatusBar creates it only after the
     * version check.
     */
    public class NewAndroidFeatures {
        public void hideStatusBar() {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    StorageManager getStorageManager() {
        return (StorageManager)getSystemService(Context.STORAGE_SERVICE);
    }

    /**
     * Looks a class up by fully qualified name through the app's class loader and returns null
     * instead of throwing when it is absent.
     */
    public Class<?> findClass(String clazz) {
        try {
            return getClassLoader().loadClass(clazz);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * True only when the CPU ABI starts with x86 and the brand starts with the given prefix, both
     * compared in lower case.
     */
    public boolean isCrappyDevice() {
        return Build.CPU_ABI.toLowerCase().startsWith("x86") && Build.BRAND.toLowerCase().startsWith("samsung");
    }

    /**
     * Checks the manufacturer first, then the installer's package name; getInstallerPackageName
     * returns null when no store installed the app, which counts as false.
     */
    public boolean isAmazonDevice() {
        if (Build.MANUFACTURER.toLowerCase().startsWith("amazon")) {
            return true;
        }
        String i = getPackageManager().getInstallerPackageName(getPackageName());
        return i != null && i.startsWith("com.amazon");
    }

    public void pleaseFinish() {
        Log.i(TAG, "Native code exited");
        // Posts finish to the UI thread, so the activity closes even when this is called from
        // another thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Shutting down Java code...");
                finish();
            }
        });
    }

    /**
     * TOOLS
     */

    Intent uriIntent(Uri uri) {
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    Intent urlIntent(String url) {
        return uriIntent(Uri.parse(url));
    }

    /**
     * Every activity that can handle the intent, with no filter flags.
     */
    List<ResolveInfo> activitiesFor(Intent i) {
        PackageManager p = getPackageManager();
        return p.queryIntentActivities(i, 0);
    }

    /**
     * Reduces the matches to distinct package names; a package with several matching activities
     * appears once.
     */
    Set<String> packagesFor(Intent i) {
        Set<String> packages = new HashSet<String>();
        for (ResolveInfo ri : activitiesFor(i)) {
            packages.add(ri.activityInfo.packageName);
        }
        return packages;
    }

    /**
     * URL SUPPORT
     */

    public void openURL(final String url) {
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(urlIntent(url));
            }
        });
    }

    public String maybeGetURL() {
        // Returns the application's held URI as a string, or null when it has none.
        Uri u = SorceryApplication.get(this).maybeTakeUri();
        return u == null ? null : u.toString();
    }

    /**
     * SHARING SUPPORT
     */

    public boolean canTweet() {
        // Handlers of the tweet URL minus anything that also opens an ordinary web link, so a
        // device with only browsers gives false while a dedicated app gives true.
        Set<String> tweeters = packagesFor(urlIntent("https://twitter.com/intent/tweet"));
        Set<String> browsers = packagesFor(urlIntent("http://www.studio.example"));
        tweeters.removeAll(browsers);
        return !tweeters.isEmpty();
    }

    public void tweet(String msg, String url, String image) {
        // A plain-text SEND intent whose text is the message and the URL joined by one space.
        final Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");

        i.putExtra(Intent.EXTRA_TEXT, msg + " " + url);

        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(i);
            }
        });
    }

	/**
	 * Inflates with no parent, so the caller has to add the view to a group itself.
	 */
	View inflate(int id) {
		return getLayoutInflater().inflate(id, null);
	}
	TextView inflateLabel(String text) {
		TextView v = (TextView)inflate(R.layout.share_label);
		v.setText(text);
		return v;
	}
	TextView inflateLabelSmall(String text) {
		TextView v = (TextView)inflate(R.layout.share_label_small);
		v.setText(text);
		return v;
	}

    /**
     * Implemented in native code; receives the chosen name together with the blockId the dialog
     * was opened for.
     */
    native void shareJourneyResult(int blockId, String name);

	SortedSet<String> twitterAccounts() {
		SortedSet<String> accounts = new TreeSet<String>();
		AccountManager am = AccountManager.get(this);
		if (am != null) {
			for (Account a : am.getAccounts()) {
				if (a.type.startsWith("com.twitter")) {
					String name = a.name;
					if (! name.startsWith("@")) {
						name = "@" + name;
					}
					accounts.add(name);
				}
			}
		}
		return accounts;
	}

    /**
     * Shows a name dialog: a text field, an optional button for existingName, one button per
     * account, and a notice only when accounts exist. Pressing Done on the keyboard or any button
     * dismisses it and passes the typed text or the button's name, with blockId, to
     * shareJourneyResult. Closing the dialog any other way sends nothing.
     */
    public void shareJourney(final String existingName, final int blockId) {
    	runOnUiThread(new Runnable() {
			@SuppressWarnings("unused")
			@Override
			public void run() {
				final ViewGroup group = (ViewGroup)inflate(R.layout.share);
				group.addView(inflateLabel("Please enter a name to help recipients identify your journeys:"));

				final EditText edit = (EditText)inflate(R.layout.share_edit);
				group.addView(edit);

				group.addView(inflate(R.layout.share_space));

				Set<String> accounts = twitterAccounts();
				Map<String, Button> buttons = new HashMap<String, Button>();
				boolean addedSimply = false;

				// existingName gets its own button only when it is non-empty and not already an
				// account, so no name appears twice and the buttons map keys stay unique.
				if (existingName != null && existingName.length() > 0
						&& ! accounts.contains(existingName)) {
					// The "Or simply:" label is added once, just before whichever button comes
					// first.
					if (! addedSimply) {
						group.addView(inflateLabel("Or simply:"));
						addedSimply = true;
					}
					final Button b = (Button)inflate(R.layout.share_button);
					b.setText("Use \"" + existingName + "\"");
					group.addView(b);
					buttons.put(existingName, b);
				}

				for (final String name : accounts) {
					if (! addedSimply) {
						group.addView(inflateLabel("Or simply:"));
						addedSimply = true;
					}
					final Button b = (Button)inflate(R.layout.share_twitter);
					b.setText("Use " + name);
					group.addView(b);
					buttons.put(name, b);
				}

				if (! accounts.isEmpty()) {
					group.addView(inflateLabelSmall(
						"If you use your Twitter name, it will be visible to other players " +
						"who stumble across your adventures on the map."));
				}

				// Built and shown here so the listeners below can capture the dialog and dismiss
				// it.
				final AlertDialog dialog = new AlertDialog.Builder(SorceryActivity.this)
						.setTitle("Your name")
						.setIcon(R.drawable.app_icon_small)
						.setView(group)
						.show();

				edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView tv, int i, KeyEvent keyEvent) {
						// Only the Done action submits; other actions return false and keep their
						// default handling.
						if (i == EditorInfo.IME_ACTION_DONE) {
							dialog.dismiss();
						    shareJourneyResult(blockId, tv.getText().toString());
							return true;
						}
						return false;
					}
				});

				// Each listener captures its own map key, so the name sent is the plain
				// existingName or the @-prefixed account shown on that button.
				for (final String name : buttons.keySet()) {
					Button button = buttons.get(name);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						    shareJourneyResult(blockId, name);
						}
					});
				}
			}
    	});
    }

    public String appName() {
        return getApplicationInfo().loadLabel(getPackageManager()).toString();
    }

    /**
     * Makes the file world-readable, turns it into a content URI from the FileProvider whose
     * authority is the package name, and grants read access to every package that handles intent
     * i; the intent's action and type must already be set so the right packages are found.
     */
    Uri attachment(File file, Intent i) {
        Log.i(TAG, "Attaching file: " + file.getAbsolutePath());
        file.setReadable(true, false);
        Uri u = FileProvider.getUriForFile(this, getPackageName(), file);
        for (String p : packagesFor(i)) {
            grantUriPermission(p, u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return u;
    }

    public void mailTo(String address, String logFile) {

        Log.i(TAG, "mailTo: " + address);

        // SEND_MULTIPLE with the message/rfc822 type matches mail-style apps and allows several
        // attachments.
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
        // Subject joins app name, version name, device maker, model and OS version, the last three
        // from the crash library's Constants that onResume loads.
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format("%s v%s (%s %s, OS %s)",
                appName(), versionName(), Constants.PHONE_MANUFACTURER, Constants.PHONE_MODEL, Constants.ANDROID_VERSION));

        // Without a log file the mail has no attachments; with one, that file and every .log file
        // in the internal files directory are attached.
        if (logFile != null) {
            ArrayList<Uri> attachments = new ArrayList<Uri>();
            attachments.add(attachment(new File(logFile), intent));
            for (File f : getApplicationContext().getFilesDir().listFiles()) {
                if (f.getName().endsWith(".log")) {
                    attachments.add(attachment(f, intent));
                }
            }
            intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attachments);
        }

        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // When no activity takes the intent directly, a chooser titled "Send email" is
                    // started instead.
                    startActivity(Intent.createChooser(intent, "Send email"));
                }
            }
        });
    }

    /**
     * FILE SYSTEM ENQUIRIES
     */

    public String getDocumentsDir() {
        // Path of the internal, app-private files directory.
        return getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Path of the public Downloads directory on shared storage.
     */
    public String getPublicDocumentsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    /**
     * Same directory as getSorceryObbDir with Obb.filename(this) appended.
     */
    public String getExpansionFilePath() {
        File f = Environment.getExternalStorageDirectory();
        f = new File(f, "Android/obb");
        f = new File(f, getPackageName());
        f = new File(f, Obb.filename(this));
        return f.getAbsolutePath();
    }

    public String getPatchFilePath() {
        // Null when Obb.hasPatch is false; otherwise the patch file name sits in the same
        // directory as the main expansion file.
        if (Obb.hasPatch(this)) {
            File f = Environment.getExternalStorageDirectory();
            f = new File(f, "Android/obb");
            f = new File(f, getPackageName());
            f = new File(f, Obb.patchFilename(this));
            return f.getAbsolutePath();
        }
        return null;
    }

    public String getMountedObbPath() {
        // Asks StorageManager where the main expansion file is mounted; the platform returns null
        // when it is not mounted.
        return getStorageManager().getMountedObbPath(getExpansionFilePath());
    }

    /**
     * SCREEN ENQUIRIES
     */

    public float[] getScreenInfo() {
        // Returns nine floats: density; then left, top, width and height of the decor view's
        // visible rectangle; then the same four for the visible display frame, which leaves out
        // areas covered by system windows such as the status bar.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // A density outside 0.1 to 10, or NaN, is replaced by densityDpi / 160, so 320 dpi gives
        // 2.0; if that is also out of range, 1.0 is used.
        float density = dm.density;

        // Force scaling on dumb devices
        if (density < 0.1 || density > 10f || Float.isNaN(density)) {
            Log.w(TAG, "DisplayMetrics.density returned weird value("+density+"), trying densityDpi");
            density = dm.densityDpi / 160f;
        }
        if (density < 0.1 || density > 10f || Float.isNaN(density)) {
            Log.w(TAG, "Density is still weird("+density+"), I give up");
            density = 1f;
        }

        // full is the decor view's visible area in screen coordinates; frame is the part not
        // covered by system windows.
        Rect full = new Rect();
        Rect frame = new Rect();
        getWindow().getDecorView().getGlobalVisibleRect(full);
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

        float[] result = new float[9];
        result[0] = density;
        result[1] = full.left;
        result[2] = full.top;
        result[3] = full.width();
        result[4] = full.height();
        result[5] = frame.left;
        result[6] = frame.top;
        result[7] = frame.width();
        result[8] = frame.height();

        return result;
    }

    /**
     * FILE HASHING
     */

    public String getMD5(String filename)
    {
        MessageDigest digest;
        try {
            // A missing MD5 provider is logged and reported as null, as is a missing file below.
            digest = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        InputStream is;
        try {
            File file = new File(filename);
            is = new FileInputStream(file);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        // Reads 8 KB chunks until read returns -1 at the end of the file.
        byte[] buffer = new byte[8192];
        int read;

        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 makes the digest a non-negative number; toString(16) drops leading zeros,
            // so a digest starting with byte 0x0a yields 31 hex digits and the 32-wide format pads
            // it with a space that becomes one leading 0.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        }
        catch (IOException e) {
            // Read errors are thrown rather than returned as null; finally closes the stream
            // either way.
            throw new RuntimeException("Unable to process file for MD5", e);
        }finally {
            try {
                is.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * PARSE SUPPORT
     */

    public void parseInit(String appId, String clientKey) {
        // Has to run before the other Parse calls below; the caller supplies the app id and client
        // key.
        Parse.initialize(this, appId, clientKey);
    }

    public void parseCallFunction(final int requestId, String function, String argsJson) {
        try {
            // argsJson is decoded into the argument map; if decoding fails, the call never starts
            // and no result is sent for requestId.
            ParseCloud.callFunctionInBackground(function, Json.decodeMap(argsJson), new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException e) {
                    // A failed call reaches native code as a null result string; success sends the
                    // result encoded as JSON.
                    if (e != null) {
                        Log.e(TAG, "Parse function failed!", e);
                        parseObjResult(requestId, null);
                        return;
                    }
                    try {
                        parseObjResult(requestId, Json.encode(result));
                    }
                    catch (JSONException s) {
                        Log.e(TAG, "JSON encoding failed!", s);
                        parseObjResult(requestId, null);
                    }
                }
            });
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON decoding error: ", e);
        }
    }

    public ParseObject parseNewObject(String className) {
        return new ParseObject(className);
    }

    /**
     * Gives a reference to an existing record by its id, which parseFetch can then fill in.
     */
    public ParseObject parseNewObjectId(String className, String objectId) {
        ParseObject o = new ParseObject(className);
        o.setObjectId(objectId);
        return o;
    }

    public String parseObjectId(ParseObject object) {
        return object.getObjectId();
    }

    public void parseAddKey(ParseObject object, String key, Object value) {
        try {
            // The value goes through Json.decode first; on a decode error the key is left unset
            // and only a log line is written.
            object.put(key, Json.decode(value));
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON decoding error: ", e);
        }
    }

    /**
     * Native completion for parseSave: true on success, false on failure.
     */
    native void parseBoolResult(int requestId, boolean result);

    public void parseSave(final int requestId, ParseObject object) {
        // The outcome arrives later through the callback, not on return; requestId lets native
        // code match it to this save.
        object.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    Log.i(TAG, "Parse saved successfully!");
                    parseBoolResult(requestId, true);
                }
                else {
                    Log.e(TAG, "Parse save failed!", e);
                    parseBoolResult(requestId, false);
                }
            }
        });
    }

    /**
     * Native completion for function calls, fetches and finds: a JSON string, or null on any
     * failure.
     */
    native void parseObjResult(int requestId, String result);

    public void parseFetch(final int requestId, ParseObject object) {
        // Refreshes the object from the server and returns the fetched object encoded as JSON.
        object.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject result, ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Parse fetch failed!", e);
                    parseObjResult(requestId, null);
                    return;
                }

                try {
                    parseObjResult(requestId, Json.encode(result));
                }
                catch (JSONException s) {
                    Log.e(TAG, "JSON encoding failed!", s);
                    parseObjResult(requestId, null);
                }
            }
        });
    }

    public ParseQuery<ParseObject> parseNewQuery(String className) {
        return new ParseQuery<ParseObject>(className);
    }

    /**
     * As in parseAddKey the value is decoded first; a decode error leaves the query without this
     * constraint.
     */
    public void parseWhereEqualTo(ParseQuery<ParseObject> query, String key, Object value) {
        try {
            query.whereEqualTo(key, Json.decode(value));
        }
        catch (JSONException e) {
            Log.e(TAG, "JSON decoding error: ", e);
        }
    }

    public void parseFind(final int requestId, ParseQuery<ParseObject> query) {
        // The list of matches is encoded as one JSON value; a query error or an encoding failure
        // sends null instead.
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> result, ParseException e) {
                if (e != null) {
                    Log.e(TAG, "Parse find failed!", e);
                    parseObjResult(requestId, null);
                }
                else {
                    try {
                        parseObjResult(requestId, Json.encode(result));
                    }
                    catch (JSONException s) {
                        Log.e(TAG, "JSON encoding failed!", s);
                        parseObjResult(requestId, null);
                    }
                }
            }
        });
    }

    public void parseEnableAutomaticUser() {
        // With this on, ParseUser.getCurrentUser returns an anonymous user created on the device
        // instead of null when nobody has signed in.
        ParseUser.enableAutomaticUser();
    }

    public ParseUser parseCurrentUser() {
        return ParseUser.getCurrentUser();
    }

    /**
     * MULTI-PART SUPPORT
     */

    public boolean isPartInstalled(int part) {
        // The part number is appended to the base name, so part 2 checks "com.gartavio.sorcery2".
        String packageName = "com.gartavio.sorcery" + part;
        boolean success;
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which counts
            // as not installed.
            PackageInfo p = pm.getPackageInfo(packageName, 0);
            success = (p != null);
        }
        catch (PackageManager.NameNotFoundException e) {
            success = false;
        }
        Log.i(TAG, "Checking for package " + packageName + ": " + (success ? "yes" : "no"));
        return success;
    }

    /**
     * Launches an installed part; otherwise opens a store page for it, trying the Amazon store
     * scheme first on Amazon devices, then the market scheme, then the Play store web page, and
     * stopping at the first one that some activity can handle.
     */
    public void openPart(int part) {
        final String packageName = "com.gartavio.sorcery" + part;
        runOnUiThread(new Runnable() {
            public void run() {
                PackageManager pm = getPackageManager();
                Log.i(TAG, "Trying to open or install package: " + packageName);
                Intent i = pm.getLaunchIntentForPackage(packageName);
                if (i != null) {
                    startActivity(i);
                } else {
                    if (isAmazonDevice()) {
                        if (maybeOpenURL("amzn://apps/android?p=" + packageName)) {
                            return;
                        }
                    }
                    if (!maybeOpenURL("market://details?id=" + packageName)
                            && !maybeOpenURL("https://play.google.com/store/apps/details?id=" + packageName)) {
                        Log.e(TAG, "*** Failed to open or install package: " + packageName);
                    }
                }
            }
        });
    }

    /**
     * Starts a VIEW activity only if one matches with the default category, as startActivity
     * needs, so it returns false instead of throwing ActivityNotFoundException.
     */
    private boolean maybeOpenURL(String u) {
        final Uri uri = Uri.parse(u);
        PackageManager pm = getPackageManager();

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (activities.size() > 0) {
            Log.i(TAG, "*** Opening URL: " + u);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
            return true;
        }
        else {
            Log.i(TAG, "*** Unable to open URL: " + u);
            return false;
        }
    }

    /**
     * GOOGLE ANALYTICS
     */

    private PackageInfo packageInfo() {
        // Looks up this app's own package; a NameNotFoundException is rethrown unchecked.
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private String versionName() {
        return packageInfo().versionName;
    }

    private int versionCode() {
        return packageInfo().versionCode;
    }


    /**
     * Trackers come from the shared GoogleAnalytics instance, one per tracking id.
     */
    public Tracker gaiTrackerWithTrackingId(String trackingId) {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        return ga.getTracker(trackingId);
    }

    /**
     * Boxes a primitive long into the Long that gaiEvent's value parameter takes.
     */
    Long boxLong(long primitive) {
        return Long.valueOf(primitive);
    }

    /**
     * Builds the hit parameters for an event; passing the map to gaiTrackerSend records it.
     */
    public Map<String, String> gaiEvent(String category, String action, String label, Long value) {
        return MapBuilder.createEvent(category, action, label, value).build();
    }

    /**
     * Sets a field on the tracker that goes out with its later hits.
     */
    public void gaiTrackerSet(Tracker tracker, String key, String value) {
        tracker.set(key, value);
    }

    public void gaiTrackerSend(Tracker tracker, Map<String, String> params) {
        tracker.send(params);
    }

    /**
     * HELPERS
     */

    public String getLocale() {
        // Default locale in Locale.toString form, language and country joined by an underscore,
        // such as en_US.
        return Locale.getDefault().toString();
    }

    /**
     * JNI INTERFACE
     */

    native void initBreakpad(String filesDir);
}
