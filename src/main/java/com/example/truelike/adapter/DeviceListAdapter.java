/*
 * Draws the fragment's device list, one row per saved camera with its name and online state, and
 * turns row events into work elsewhere: button taps become handler messages, and the delete dialog
 * removes the camera from both the table and the shared list before asking the fragment to redraw.
 */
package com.example.truelike.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.example.truelike.fragment.Fragment1;
import com.example.truelike.util.TableDeviceInfoUtil;
import com.example.truelike.vo.DeviceListViewEntity;
import com.zxkj.rorocamtm.R;

import java.util.ArrayList;

/**
 * Rows of the saved cameras. A row's three buttons send message 2 to the fragment's handler with
 * arg1 1 (live view), 2 (settings) or 3 (camera files) and arg2 the row; a long press deletes the
 * camera from the deviceinfo table after a confirm.
 */
public class DeviceListAdapter extends BaseAdapter {

	private Fragment1 frag;
	/**
	 * The fragment's own list object, so rows removed here are gone from the fragment too, and the
	 * fragment's changes show after a notify.
	 */
	private ArrayList<DeviceListViewEntity> list;
	private Handler handler;

	public DeviceListAdapter(Fragment1 frag, ArrayList<DeviceListViewEntity> list, Handler handler) {
		this.frag = frag;
		this.list = list;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row keeps its holder in the tag, so the views are looked up only when a row
		// is inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_item, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.device_item_name);
			holder.online = (TextView) convertView.findViewById(R.id.device_item_online);
			holder.live = (Button) convertView.findViewById(R.id.device_item_live);
			holder.settings = (Button) convertView.findViewById(R.id.device_item_settings);
			holder.files = (Button) convertView.findViewById(R.id.device_item_files);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DeviceListViewEntity entity = list.get(position);
		holder.name.setText(entity.getDeviceName());
		holder.online.setText(entity.isOnline() ? R.string.device_online : R.string.device_offline);
		// Green for online, the same colour MainActivity gives its tabs, grey for offline.
		holder.online.setTextColor(entity.isOnline() ? 0xFF45C01A : 0xFF999999);
		// Listeners are set on every bind, since a recycled row may now show another position;
		// each holds the position of this bind.
		holder.live.setOnClickListener(new ActionClick(1, position));
		holder.settings.setOnClickListener(new ActionClick(2, position));
		holder.files.setOnClickListener(new ActionClick(3, position));
		convertView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// The dialog gets the entity, not the position, so it deletes this camera even if
				// the list has shifted since.
				showDeleteDialog(v.getContext(), entity);
				return true;
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView name;
		TextView online;
		Button live;
		Button settings;
		Button files;
	}

	class ActionClick implements View.OnClickListener {
		private int type;
		private int position;

		ActionClick(int type, int position) {
			this.type = type;
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// obtainMessage takes a pooled message already aimed at this handler.
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = type;
			msg.arg2 = position;
			handler.sendMessage(msg);
		}
	}

	/**
	 * Like the fragment's own dialogs, the positive slot carries the cancel label and the negative
	 * slot the confirm label.
	 */
	private void showDeleteDialog(final Context context, final DeviceListViewEntity entity) {
		View view = LayoutInflater.from(context).inflate(R.layout.notice_dialog, null);
		TextView t1 = (TextView) view.findViewById(R.id.dialog_title1);
		t1.setText(context.getResources().getString(R.string.confirm_delete_device));
		new AlertDialog.Builder(context).setTitle(null).setView(view)
				.setPositiveButton(context.getResources().getString(R.string.cancer), null)
				.setNegativeButton(context.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The table row is found by the entity's id; list.remove then drops the
						// first element equal to the entity.
						new TableDeviceInfoUtil(context).delete("_id", String.valueOf(entity.getId()));
						list.remove(entity);
						// Redraws through the fragment once both removals are done.
						frag.nofityData();
					}
				}).show();
	}
}
