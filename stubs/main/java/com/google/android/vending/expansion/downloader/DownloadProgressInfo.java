/*
 * Stand-in for the Play expansion downloader library (not served by any registry): a small
 * working replacement with the members this app calls. Bytes done and bytes in all.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;

    public DownloadProgressInfo(long overallTotal, long overallProgress) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
    }
}
