/*
 * Feeds a list of MenuItem2 entries to a list widget, one MenuItemView per row. It keeps the
 * caller's list reference, so removeItem and insertItem change that same list and then tell the
 * widget to redraw.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

	private Context context;
	private List<MenuItem2> items;

	public MenuAdapter(Context context, List<MenuItem2> items) {
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return getItemAt(position);
	}

	public MenuItem2 getItemAt(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem2 item = items.get(position);

		MenuItemView itemView = null;

		// A recycled row is taken to be a MenuItemView from this adapter. It is rebound with the
		// new item's title string and icon rather than built again.
		if (convertView == null) {
			itemView = new MenuItemView(context, item);
		} else {
			itemView = (MenuItemView) convertView;
			itemView.setText(context.getString(item.getTitleRes()));
			itemView.setIcon(item.getIconRes());
		}

		return itemView;
	}

	public void removeItem(MenuItem2 item) {
		items.remove(item);
		notifyDataSetChanged();
	}	
	public void insertItem(MenuItem2 item, int position) {
		items.add(position, item);
		notifyDataSetChanged();
	}	
}
