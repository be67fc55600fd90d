/*
 * Renders each platform in the caller's list as one text row with its icon drawn at the left. The
 * adapter keeps the caller's list reference rather than a copy, so it shows whatever that list
 * holds when rows are built.
 */
package com.dorrevik.sharesdk.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorrevik.sharesdk.R;
import com.dorrevik.sharesdk.platforms.OrderedPlatForms;

import java.util.List;

/**
 * 显示的适配类<br/>
 * 
 */
public class ShareSDKUIAdapter extends BaseAdapter {
	LayoutInflater mInflater = null;
	List<OrderedPlatForms> datas = null;

	public ShareSDKUIAdapter(Context context, List<OrderedPlatForms> showDatas) {
		mInflater = LayoutInflater.from(context);
		datas = showDatas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderedPlatForms itemDatas = datas.get(position);
		TextView item = null;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.dorrevik_sharesdk_viewitem_layout, null);
			item = (TextView) convertView
					.findViewById(R.id.dorrevik_sharesdk_item);
			// The TextView is stored as the row's tag so that recycled rows skip the findViewById
			// lookup.
			convertView.setTag(item);
		} else {
			item = (TextView) convertView.getTag();
		}
		// getSrcImag and getPlatformsTitle are used as resource ids, for the icon drawable and the
		// title string respectively.
		item.setCompoundDrawablesWithIntrinsicBounds(mInflater.getContext()
				.getResources().getDrawable(itemDatas.getSrcImag()), null,
				null, null);
		item.setText(mInflater.getContext().getString(
				itemDatas.getPlatformsTitle()));
		return convertView;
	}
}
