package com.example.truelike.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads camera files one after another on its own thread. Each download tab has its own
 * manager (video 1, image 2, locked 3, event 4); the flags are shared by all of them.
 * isDownloading is true while any download runs; setting shutDownAll stops every running
 * download (its partial file is deleted and it reports failure) and the flag is cleared when
 * the next download starts.
 */
public class DownloadManager1 {
	private static final String TAG = "DownloadManager";

	public static boolean isDownloading = false;
	public static boolean shutDownAll = false;
	private static int running = 0;

	/**
	 * Called on the download thread. index is the file's place in the order it was added.
	 */
	public interface DownloadListener {
		void onStart(int index);

		void onProgress(int index, int percent);

		void onDone(int index);

		void onFailed(int index);

		void onAllDone();
	}

	private String folder;
	private DownloadListener listener;
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> names = new ArrayList<String>();

	/**
	 * folder ends in '/'; each file is saved there under its local name.
	 */
	public DownloadManager1(String folder, DownloadListener listener) {
		this.folder = folder;
		this.listener = listener;
	}

	/**
	 * path is the file's path on the camera's HTTP root.
	 */
	public void add(String path, String localname) {
		paths.add(path);
		names.add(localname);
	}

	/**
	 * Downloads the added files in order and stops at the first failure.
	 */
	public void start() {
		new Thread() {
			@Override
			public void run() {
				begin();
				try {
					for (int i = 0; i < paths.size(); i++) {
						final int index = i;
						listener.onStart(index);
						boolean ok = fetch(paths.get(i), new File(folder, names.get(i)), new ProgressListener() {
							@Override
							public void onProgress(int percent) {
								listener.onProgress(index, percent);
							}
						});
						if (!ok) {
							listener.onFailed(index);
							return;
						}
						listener.onDone(index);
					}
					listener.onAllDone();
				} finally {
					end();
				}
			}
		}.start();
	}

	/** Marks one more download as running; the first one clears a stop left from before. */
	public static synchronized void begin() {
		if (running == 0) {
			shutDownAll = false;
		}
		running++;
		isDownloading = true;
	}

	public static synchronized void end() {
		running--;
		isDownloading = running > 0;
	}

	public interface ProgressListener {
		void onProgress(int percent);
	}

	/**
	 * Fetches HttpUtils.ROOT + path into dest (its folder is made when missing), reporting the
	 * percent when it changes. Returns false, with dest deleted, on any failure or when
	 * shutDownAll is set.
	 */
	public static boolean fetch(String path, File dest, ProgressListener progress) {
		HttpURLConnection conn = null;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			dest.getParentFile().mkdirs();
			conn = (HttpURLConnection) new URL((HttpUtils.ROOT + path).replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				out = new FileOutputStream(dest);
				byte[] buf = new byte[8192];
				long done = 0;
				int last = -1;
				int n;
				while (!shutDownAll && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					int percent = total > 0 ? (int) (done * 100 / total) : 0;
					if (percent != last && progress != null) {
						last = percent;
						progress.onProgress(percent);
					}
				}
				in.close();
				ok = !shutDownAll;
			}
		} catch (Exception e) {
			Log.e(TAG, "download " + path + " failed", e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		if (!ok) {
			dest.delete();
		}
		return ok;
	}
}
