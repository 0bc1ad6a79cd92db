package com.example.truelike.fragment;

import com.example.truelike.util.FileUtil;

/**
 * The downloaded locked videos: the job of LocalVideoFrag over the locked folder.
 */
public class LocalLockedFrag extends LocalVideoFrag {

	@Override
	protected String getFolderPath() {
		return FileUtil.LOCKED_FILE_PATH;
	}
}
