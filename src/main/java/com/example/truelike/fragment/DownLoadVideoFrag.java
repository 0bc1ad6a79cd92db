/*
 * Shows a list of remote video file entries, marks the ones already recorded in the local download
 * table, and lets the user select entries to batch-download or delete. The selection lives in
 * selectItem as string positions into fileList. The adapter reports check changes and download
 * progress back through the handler, and the two buttons act on the current selection. Deletion
 * runs on a worker thread that sends one HTTP request per selected position, rebuilds fileList and
 * posts message 3 or 10, so the handler updates the adapter, dialog and menu on the main thread.
 */
package com.example.truelike.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.example.truelike.adapter.DownloadVideoListAdapter;
import com.example.truelike.util.HttpUtils;
import com.example.truelike.util.TableDownloadFileInfoUtil;
import com.example.truelike.view.xToast;
import com.example.truelike.vo.SDCardFileEntity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.zxkj.rorocamtm.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DownLoadVideoFrag extends Fragment {

	public ListView listview;
	public DownloadVideoListAdapter adapter;
	public View view;
	public DownLoadImageHandler handler;
	public DecimalFormat df2 = new DecimalFormat("###.00");
	/**
	 * Shared Universal Image Loader instance, handed both to the adapter and to the scroll
	 * listener that pauses loading.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	public ArrayList<SDCardFileEntity> fileList;

	public Context context;
	/**
	 * Positions are held as decimal strings, so remove(String) deletes by value rather than by
	 * index.
	 */
	public ArrayList<String> selectItem;// 记录所选择的Item的位置

	public ImageView downloadBtn, deleteBtn; 
	public ProgressDialog loadingDialog;
	public LinearLayout downlayout;
	public TextView downloadselectnumber;
	private TextView nofileview;

	public DownLoadVideoFrag(ArrayList<SDCardFileEntity> fileList) {
		this.fileList = fileList;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.download_listview, container, false);

		listview = (ListView) view.findViewById(R.id.downloadlistview);
		context = view.getContext();
		// Built on the main thread inside onCreateView, so the no-argument constructor binds it to
		// the main looper and messages posted from the delete worker run there.
		handler = new DownLoadImageHandler();

		downlayout = (LinearLayout) view.findViewById(R.id.down_menu);
		downloadBtn = (ImageView) view.findViewById(R.id.downloadBtn);
		deleteBtn = (ImageView) view.findViewById(R.id.deleteBtn);
		downloadselectnumber = (TextView) view
				.findViewById(R.id.downloadselectnumber);
		nofileview = (TextView) view.findViewById(R.id.nofileview);

		// Runs before the adapter is created, so entries already in the download table show status
		// 3 on first display.
		initDataList();

		Log.i("downloadImageFramg", String.valueOf(fileList.size()));

		TextView nofile = (TextView) view.findViewById(R.id.nofileview);
		// The empty-list label stays visible only when fileList is empty; handler case 3 shows it
		// again once deletion leaves nothing.
		if (fileList.size() > 0) {
			nofile.setVisibility(View.GONE);
		}
		if (fileList.size() > 0) {
			nofileview.setVisibility(View.GONE);
		}
		adapter = new DownloadVideoListAdapter(DownLoadVideoFrag.this,
				fileList, handler, imageLoader);
		adapter.setListView(listview);
		listview.setAdapter(adapter);
		listview.setOnScrollListener(new PauseOnScrollListener(imageLoader,
				true, true));

		selectItem = new ArrayList<String>();

		setDeletBtnOnclick();
		setDownloadBtnOnclick();

		return view;
	}

	/**
	 * Each call builds a fresh spinner dialog and replaces loadingDialog; the back key can cancel
	 * it.
	 */
	public void initDialog() {
		loadingDialog = new ProgressDialog(context);
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(true);
		loadingDialog.setCanceledOnTouchOutside(false); // 是否外部点击取消对话框.
	}

	/**
	 * Matches each entry against the table by its name and time joined together, for example name
	 * "clip.mp4" with time "1200" gives key "clip.mp4" + "1200". Matching entries get status 3 and
	 * the stored local name, and they are changed in place in the shared list.
	 */
	public void initDataList() {
		TableDownloadFileInfoUtil util = new TableDownloadFileInfoUtil(context);
		List<String> list = util.query();
		for (int i = 0; i < fileList.size(); i++) {
			SDCardFileEntity entity = fileList.get(i);
			String name = entity.getName();
			String time = entity.getTime();
			if (list.contains(name + time)) {
				entity.setDownloadStatus(3);
				entity.setLocalname(util.queryLocalName(name, time));
			}
		}
	}

	public void setDeletBtnOnclick() {
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 选择多个删除
				LayoutInflater factory = LayoutInflater.from(context);
				final View dview = factory.inflate(R.layout.notice_dialog, null);
				TextView t1 = (TextView) dview.findViewById(R.id.dialog_title1);
				t1.setText(context.getResources().getString(R.string.confirm_delete_file));
				// The positive button carries the cancel text and does nothing; the negative
				// button carries the confirm text and starts deletion.
				new AlertDialog.Builder(context)
						.setTitle(null)
						.setView(dview)
						.setPositiveButton(context.getResources().getString(R.string.cancer),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton(context.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// 开启删除的等待dialog；

										initDialog();

										loadingDialog.show();
										loadingDialog
												.setMessage(context.getResources().getString(R.string.operation_wait));

										// The HTTP calls block, so they run on a worker; the
										// spinner shown here is dismissed by handler case 3 or 10.
										new Thread(new deleteThread()).start();

									}
								}).show();

			}
		});

	}

	class deleteThread extends Thread {
		/**
		 * The status of the file last asked for. With nothing selected nothing is deleted, which
		 * sends message 10 (delete failed).
		 */
		private int result = -1;
		/** Positions the camera refused to delete; they stay in the list. */
		private ArrayList<String> failed = new ArrayList<String>();

		@Override
		public void run() {

			Looper.prepare();

			for (int i = 0; i < selectItem.size(); i++) {

				String index = selectItem.get(i);
				// Parses the stored string back into an index into the current fileList.
				SDCardFileEntity en = fileList.get(Integer.valueOf(index));

				String path = en.getPath();

				// Fills the FileNameXXX placeholder with the entry's path and FileTypeXXX with
				// "0".
				String url = HttpUtils.deleteOneFile.replace("FileNameXXX",
						path).replace("FileTypeXXX", "0");

				String reply = HttpUtils.submitGetData(url);
				JSONObject o = JSONObject.parseObject(reply);
				// An empty reply (no answer from the camera) counts as a refusal.
				result = o == null ? -1 : o.getIntValue("status");
				// Only status 0 counts as deleted; any other value keeps the position in the list.
				if (result != 0) {
					failed.add(index);
				}

			}
			// A partial success counts as success. With 3 selected and 1 refused, 1 < 3, so the
			// list is rebuilt without the other 2 and message 3 is sent. With all 3 refused, 3 < 3
			// is false and message 10 is sent while the list is unchanged.
			if (failed.size() < selectItem.size()) {
				// 删除成功
				ArrayList<SDCardFileEntity> newlist = new ArrayList<SDCardFileEntity>();

				for (int i = 0; i < fileList.size(); i++) {
					SDCardFileEntity en = fileList.get(i);
					// Positions refer to the old list, so the new list is built in a single pass
					// before fileList is replaced.
					if (!selectItem.contains(String.valueOf(i)) || failed.contains(String.valueOf(i))) {
						newlist.add(en);
					}

				}

				fileList = newlist;

				Message me = new Message();
				me.what = 3;
				handler.sendMessage(me);

				// Cleared because the stored positions no longer match indices in the rebuilt
				// list.
				selectItem.clear();

			} else {
				handler.sendEmptyMessage(10);
			}

		}
	};

	public void setDownloadBtnOnclick() {
		downloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				LayoutInflater factory = LayoutInflater.from(context);
				final View dview = factory.inflate(R.layout.notice_dialog, null);
				TextView t1 = (TextView) dview.findViewById(R.id.dialog_title1);
				t1.setText(context.getResources().getString(R.string.confirm_download_file));
				new AlertDialog.Builder(context)
						.setTitle(null)
						.setView(dview)
						.setPositiveButton(context.getResources().getString(R.string.cancer),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setNegativeButton(context.getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

										// Hands the live selection list to the adapter; handler
										// case 9 later clears the flags and the selection.
										adapter.batchDownload(selectItem);
										downlayout.setVisibility(View.GONE);
									}
								}).show();

			}
		});

	}

	/**
	 * Called from handler case 2 with the position in arg1. It reads the entity's current select
	 * flag instead of toggling it, and adds or removes the position string to match. The action
	 * bar shows only while something is selected. For example, selecting positions 0 and 4 sets
	 * the label to the selected text followed by 2.
	 */
	public void ListItemChange(int position) {
		// 将选中的position添加到list中；

		SDCardFileEntity entity = fileList.get(position);
		boolean selected = entity.isSelect();

		if (selected) {

			selectItem.add(String.valueOf(position));

		} else {
			selectItem.remove(String.valueOf(position));

		}
		
		
		if( selectItem.size()  > 0 ){
			downlayout.setVisibility(View.VISIBLE);
		}else{
			downlayout.setVisibility(View.GONE);
		}
		
		downloadselectnumber.setText(context.getResources().getString(R.string.already_selected) + selectItem.size());

	}

	public void selectAll() {

		for (int i = 0; i < fileList.size(); i++) {

			fileList.get(i).setSelect(true);
			// The contains check keeps each position in selectItem only once when some were
			// already selected.
			if (!selectItem.contains(String.valueOf(i))) {
				selectItem.add(String.valueOf(i));
			}
		}
		adapter.notifyDataSetChanged();
		if( selectItem.size()  > 0 ){
			downlayout.setVisibility(View.VISIBLE);
		}else{
			downlayout.setVisibility(View.GONE);
		}

		downloadselectnumber.setText(context.getResources().getString(R.string.already_selected) + selectItem.size());

	}

	/**
	 * Clears the select flag on every entry and removes each position from selectItem, then hides
	 * the action bar once the selection is empty.
	 */
	public void selectCancer() {

		for (int i = 0; i < fileList.size(); i++) {
			SDCardFileEntity entity = fileList.get(i);
			entity.setSelect(false);

			if (selectItem.contains(String.valueOf(i))) {
				selectItem.remove(String.valueOf(i));
			}
		}

		adapter.notifyDataSetChanged();
		if( selectItem.size()  > 0 ){
			downlayout.setVisibility(View.VISIBLE);
		}else{
			downlayout.setVisibility(View.GONE);
		}
	}

	public void notifyDataSetChange() {
		adapter.notifyDataSetChanged();
	}

	class DownLoadImageHandler extends Handler {
		public DownLoadImageHandler(Looper looper) {
			super(looper);
		}

		public DownLoadImageHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			Log.d("DownLoadImageHandler", "handleMessage......:" + msg.what);
			super.handleMessage(msg);
			

			// proc_msg:1 进度条
			// 2：选中数在变化的时候
			// 3：删除
			// 4：下载进度
			// 7:开启dialog；
			// 8:下载失败；
			// 9：下载成功；
			// 10;删除失败的提示；

			int what = msg.what;
			switch (what) {
			case 1:
				 
				notifyDataSetChange();

				break;

			case 2:
				int arg1 = msg.arg1;
				ListItemChange(arg1);

				break;

			case 3:

				// deleteThread replaced the fileList reference, so the adapter must be given the
				// rebuilt list before it refreshes.
				adapter.listViewdatas = fileList;
				if (fileList.size() == 0) {
					nofileview.setVisibility(View.VISIBLE);
				}

				notifyDataSetChange();

				adapter.initIndexMap(); // 初始化Viewholder的位置 重新刷新一下；否则会指针错位
				downlayout.setVisibility(View.GONE);

				xToast.makeText(context, context.getResources().getString(R.string.delete_success)).show();

				// Closes the spinner opened by the delete confirmation.
				loadingDialog.dismiss();

				break;

			case 4:

				// arg1 is the position in fileList, arg2 the progress value stored on that
				// entity.
				int index = msg.arg1;
				int currprog = msg.arg2;

				SDCardFileEntity en = fileList.get(index);
				en.setDownProgress(currprog);

				adapter.listViewdatas = fileList;
				notifyDataSetChange();

				break;

			case 7:

				int position = msg.arg1;
				// Reads the entry from the adapter's list, so arg1 must be a position in that
				// list.
				SDCardFileEntity entity = adapter.listViewdatas.get(position);

				// Any dialog already showing is dismissed and rebuilt, so only one spinner is
				// shown; its message ends with the entry's name.
				if (loadingDialog == null) {
					initDialog();
					loadingDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + entity.getName());
					loadingDialog.show();
				} else {
					loadingDialog.dismiss();
					initDialog();

					loadingDialog.setMessage("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd" + entity.getName());
					loadingDialog.show();

				}

				break;

			case 8:

				// Closes the download spinner opened by case 7 and reports the failure.
				loadingDialog.dismiss();

				xToast.makeText(context,  "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd!").show();

				break;

			case 9:

				// Clears the flag on every selected position, e.g. selection "1","3" unchecks
				// entries 1 and 3, then empties the selection and hides the action bar.
				for (int i = 0; i < selectItem.size(); i++) {

					String index2 = selectItem.get(i);
					fileList.get( Integer.valueOf(index2)).setSelect(false);
				}
				adapter.listViewdatas = fileList;
				adapter.notifyDataSetChanged();
				
				selectItem.clear();
				downlayout.setVisibility(View.GONE);

				break;

			case 10:

				// Sent by deleteThread when no selected file was deleted, including when nothing
				// was selected; it closes the spinner and reports the failure.
				loadingDialog.dismiss();

				xToast.makeText(context,  context.getResources().getString(R.string.delete_fail)).show();

				break;

			default:
				break;

			}
		}
	}

}
