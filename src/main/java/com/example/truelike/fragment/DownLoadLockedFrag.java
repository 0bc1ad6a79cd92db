package com.example.truelike.fragment;

import com.example.truelike.vo.SDCardFileEntity;

import java.util.ArrayList;

/**
 * The locked tab of the camera files: the camera's locked videos, downloaded into
 * FileUtil.LOCKED_FILE_PATH through DownloadManager3 (DownloadVideoListAdapter picks the manager
 * and folder by the tab's class).
 */
public class DownLoadLockedFrag extends DownLoadVideoFrag {

	public DownLoadLockedFrag(ArrayList<SDCardFileEntity> list) {
		super(list);
	}
}
