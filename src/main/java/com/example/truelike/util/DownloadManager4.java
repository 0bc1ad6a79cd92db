package com.example.truelike.util;

/**
 * The download manager of the event tab (see DownloadManager1).
 */
public class DownloadManager4 extends DownloadManager1 {

	public DownloadManager4(String folder, DownloadListener listener) {
		super(folder, listener);
	}
}
