package com.example.truelike.fragment;

import com.example.truelike.util.Commend;
import com.example.truelike.util.FileUtil;

/**
 * The downloaded photos: the job of LocalVideoFrag over the image folder, with thumbnails, and a
 * tap opens the image viewer.
 */
public class LocalImageFrag extends LocalVideoFrag {

	@Override
	protected String getFolderPath() {
		return FileUtil.IMAGE_FILE_PATH;
	}

	@Override
	protected boolean isImageTab() {
		return true;
	}

	/** The resume lists the folder again, which is what fresh_Local_Image asks for. */
	@Override
	public void onResume() {
		Commend.fresh_Local_Image = false;
		super.onResume();
	}
}
