package com.example.truelike.fragment;

import com.example.truelike.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * The event tab of the camera files: the camera's event videos, downloaded into
 * FileUtil.VIDEO_FILE_PATH through DownloadManager4 (DownloadVideoListAdapter picks the manager
 * and folder by the tab's class).
 */
public class DownLoadPreviewFrag extends DownLoadVideoFrag {

	public DownLoadPreviewFrag(ArrayList<SDCardFileEntity> list) {
		super(list);
	}
}
