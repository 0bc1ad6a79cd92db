package com.example.truelike.util;

/**
 * The download manager of the image tab (see DownloadManager1).
 */
public class DownloadManager2 extends DownloadManager1 {

	public DownloadManager2(String folder, DownloadListener listener) {
		super(folder, listener);
	}
}
