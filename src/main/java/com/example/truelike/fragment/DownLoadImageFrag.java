package com.example.truelike.fragment;

import com.example.truelike.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * The image tab of the camera files: the camera's photos, downloaded into
 * FileUtil.IMAGE_FILE_PATH through DownloadManager2 (DownloadVideoListAdapter picks the manager
 * and folder by the tab's class); a row opens the image viewer.
 */
public class DownLoadImageFrag extends DownLoadVideoFrag {

	public DownLoadImageFrag(ArrayList<SDCardFileEntity> list) {
		super(list);
	}
}
