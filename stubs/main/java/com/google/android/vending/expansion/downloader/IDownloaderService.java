/*
 * Stand-in for the Play expansion downloader library (not served by any registry): a small
 * working replacement with the members this app calls. What a client asks of the service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** The client's messenger, to which the service then sends its state and progress. */
    void onClientUpdated(Messenger clientMessenger);
}
