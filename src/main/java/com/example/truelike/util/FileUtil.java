package com.example.truelike.util;

import android.os.Environment;

/**
 * The phone's folders for downloaded camera files, one for each local tab. Each path ends in '/',
 * so a file's local name is the path less the folder.
 */
public class FileUtil {
	private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/DashCamera/";
	public static final String VIDEO_FILE_PATH = ROOT_PATH + "Video/";
	public static final String IMAGE_FILE_PATH = ROOT_PATH + "Image/";
	public static final String LOCKED_FILE_PATH = ROOT_PATH + "Locked/";
}
