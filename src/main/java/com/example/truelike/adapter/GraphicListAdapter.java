/*
 * Binds a list of GraphicItem to rows inflated from a row layout, showing each item's name and a
 * mark when it is selected. Subclasses pass their own layout and may style the row that getView
 * returns.
 */
package com.example.truelike.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.util.List;

/**
 * Rows of a settings choice: the item's name, and a mark on the selected item.
 */
public class GraphicListAdapter extends BaseAdapter {
	protected Context context;
	protected List<GraphicItem> list;
	private int layoutId;

	public GraphicListAdapter(Context context, List<GraphicItem> list) {
		this(context, list, R.layout.graphic_list_item);
	}

	/**
	 * The layout must contain graphic_item_name and graphic_item_mark, because getView looks up
	 * both ids on each newly inflated row.
	 */
	protected GraphicListAdapter(Context context, List<GraphicItem> list, int layoutId) {
		this.context = context;
		this.list = list;
		this.layoutId = layoutId;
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
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.graphic_item_name);
			holder.mark = (TextView) convertView.findViewById(R.id.graphic_item_mark);
			// The holder rides on the row's tag, so a recycled row skips the lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		GraphicItem item = list.get(position);
		holder.name.setText(item.getName());
		// INVISIBLE keeps the mark's space, so names stay aligned whether or not a row is
		// selected.
		holder.mark.setVisibility(item.isSelect() ? View.VISIBLE : View.INVISIBLE);
		return convertView;
	}

	static class ViewHolder {
		TextView name;
		TextView mark;
	}
}
