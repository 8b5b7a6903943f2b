package com.gartavio.common;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/** The expansion file download service, with this app's licence key. */
public class PlayStoreDownloadService extends DownloaderService {
	@Override
	public String getPublicKey() {
		return GartavioApplication.get(this).getPublicKey();
	}
}
