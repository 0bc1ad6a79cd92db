/*
 * Binds one download tab's rows and runs their downloads. getView builds one view per position and
 * keeps it, rebinding check box, size, time, progress and thumbnail from the entity each time.
 * Tapping an image row opens ImagePager2Activity over all image rows. batchDownload picks the
 * chosen positions not yet downloaded and queues them on the manager class that fits the
 * fragment's tab. Its listener writes each result into the entity and the downloadfileinfo table
 * and reports to the fragment's handler.
 */
package com.example.truelike.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.truelike.activity.ImagePager2Activity;
import com.example.truelike.fragment.DownLoadImageFrag;
import com.example.truelike.fragment.DownLoadLockedFrag;
import com.example.truelike.fragment.DownLoadPreviewFrag;
import com.example.truelike.fragment.DownLoadVideoFrag;
import com.example.truelike.util.DownloadManager1;
import com.example.truelike.util.DownloadManager2;
import com.example.truelike.util.DownloadManager3;
import com.example.truelike.util.DownloadManager4;
import com.example.truelike.util.FileUtil;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.example.truelike.vo.SDCardFileEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of one download tab. Each position keeps its own row view in indexMap, so initIndexMap
 * must run after the list shrinks. Downloads report to the fragment's handler: 4 progress (arg1
 * position, arg2 percent), 8 failure, 9 all done. downloadStatus: 1 downloading, 3 downloaded.
 */
public class DownloadVideoListAdapter extends BaseAdapter {

	/**
	 * The fragment's list itself, kept by reference.
	 */
	public ArrayList<SDCardFileEntity> listViewdatas;
	private DownLoadVideoFrag frag;
	private Context context;
	private Handler handler;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private LayoutInflater inflater;
	/**
	 * Maps a position to its row view; convertView is never reused, so a position always gets back
	 * the view, and its holder's uri, it had last time.
	 */
	private HashMap<Integer, View> indexMap = new HashMap<Integer, View>();

	public DownloadVideoListAdapter(DownLoadVideoFrag frag, ArrayList<SDCardFileEntity> list, Handler handler, ImageLoader imageLoader) {
		this.frag = frag;
		this.context = frag.getActivity();
		this.listViewdatas = list;
		this.handler = handler;
		this.imageLoader = imageLoader;
		inflater = LayoutInflater.from(context);
		// Stub while loading, ic_empty for an empty uri, picture_no when loading fails; memory and
		// disc caches spare a refetch on rebind.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_empty)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.picture_no)
				.cacheInMemory(true).cacheOnDisc(true).build();
	}

