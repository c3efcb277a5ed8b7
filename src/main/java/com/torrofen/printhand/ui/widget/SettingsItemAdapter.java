/*
 * Maps a list of SettingItem objects to SettingsItemView rows, one per item, using the list
 * position as the item id.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SettingsItemAdapter extends BaseAdapter {

	private Context context;
	private List<SettingItem> items;

	@Override
	public Object getItem(int position) {
		return getSettingsItem(position);
	}

	public SettingsItemAdapter(Context context, List<SettingItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public SettingItem getSettingsItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingItem item = items.get(position);
		SettingsItemView view;

		// A recycled row only has its title replaced; any checked state it holds is not reset
		// here.
		if (convertView != null) {
			view = (SettingsItemView) convertView;
			view.setText(items.get(position).getTitle());
		} else {
			view = new SettingsItemView(context, item);
		}

		return view;
	}
}
