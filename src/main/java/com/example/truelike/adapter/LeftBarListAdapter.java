package com.example.truelike.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.example.truelike.vo.GraphicItem;
import com.zxkj.rorocamtm.R;

import java.util.List;

/**
 * The live view's resolution list: GraphicListAdapter's rows in white on the dark bar, the
 * selected row highlighted.
 */
public class LeftBarListAdapter extends GraphicListAdapter {

	public LeftBarListAdapter(Context context, List<GraphicItem> list) {
		super(context, list, R.layout.left_bar_list_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		view.setBackgroundColor(list.get(position).isSelect() ? Color.parseColor("#58ACF3") : Color.TRANSPARENT);
		return view;
	}
}
