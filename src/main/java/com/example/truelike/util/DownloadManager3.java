package com.example.truelike.util;

/**
 * The download manager of the locked tab (see DownloadManager1).
 */
public class DownloadManager3 extends DownloadManager1 {

	public DownloadManager3(String folder, DownloadListener listener) {
		super(folder, listener);
	}
}
