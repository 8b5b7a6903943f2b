/*
 * Stand-in for the Play expansion downloader library (not served by any registry): a small
 * working replacement with the members this app calls. No licence server is rebuilt, so the
 * licence check refuses every start and every continue, and nothing is downloaded.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    /** The download flags are kept in these preferences under this key. */
    public static final String PREFERENCES = "downloader", FLAGS = "flags";

    private int state = IDownloaderClient.STATE_IDLE;
    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startDownload();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit().putInt(FLAGS, msg.arg1).apply();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    client = msg.replyTo;
                    setState(state);
                    break;
            }
        }
    });

    /** The app's licence key, for the licence check. */
    public abstract String getPublicKey();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startDownload();
        return START_NOT_STICKY;
    }

    /** A download begins only after the licence check, which has no server and refuses. */
    void startDownload() {
        Log.w(TAG, "Licence check refused for key " + getPublicKey());
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }

    /** Keeps the state and sends it to the client, if one is connected. */
    void setState(int newState) {
        state = newState;
        if (client == null) {
            return;
        }
        try {
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
        } catch (RemoteException e) {
            Log.w(TAG, "Client is gone", e);
            client = null;
        }
    }
}
