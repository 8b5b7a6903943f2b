/*
 * Shows a full-screen download screen while the Play Store expansion-file downloader fetches game
 * data, then hands off to the boot activity. onCreate builds the views and a client stub. onStart
 * connects the stub and asks the downloader to start, and onStop disconnects it. Once the service
 * connects, onServiceConnected keeps a proxy that is used for pause, resume and flag requests.
 * State and progress callbacks rewrite the label, the progress bar and up to two buttons. Each
 * button's text doubles as its action, and onButtonPressed dispatches on that text.
 */
package com.gartavio.sorcery;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gartavio.common.PlayStoreDownloadService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class PlayStoreDownloadActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "PlayStoreDownloadActivity";

    /**
     * These strings are both the visible button labels and the keys onButtonPressed compares
     * against, so changing one changes both.
     */
    static final String ACTION_RETRY = "Retry";
    static final String ACTION_RESUME = "Resume";
    static final String ACTION_PAUSE = "Pause";
    static final String ACTION_USE_MOBILE = "Use mobile data";
    static final String ACTION_NETWORK = "Network settings";
    static final String ACTION_STORAGE = "Storage settings";
    static final String ACTION_WIFI = "Wi-Fi settings";
    static final String ACTION_BOOT = "Let's go!";

    private ImageView logo;
    private TextView label;
    private ProgressBar progress;
    
    private Button button1;
    private Button button2;
    
    /**
     * Null until onServiceConnected runs; the Pause, Resume and mobile-data buttons call through
     * it.
     */
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;
    
    /**
     * Converts density-independent pixels to pixels for the current display, e.g. 20 dp at density
     * 2.0 gives 40 px.
     */
    int dp2px(int dps) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, metrics);
    }
    
    private void initializeDownloadUI() {
        Rect r = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

        // Orientation is judged from the visible window frame; in landscape the two buttons sit
        // side by side.
        boolean landscape = r.width() > r.height();
        // Horizontal padding grows with width past 320 px, e.g. a width of 720 gives (720 - 320) /
        // 4 = 100 px on each side; widths of 320 or less get none.
        int margin = (r.width() <= 320 ? 0 : (r.width() - 320) / 4);
        int space = dp2px(20);
        
        logo = new ImageView(this);
        logo.setImageResource(SorceryApplication.get(this).logo());
        logo.setAdjustViewBounds(true);
        // The logo's bounds grow by a third of the excess over 320, e.g. a width of 720 gives a
        // max width of 333 px; adjustViewBounds keeps the aspect ratio within them.
        logo.setMaxWidth(200 + (r.width() - 320) / 3);
        logo.setMaxHeight(200 + (r.height() - 320) / 3);

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        
        label = new TextView(this);
        label.setSingleLine(false);
        // Fixing the label at three lines keeps the controls below it from jumping as texts of
        // different lengths come in.
        label.setMinLines(3);
        label.setMaxLines(3);
        label.setLines(3);
        label.setGravity(Gravity.CENTER);
        if (Build.VERSION.SDK_INT >= 17) {
            label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttonLayout.setGravity(Gravity.CENTER);
        
        button1 = newButton();
        button2 = newButton();
        
        buttonLayout.addView(button1);
        buttonLayout.addView(button2);
        
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(logo);
        layout.addView(progress);
        layout.addView(label);
        layout.addView(buttonLayout);

        logo.setPadding(margin, 0, margin, space);
        progress.setPadding(margin, 0, margin, space);
        label.setPadding(0, 0, 0, space / 2);
        buttonLayout.setPadding(margin, 0, margin, 0);
        
        // Only the logo and label start visible until the first state callback; button2 starts
        // GONE so that button1 centers alone.
        progress.setVisibility(View.INVISIBLE);
        button1.setVisibility(View.INVISIBLE);
        button2.setVisibility(View.GONE);

        setContentView(layout);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Build this activity's layout
        initializeDownloadUI();
 
        // Create stub to receive download state updates from the service
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, PlayStoreDownloadService.class);
    }

    @Override
    protected void onStart() 
    {
        // Connecting here pairs with the disconnect in onStop, so state updates reach the activity
        // only between start and stop.
        if (null != mDownloaderClientStub) 
        {
            mDownloaderClientStub.connect(this);
        }
 
        try 
        {
            Intent launchIntent = getIntent();
            // The notification intent copies the launch action and categories so that tapping it
            // reopens this activity; CLEAR_TOP removes any activities above an existing instance.
            Intent intentToLaunchThisActivityFromNotification = new Intent(this, getClass());
            intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
 
            if (launchIntent.getCategories() != null) 
            {
                for (String category : launchIntent.getCategories()) 
                {
                    intentToLaunchThisActivityFromNotification.addCategory(category);
                }
            }
 
            // Build PendingIntent used to open this activity from Notification
            PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
 
            // Request to start the download
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, PlayStoreDownloadService.class);
 
            Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);
            
            // If no download is required, show the completed state
            if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) 
            {
                // When nothing needs downloading, the completed state is applied directly here,
                // which shows the Let's go! button.
                onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
            }  
        }
        catch (PackageManager.NameNotFoundException e) 
        {
            // Rethrown unchecked, so a missing package name stops the activity.
            throw new RuntimeException(e);
        }
 
        super.onStart();
    }
 
    @Override
    protected void onStop() 
    {
        if (null != mDownloaderClientStub) 
        {
            mDownloaderClientStub.disconnect(this);
        }
 
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // The service is then handed the client's messenger so that it can send state and progress
        // updates back to this activity's stub.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Shared by the Let's go! and Retry buttons: starts the application's boot activity and
     * finishes this one.
     */
    void reboot() {
        Intent i = new Intent(this, SorceryApplication.get(this).bootActivity());
        startActivity(i);
        finish();
    }
    
    Button newButton() {
        final Button result = new Button(this);
        result.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The final local lets the listener pass back the exact button, whose text selects
                // the action.
                onButtonPressed(result);
            }
        });
        return result;
    }

    void onButtonPressed(Button button) {
        // Disabling blocks repeat presses; onDownloadStateChanged re-enables a button whenever it
        // assigns it an action.
        button.setEnabled(false);
        String action = button.getText().toString();
        
        if (action.equals(ACTION_BOOT)) {
            reboot();
        } else if (action.equals(ACTION_RETRY)) {
            reboot();
        } else if (action.equals(ACTION_PAUSE)) {
            mRemoteService.requestPauseDownload();
        } else if (action.equals(ACTION_RESUME)) {
            mRemoteService.requestContinueDownload();
        } else if (action.equals(ACTION_WIFI)) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (action.equals(ACTION_NETWORK)) {
            Intent i = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (action.equals(ACTION_STORAGE)) {
            Intent i = new Intent(Settings.ACTION_MEMORY_CARD_SETTINGS);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else if (action.equals(ACTION_USE_MOBILE)) {
            // Cellular downloads are allowed first, then the paused download is asked to continue.
            mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
            mRemoteService.requestContinueDownload();
        } else {
            // Reached only when a button's text matches none of the ACTION constants.
            throw new RuntimeException("Unknown button action: " + action);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // The default text is the downloader library's string for the state plus a period; the
        // cases below override it only where a custom message is wanted.
        String text = getResources().getText(Helpers.getDownloaderStringResourceIDFromState(newState)) + ".";
        String detail = "";
        
        Log.i(TAG, "Download state: " + text + " (" + newState + ")");
        
        boolean showProgress = true;
        boolean isIndeterminate = false;
        String action = null;
        String action2 = null;
        
        switch (newState) {
        
        case IDownloaderClient.STATE_IDLE:
        case IDownloaderClient.STATE_FETCHING_URL:
        case IDownloaderClient.STATE_CONNECTING:
            // The early states share the downloading text and the Pause button with
            // STATE_DOWNLOADING, but they use an indeterminate bar.
            isIndeterminate = true;
            // intentionally fall through
        
        case IDownloaderClient.STATE_DOWNLOADING:
        case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
        case IDownloaderClient.STATE_PAUSED_ROAMING:
            text = "Downloading game data from the Play Store.";
            detail = "This will only need to be done once.";
            action = ACTION_PAUSE;
            break;
        
        case IDownloaderClient.STATE_COMPLETED:
            text = "Download complete!";
            // The bar is forced full because the completed state can be applied without any
            // progress callback, as onStart does.
            progress.setMax(100);
            progress.setProgress(100);
            action = ACTION_BOOT;
            break;

        case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
            action = ACTION_RESUME;
            break;                
        
        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            action = ACTION_USE_MOBILE;
            action2 = ACTION_WIFI;
            break;
        
        case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            action = ACTION_USE_MOBILE;
            break;

        case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
        case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
            action = ACTION_WIFI;
            break;                
        
        case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            action = ACTION_STORAGE;
            break;                
            
        // Unlicensed and canceled keep the library text and hide the bar, with no button offered.
        case IDownloaderClient.STATE_FAILED_UNLICENSED:
        case IDownloaderClient.STATE_FAILED_CANCELED:
            showProgress = false;
            break;
            
        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            text = "Sorry, the Google Play Store is not responding.";
            showProgress = false;
            action = ACTION_RETRY;
            break;
            
        case IDownloaderClient.STATE_FAILED:
            text = "Sorry, an unknown problem occurred!";
            showProgress = false;
            action = ACTION_RETRY;
            break;
            
        // Unlisted states keep the library text and show an indeterminate bar with no button.
        default:
            isIndeterminate = true;
            break;
        }

        progress.setIndeterminate(isIndeterminate);
        progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        
        if (text == null) {
            label.setVisibility(View.INVISIBLE);
        } else {
            label.setVisibility(View.VISIBLE);
            // The detail goes on a second line; it is empty for most states, which leaves that
            // line blank.
            label.setText(text + System.getProperty("line.separator") + detail);
        }
        
        if (action == null) {
            // INVISIBLE keeps button1's space so the layout does not shift, while an unused
            // button2 is GONE so that button1 centers alone.
            button1.setVisibility(View.INVISIBLE);
        } else {
            button1.setVisibility(View.VISIBLE);
            button1.setText(action);
            button1.setEnabled(true);
        }
        
        if (action2 == null) {
            button2.setVisibility(View.GONE);
        } else {
            button2.setVisibility(View.VISIBLE);
            button2.setText(action2);
            button2.setEnabled(true);
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo p) {
        // Byte counts are shifted right by 8 (divided by 256) to fit ProgressBar's int range, and
        // max and progress shrink alike so the ratio holds, e.g. a total of 100,000,000 bytes
        // gives a max of 390,625.
        progress.setMax((int)(p.mOverallTotal >> 8));
        progress.setProgress((int)(p.mOverallProgress >> 8));
    }
}
