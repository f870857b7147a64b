package com.zenvevel.viva.util;

import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs queued download tasks one at a time, in order. Listeners hear true when it starts working
 * and false when its queue is empty; while hidden it reports false.
 */
public class DownloadThread extends Thread {

	private LinkedBlockingQueue<DownloadTask> queue = new LinkedBlockingQueue<DownloadTask>();
	private Vector<DownloadThreadListener> listeners = new Vector<DownloadThreadListener>();
	private boolean downloading = false;
	private boolean hidden = false;

	@Override
	public void run() {
		try {
			while (true) {
				DownloadTask task = queue.take();
				setDownloading(true);
				task.run();
				if (queue.isEmpty()) {
					setDownloading(false);
				}
			}
		} catch (InterruptedException e) {
			// the thread ends
		}
	}

	public void enqueueDownload(DownloadTask task) {
		queue.add(task);
	}

	public void AddDownloadThreadListener(DownloadThreadListener dtl) {
		listeners.add(dtl);
	}

	public synchronized void hideDownloading(boolean hide) {
		hidden = hide;
		report();
	}

	private synchronized void setDownloading(boolean isDownloading) {
		if (downloading != isDownloading) {
			downloading = isDownloading;
			report();
		}
	}

	private void report() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).handleDownloadThreadUpdate(downloading && !hidden);
		}
	}
}
