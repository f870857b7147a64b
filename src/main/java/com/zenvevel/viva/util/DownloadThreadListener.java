package com.zenvevel.viva.util;

/**
 * Listeners are registered through OfflineStorageManager.addDownloadListener.
 */
public interface DownloadThreadListener {
	//notification of downloading status change
	void handleDownloadThreadUpdate(boolean isDownloading);
}
