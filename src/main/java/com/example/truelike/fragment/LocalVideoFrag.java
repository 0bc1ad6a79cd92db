/*
 * Lists the files of one phone folder, sorted newest first, and opens a tapped file in the image
 * viewer or the system video player. While select mode is on, a tap instead adds or removes the
 * file's absolute path in Commend.deleteFileList. That list is shared with the other local tabs.
 * The folder is read again on each resume and after deleteUpdate.
 */
package com.example.truelike.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.truelike.activity.ImagePager2Activity;
import com.example.truelike.util.Commend;
import com.example.truelike.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zxkj.rorocamtm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The downloaded videos, newest first. The image and locked tabs do the same over their own
 * folders and extend this class. In select mode a tap toggles a file; a file is selected while its
 * absolute path is in Commend.deleteFileList, which MainActivity deletes from.
 */
public class LocalVideoFrag extends Fragment {

	private ArrayList<File> fileList = new ArrayList<File>();
	private boolean isSelect = false;
	private LocalFileAdapter adapter;
	/**
	 * Taken from the inflated view in onCreateView; openFile needs it to build its intents.
	 */
	private Context context;

	/** The folder this tab lists. */
	protected String getFolderPath() {
		return FileUtil.VIDEO_FILE_PATH;
	}

	/** Image tabs show thumbnails and open the image viewer; the others open the system player. */
	protected boolean isImageTab() {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.local_file_list, container, false);
		context = view.getContext();
		ListView listView = (ListView) view.findViewById(R.id.local_file_list);
		listView.setEmptyView(view.findViewById(R.id.local_file_empty));
		adapter = new LocalFileAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position indexes fileList directly, because the adapter rows follow
				// fileList's order.
				if (isSelect) {
					String path = fileList.get(position).getAbsolutePath();
					if (Commend.deleteFileList.contains(path)) {
						Commend.deleteFileList.remove(path);
					} else {
						Commend.deleteFileList.add(path);
					}
					// Redraws the rows so the row's checkbox matches the list.
					adapter.notifyDataSetChanged();
				} else {
					openFile(position);
				}
			}
		});
		return view;
	}

	/** Files may have been downloaded or deleted while another screen was shown. */
	@Override
	public void onResume() {
		super.onResume();
		loadFiles();
	}

	private void loadFiles() {
		fileList.clear();
		// listFiles returns null when the folder is missing or cannot be read; the list then stays
		// empty and the empty view shows.
		File[] files = new File(getFolderPath()).listFiles();
		if (files != null) {
			for (File f : files) {
				// Subfolders are skipped.
				if (f.isFile()) {
					fileList.add(f);
				}
			}
		}
		// Newest comes first: if a was modified at 2000 and b at 1000, compare returns -1 and a
		// goes first. Equal times fall back to reverse name order, so "b.mp4" comes before
		// "a.mp4".
		Collections.sort(fileList, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				if (a.lastModified() != b.lastModified()) {
					return a.lastModified() > b.lastModified() ? -1 : 1;
				}
				return b.getName().compareTo(a.getName());
			}
		});
		notifyList();
	}

	private void notifyList() {
		// The select methods and loadFiles may run before onCreateView has created the adapter.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void openFile(int position) {
		if (isImageTab()) {
			String[] urls = new String[fileList.size()];
			for (int i = 0; i < urls.length; i++) {
				urls[i] = "file://" + fileList.get(i).getAbsolutePath();
			}
			Intent intent = new Intent(context, ImagePager2Activity.class);
			intent.putExtra("dataArray", urls);
			intent.putExtra("dataPosition", position);
			startActivity(intent);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(fileList.get(position)), "video/*");
			startActivity(intent);
		}
	}

	public void setSelect() {
		isSelect = true;
		notifyList();
	}

	/** Leaves select mode and drops this tab's files from the delete list. */
	public void setCancer() {
		isSelect = false;
		// Only this tab's paths are removed; files selected in other tabs stay selected.
		for (File f : fileList) {
			Commend.deleteFileList.remove(f.getAbsolutePath());
		}
		notifyList();
	}

	public void setSelectAll() {
		isSelect = true;
		for (File f : fileList) {
			String path = f.getAbsolutePath();
			// The contains check keeps each path in the list at most once, so a single remove on
			// tap or cancel deselects it.
			if (!Commend.deleteFileList.contains(path)) {
				Commend.deleteFileList.add(path);
			}
		}
		notifyList();
	}

	/** After a delete: lists the folder again, out of select mode. */
	public void deleteUpdate() {
		// Select mode is cleared before the reload, so the rows come back without checkboxes.
		isSelect = false;
		loadFiles();
	}

	class LocalFileAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return fileList.size();
		}

		@Override
		public Object getItem(int position) {
			return fileList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_file_item, parent, false);
			}
			File f = fileList.get(position);
			String path = f.getAbsolutePath();
			CheckBox check = (CheckBox) convertView.findViewById(R.id.local_item_check);
			// GONE rather than INVISIBLE frees the checkbox's space outside select mode.
			check.setVisibility(isSelect ? View.VISIBLE : View.GONE);
			check.setChecked(Commend.deleteFileList.contains(path));
			ImageView thumb = (ImageView) convertView.findViewById(R.id.local_item_thumb);
			if (isImageTab()) {
				thumb.setVisibility(View.VISIBLE);
				// Recycled rows are rebound on each call, so the thumbnail request is made again
				// each time the row is shown.
				ImageLoader.getInstance().displayImage("file://" + path, thumb);
			} else {
				// Hiding the view keeps a recycled image row from showing a stale thumbnail in
				// another tab.
				thumb.setVisibility(View.GONE);
			}
			((TextView) convertView.findViewById(R.id.local_item_name)).setText(f.getName());
			((TextView) convertView.findViewById(R.id.local_item_size)).setText(Formatter.formatFileSize(parent.getContext(), f.length()));
			return convertView;
		}
	}
}
