/*
 * Shows each item as String.valueOf text in one TextView per row and filters by case-insensitive
 * prefix. mObjects is the list on screen. The first filtering copies it into mOriginalValues,
 * which from then on is the full set every filter starts from. removeItem keeps both lists in
 * step. mLock guards creating and copying mOriginalValues, because performFiltering runs on the
 * Filter's worker thread while removeItem runs on the caller's.
 */
package com.dorrevik.h5game.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 与android.widget.ArrayAdapter相同的前缀过滤适配器，增加removeItem：同时从过滤后的列表和原列表中删除
 */
public class ArrayAdapter<T> extends BaseAdapter implements Filterable {
	private final Object mLock = new Object();
	private final LayoutInflater mInflater;
	private final int mResource;
	private final int mFieldId;
	/**
	 * Until a filter result is published this is the caller's own list, so removals change it as
	 * well.
	 */
	private List<T> mObjects;
	private List<T> mOriginalValues;
	private Filter mFilter;

	public ArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		mInflater = LayoutInflater.from(context);
		mResource = resource;
		mFieldId = textViewResourceId;
		mObjects = objects;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(mResource, parent, false);
		// A field id of 0 means the inflated row itself must be the TextView.
		TextView text = (TextView) (mFieldId == 0 ? view : view.findViewById(mFieldId));
		text.setText(String.valueOf(getItem(position)));
		return view;
	}

	public void remove(T object) {
		removeItem(object);
	}

	/**
	 * 从过滤后的列表和原列表中都删除
	 */
	public void removeItem(T object) {
		synchronized (mLock) {
			if (mOriginalValues != null) {
				// Before any filtering mOriginalValues is null and mObjects alone holds every
				// item.
				mOriginalValues.remove(object);
			}
			mObjects.remove(object);
		}
		notifyDataSetChanged();
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					List<T> values;
					synchronized (mLock) {
						if (mOriginalValues == null) {
							mOriginalValues = new ArrayList<T>(mObjects);
						}
						// Filtering works on a copy so matching can run outside the lock.
						values = new ArrayList<T>(mOriginalValues);
					}
					// A null or empty prefix returns the whole original set, so clearing the text
					// restores every item.
					if (prefix != null && prefix.length() > 0) {
						String p = prefix.toString().toLowerCase();
						List<T> matched = new ArrayList<T>();
						for (T value : values) {
							// Example: prefix "Ab" keeps "abc" and "ABD" but drops "cab".
							if (String.valueOf(value).toLowerCase().startsWith(p)) {
								matched.add(value);
							}
						}
						values = matched;
					}
					FilterResults results = new FilterResults();
					results.values = values;
					results.count = values.size();
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					// Swaps in the filtered list by reference; getCount and getItem read it from
					// then on.
					mObjects = (List<T>) results.values;
					notifyDataSetChanged();
				}
			};
		}
		return mFilter;
	}
}