	public void setListView(ListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only image rows open the viewer; a tap on any other row does nothing.
				if ("1".equals(listViewdatas.get(position).getType())) {
					openImage(position);
				}
			}
		});
	}

	/** Opens the viewer on every image row: the local file when downloaded, NOIMAGE when not. */
	private void openImage(int position) {
		ArrayList<String> urls = new ArrayList<String>();
		int current = 0;
		for (int i = 0; i < listViewdatas.size(); i++) {
			SDCardFileEntity en = listViewdatas.get(i);
			if (!"1".equals(en.getType())) {
				continue;
			}
			// current counts image rows only: rows of types 2, 1, 2, 1 give two urls, and a tap on
			// position 3 opens the viewer at 1.
			if (i == position) {
				current = urls.size();
			}
			if (en.getDownloadStatus() == 3) {
				urls.add("file://" + FileUtil.IMAGE_FILE_PATH + en.getLocalname());
			} else {
				// Each image row adds exactly one entry, downloaded or not, so indexes stay in
				// step with the image rows.
				urls.add("NOIMAGE");
			}
		}
		Intent intent = new Intent(context, ImagePager2Activity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArray("dataArray", urls.toArray(new String[urls.size()]));
		bundle.putInt("dataPosition", current);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	public void initIndexMap() {
		indexMap.clear();
	}

	@Override
	public int getCount() {
		return listViewdatas.size();
	}

	@Override
	public Object getItem(int position) {
		return listViewdatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = indexMap.get(position);
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.download_list_item, parent, false);
			holder = new ViewHolder();
			holder.check = (CheckBox) view.findViewById(R.id.down_item_check);
			holder.thumb = (ImageView) view.findViewById(R.id.down_item_thumb);
			holder.name = (TextView) view.findViewById(R.id.down_item_name);
			holder.size = (TextView) view.findViewById(R.id.down_item_size);
			holder.time = (TextView) view.findViewById(R.id.down_item_time);
			holder.progressLayout = (LinearLayout) view.findViewById(R.id.down_item_progress_layout);
			holder.progress = (ProgressBar) view.findViewById(R.id.down_item_progress);
			holder.percent = (TextView) view.findViewById(R.id.down_item_percent);
			holder.downloaded = (TextView) view.findViewById(R.id.down_item_downloaded);
			view.setTag(holder);
			indexMap.put(position, view);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final SDCardFileEntity en = listViewdatas.get(position);
		holder.check.setChecked(en.isSelect());
		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The entity holds the check state: the box shows it at each bind and a click
				// writes it back, then message 2 tells the handler which position changed.
				en.setSelect(((CheckBox) v).isChecked());
				Message msg = new Message();
				msg.what = 2;
				msg.arg1 = position;
				handler.sendMessage(msg);
			}
		});
		holder.name.setText(en.getName());
		holder.size.setText(formatSize(en.getSize()));
		holder.time.setText(en.getTime());
		// Status 1 shows the bar with the entity's progress; any other status hides it.
		if (en.getDownloadStatus() == 1) {
			holder.progressLayout.setVisibility(View.VISIBLE);
			holder.progress.setProgress(en.getDownProgress());
			holder.percent.setText(en.getDownProgress() + "%");
		} else {
			holder.progressLayout.setVisibility(View.GONE);
		}
		holder.downloaded.setVisibility(en.getDownloadStatus() == 3 ? View.VISIBLE : View.GONE);
		showThumb(holder, en);
		return view;
	}

	private void showThumb(ViewHolder holder, SDCardFileEntity en) {
		if (!"1".equals(en.getType())) {
			// Cleared so a later image bind on this holder is not taken for a repeat.
			holder.uri = null;
			holder.thumb.setImageResource(R.drawable.down_video_thumb);
			return;
		}
		// A downloaded image loads from its local file, any other from the camera through
		// HttpUtils.ROOT.
		String uri = en.getDownloadStatus() == 3 ? "file://" + FileUtil.IMAGE_FILE_PATH + en.getLocalname()
				: HttpUtils.ROOT + en.getPath();
		// Skips the reload when the holder already shows this uri, so progress redraws don't
		// refetch; a change of status to 3 changes the uri and reloads.
		if (uri.equals(holder.uri)) {
			return;
		}
		holder.uri = uri;
		// displayImage needs an initialised loader, so without one the placeholder is shown.
		if (imageLoader.isInited()) {
			imageLoader.displayImage(uri, holder.thumb, options);
		} else {
			holder.thumb.setImageResource(R.drawable.ic_empty);
		}
	}

	private String formatSize(String size) {
		try {
			// Size is bytes as text: 5242880 becomes 5 before df2 formats it; text that is not a
			// number, or null, is shown unchanged.
			return frag.df2.format(Long.parseLong(size) / 1024.0 / 1024.0) + "MB";
		} catch (Exception e) {
			return size;
		}
	}

	/**
	 * Downloads the rows at the given positions one after another through this tab's manager;
	 * rows already downloaded are skipped.
	 */
	public void batchDownload(ArrayList<String> positions) {
		final ArrayList<Integer> rows = new ArrayList<Integer>();
		final ArrayList<SDCardFileEntity> items = new ArrayList<SDCardFileEntity>();
		for (int i = 0; i < positions.size(); i++) {
			// Positions arrive as text; a position outside the list throws.
			int pos = Integer.valueOf(positions.get(i));
			SDCardFileEntity en = listViewdatas.get(pos);
			// rows and items are filled together, so one index gives a file's row and its entity,
			// in the same order as the add calls below.
			if (en.getDownloadStatus() != 3) {
				rows.add(pos);
				items.add(en);
			}
		}
		// With nothing left to fetch, 9 is reported at once and no manager is made.
		if (items.isEmpty()) {
			handler.sendEmptyMessage(9);
			return;
		}
		final TableDownloadFileInfoUtil util = new TableDownloadFileInfoUtil(context);
		DownloadManager1.DownloadListener listener = new DownloadManager1.DownloadListener() {
			@Override
			public void onStart(int index) {
				// Message 7 shows the fragment's dialog for this file; 8 or the end closes it.
				Message msg = new Message();
				msg.what = 7;
				msg.arg1 = rows.get(index);
				handler.sendMessage(msg);
			}

			@Override
			public void onProgress(int index, int percent) {
				// Status 1 from the first progress on makes getView show the bar.
				items.get(index).setDownloadStatus(1);
				sendProgress(rows.get(index), percent);
			}

			@Override
			public void onDone(int index) {
				SDCardFileEntity en = items.get(index);
				// The table row is written first; the local name is the file name passed to add,
				// which openImage and showThumb join to IMAGE_FILE_PATH.
				util.insert(en.getName(), en.getTime(), en.getSize(), en.getName());
				en.setLocalname(en.getName());
				en.setDownloadStatus(3);
				sendProgress(rows.get(index), 100);
			}

			@Override
			public void onFailed(int index) {
				SDCardFileEntity en = items.get(index);
				// Back to 0 with no progress, so the row shows as not downloaded and a later batch
				// takes it again.
				en.setDownloadStatus(0);
				en.setDownProgress(0);
				handler.sendEmptyMessage(8);
			}

			@Override
			public void onAllDone() {
				// Posted to the handler, so the dismiss runs on the handler's thread rather than
				// the one calling onAllDone.
				handler.post(new Runnable() {
					@Override
					public void run() {
						frag.loadingDialog.dismiss();
					}
				});
				handler.sendEmptyMessage(9);
			}
		};
		DownloadManager1 manager;
		// The image tab saves under IMAGE_FILE_PATH, the locked tab under LOCKED_FILE_PATH, the
		// preview tab and any other under VIDEO_FILE_PATH.
		if (frag instanceof DownLoadImageFrag) {
			manager = new DownloadManager2(FileUtil.IMAGE_FILE_PATH, listener);
		} else if (frag instanceof DownLoadLockedFrag) {
			manager = new DownloadManager3(FileUtil.LOCKED_FILE_PATH, listener);
		} else if (frag instanceof DownLoadPreviewFrag) {
			manager = new DownloadManager4(FileUtil.VIDEO_FILE_PATH, listener);
		} else {
			manager = new DownloadManager1(FileUtil.VIDEO_FILE_PATH, listener);
		}
		for (int i = 0; i < items.size(); i++) {
			manager.add(items.get(i).getPath(), items.get(i).getName());
		}
		// Started only after every file is queued.
		manager.start();
	}

	private void sendProgress(int position, int percent) {
		Message msg = new Message();
		msg.what = 4;
		msg.arg1 = position;
		msg.arg2 = percent;
		handler.sendMessage(msg);
	}

	static class ViewHolder {
		CheckBox check;
		ImageView thumb;
		TextView name, size, time, percent, downloaded;
		LinearLayout progressLayout;
		ProgressBar progress;
		String uri;
	}
}
