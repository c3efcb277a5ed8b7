package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.FileEntry;

import java.util.List;

/**
 * Flat list of file entries in which a group of entries can be inserted or removed in one step
 * with toggleItems().
 */
public class SelectableItemAdapter extends BaseAdapter {

	private Context context;
	private List<FileEntry> items;

	public SelectableItemAdapter(Context context, List<FileEntry> items) {
		this.context = context;
		this.items = items;
	}

	/**
	 * Adds a selected item to the adapter as long as its not already there. If it's there
	 * it will be removed.
	 * 
	 * @param index location
	 * @param items items to be searched and added
	 * @return true when removing items false when adding items to list
	 */
	public boolean toggleItems(int index, List<FileEntry> items) {
		// containsAll() is true for an empty list, so toggling an empty group removes nothing and
		// still returns true.
		if (this.items.containsAll(items)) {
			// removeAll() drops every entry equal to one in the group, duplicates included.
			this.items.removeAll(items);
			notifyDataSetChanged();
			return true;
		} else {
			// index must be between 0 and the current size, or addAll throws
			// IndexOutOfBoundsException.
			this.items.addAll(index, items);
			notifyDataSetChanged();
			return false;
		}
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so after a toggle the same entry can get a different id.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// items of type 1 cannot be selected
		return items.get(position).iconType != 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final FileEntry file = items.get(position);
		ArrowItemView view;

		if (convertView == null) {
			view = new ArrowItemView(context, file.title, file.iconType,
					file.sizeInfo);
		} else {
			view = (ArrowItemView) convertView;
			view.setName(file.title);
			view.setDescription(file.sizeInfo);
			view.setType(file.iconType);
		}

		// items of type 13 are shown indented
		if (file.iconType == 13) {
			view.setLeftMargin(20);
		} else {
			view.setLeftMargin(0);
		}
		
		return view;
	}
}
