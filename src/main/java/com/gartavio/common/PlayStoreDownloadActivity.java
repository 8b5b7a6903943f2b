/*
 * Shows the screen that downloads the app's Play Store expansion file through the downloader
 * library. onCreate builds the views and a client stub tied to PlayStoreDownloadService. onStart
 * connects the stub and starts the service when a download is needed, or reports completion at
 * once when it is not. The service then drives onDownloadStateChanged and onDownloadProgress
 * through the stub. Each state is mapped to a label and up to two buttons, and the text of the
 * pressed button picks the action. Completion and retry hand control back to the boot activity.
 */
package com.gartavio.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Messenger;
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
	 * These strings are both the visible button labels and the keys matched in onButtonPressed.
	 * Changing one changes both.
	 */
	static final String 
		ACTION_BOOT = "Let's go!", 
		ACTION_RETRY = "Retry", 
		ACTION_RESUME = "Resume", 
		ACTION_PAUSE = "Pause",
		ACTION_WIFI = "Wi-Fi settings",
		ACTION_NETWORK = "Network settings",
		ACTION_STORAGE = "Storage settings",
		ACTION_USE_MOBILE = "Use mobile data";
	
	/**
	 * Uses the current display density; at density 2.0, dp2px(20) returns 40.
	 */
	int dp2px(int dps) {
		DisplayMetrics m = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(m);
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, m);
	}
	
	/**
	 * Connected in onStart and disconnected in onStop.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Set only in onServiceConnected. The Pause, Resume and Use mobile data actions call it.
	 */
	private IDownloaderService mRemoteService;
	private ImageView logo;
	private ProgressBar progress;
	private TextView label;
	private Button button1, button2;
	
	/**
	 * Sizes come from the visible frame at creation time. A 720 px wide frame gives side margins
	 * of (720-320)/4 = 100 px; a frame 320 px wide or less gives no margin.
	 */
	private void initializeDownloadUI() {
		Rect r = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		boolean isHorizontal = r.width() > r.height();
		int margin;
		if (r.width() <= 320)
			margin = 0;
		else
			margin = (r.width()- 320)/4;
		int space = dp2px(20);
		
		// Set up all our managed views.
		logo = new ImageView(this);
		logo.setImageResource(GartavioApplication.get(this).logo());
		logo.setAdjustViewBounds(true);
		// A 720 px width caps the logo at 200 + 400/3 = 333 px. Frames narrower than 320 px shrink
		// the cap below 200.
		logo.setMaxWidth(200 + (r.width()- 320)/3);
		logo.setMaxHeight(200 + (r.height()- 320)/3);
		progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		label = new TextView(this);
		label.setSingleLine(false);
		label.setMinLines(3);
		label.setMaxLines(3);
		label.setLines(3);
		label.setGravity(Gravity.CENTER);
		label.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		
		LinearLayout buttonLayout = new LinearLayout(this);
		// In landscape the two buttons sit side by side; otherwise they are stacked.
		buttonLayout.setOrientation(isHorizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		buttonLayout.setGravity(Gravity.CENTER);
		
		button1 = newButton();
		button2 = newButton();
		buttonLayout.addView(button1);
		buttonLayout.addView(button2);
		
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));

		layout.addView(logo);
		layout.addView(progress);
		layout.addView(label);
		layout.addView(buttonLayout);
		
		logo.setPadding(margin, 0, margin, space);
		progress.setPadding(margin, 0, margin, space);
		label.setPadding(0, 0, 0, space/2);
		buttonLayout.setPadding(margin, 0, margin, 0);

		// INVISIBLE keeps the progress bar and first button's space, so the layout doesn't shift
		// when they appear. GONE removes the second button's space until a state needs it.
		progress.setVisibility(View.INVISIBLE);
		button1.setVisibility(View.INVISIBLE);
		button2.setVisibility(View.GONE);
		setContentView(layout);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initializeDownloadUI();
		// The stub relays service messages to this activity's IDownloaderClient callbacks.
		mDownloaderClientStub = DownloaderClientMarshaller
				.CreateStub(this, PlayStoreDownloadService.class);
	}

	@Override
	protected void onStart() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		
		try {
			Intent launchIntent = getIntent();
	        // This intent lets the download notification bring back this screen with the same
	        // action and categories as the original launch.
	        Intent intentToLaunchThisActivityFromNotification = new Intent(this,
	                getClass());
	        intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
	        
	        if (launchIntent.getCategories() != null) {
	            for (String category : launchIntent.getCategories()) {
					intentToLaunchThisActivityFromNotification.addCategory(category);
				}
	        }      	        
	        
	        // FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent that already
	        // exists.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
	        		intentToLaunchThisActivityFromNotification, 
	        		PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	        
	        // For any result other than NO_DOWNLOAD_REQUIRED, the state arrives later through the
	        // stub callbacks.
	        int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
	        		this, pendingIntent, PlayStoreDownloadService.class);
	        
	        Log.i(TAG, "startDownloadServiceIfRequired result: " + startResult);
		
	        // No download needed, so report the completed state directly.
	        if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
	        	onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	/** @see IDownloaderClient */
	@Override
	public void onServiceConnected(Messenger m) {
		// Handing the service this stub's messenger is what lets it send state and progress
		// updates here.
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
		mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}
	
	/**
	 * Finishing this activity keeps Back from returning to the download screen after the boot
	 * activity starts.
	 */
	void reboot() {
		Intent i = new Intent(this, GartavioApplication.get(this).bootActivity());
		startActivity(i);
		finish();
	}
	
	/**
	 * The listener captures the button itself so that onButtonPressed can read its current label.
	 */
	Button newButton() {
		final Button result = new Button(this);
		result.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonPressed(result);
			}});
		return result;
	}
	
	// The button's text tells which action to take.
	void onButtonPressed(Button button) {
		// Disabled at once to block repeated taps. It is re-enabled only when
		// onDownloadStateChanged assigns that button an action again.
		button.setEnabled(false);
		String s = button.getText().toString();
		if (s.equals(ACTION_BOOT)) {
			reboot();				
		}
		else if (s.equals(ACTION_RETRY)) {
			reboot();				
		}
		else if (s.equals(ACTION_PAUSE)) {
			mRemoteService.requestPauseDownload();
		}
		else if (s.equals(ACTION_RESUME)) {
			mRemoteService.requestContinueDownload();
		}
		else if (s.equals(ACTION_WIFI)) {
			Intent i = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		else if (s.equals(ACTION_NETWORK)) {
			Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);		
		}
		else if (s.equals(ACTION_STORAGE)) {
			Intent i = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		else if (s.equals(ACTION_USE_MOBILE)) {
			// Allows cellular data and then resumes in one tap.
			mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
			mRemoteService.requestContinueDownload();
		}
		else throw new RuntimeException("Unknown button action: " + s);
	}
	
	/** @see IDownloaderClient */
	@Override
	public void onDownloadStateChanged(int state) {
		// Defaults are a determinate, visible progress bar, no buttons and an empty second label
		// line. Each case overrides only what differs.
		boolean indeterminate = false, showProgress = true;
		String sLabel, sDone = "", sAction1 = null, sAction2 = null;
		// The library's label for the state is the default; some cases below replace it with
		// custom text.
		sLabel = getResources().getText(Helpers.getDownloaderStringResourceIDFromState(state)) + ".";

		Log.i(TAG, "Download state: " + sLabel + " (" + state + ")");
		
		switch (state) {
		case IDownloaderClient.STATE_IDLE:
		case IDownloaderClient.STATE_FETCHING_URL:
		case IDownloaderClient.STATE_CONNECTING:
			// The connecting states share the downloading label and Pause button but show an
			// indeterminate bar.
			indeterminate = true;
			// fall through
		case IDownloaderClient.STATE_DOWNLOADING:
		case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
		case IDownloaderClient.STATE_PAUSED_ROAMING:
			sLabel = "Downloading game data from the Play Store.";
			sDone = "This will only need to be done once.";
			sAction1 = ACTION_PAUSE;
			break;
			
		// Also reached directly from onStart when nothing needs downloading; the bar is forced
		// full.
		case IDownloaderClient.STATE_COMPLETED:
			sLabel = "Download complete!";
			progress.setMax(100);
			progress.setProgress(100);
			sAction1 = ACTION_BOOT;
			break;
			
		case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			sAction1 = ACTION_RESUME;
			break;
			
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			sAction1 = ACTION_USE_MOBILE;
			sAction2 = ACTION_WIFI;
			break;
			
		case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
			sAction1 = ACTION_USE_MOBILE;
			break;
			
		case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
		case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
			sAction1 = ACTION_WIFI;
			break;
			
		case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
		case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
			sAction1 = ACTION_STORAGE;
			break;
			
		// Keeps the library label but hides the progress bar and offers no button.
		case IDownloaderClient.STATE_FAILED_UNLICENSED:
		case IDownloaderClient.STATE_FAILED_CANCELED:
			showProgress = false;
			break;
			
		case IDownloaderClient.STATE_FAILED_FETCHING_URL:
			sLabel = "Sorry, the Google Play Store is not responding.";
			showProgress = false;
			sAction1 = ACTION_RETRY;
			break;
			
		case IDownloaderClient.STATE_FAILED:
			sLabel = "Sorry, an unknown problem occurred!";
			showProgress = false;
			sAction1 = ACTION_RETRY;
			break;
			
		// An unlisted state keeps the library label, shows an indeterminate bar and offers no
		// buttons.
		default:
			indeterminate = true;
			break;
		}

		// Reflect the new state in the UI.
		progress.setIndeterminate(indeterminate);
		progress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
		if (sLabel == null) {
			label.setVisibility(View.INVISIBLE);
		} else {
			label.setVisibility(View.VISIBLE);
			// The second line is sDone, which is empty except while a download is in progress.
			label.setText(sLabel + System.getProperty("line.separator") + sDone);
		}
		if (sAction1 == null) {
			button1.setVisibility(View.INVISIBLE);
		} else {
			button1.setVisibility(View.VISIBLE);
			button1.setText(sAction1);
			button1.setEnabled(true);
		}

		if (sAction2 == null) {
			button2.setVisibility(View.GONE);
		} else {
			button2.setVisibility(View.VISIBLE);
			button2.setText(sAction2);
			button2.setEnabled(true);
		}

	}
	
	/** @see IDownloaderClient */
	@Override
	public void onDownloadProgress(DownloadProgressInfo p) {
		// Shifting right by 8 divides both byte counts by 256 so that large files fit in the int
		// range of ProgressBar. A 314,572,800-byte total becomes 1,228,800, and the ratio between
		// progress and total stays the same.
		progress.setMax((int) (p.mOverallTotal >> 8));
		progress.setProgress((int) (p.mOverallProgress >> 8));
	}
}
