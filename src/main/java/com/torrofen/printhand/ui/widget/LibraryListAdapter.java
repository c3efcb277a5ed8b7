/*
 * Adapts a list of LibraryItem objects to a list view. Each position is bound into a
 * LibraryItemView, and presses of its manage button go to one ItemClickListener. The list is held
 * by reference, and item ids are positions.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.util.LibraryItem;

import java.util.List;

public class LibraryListAdapter extends BaseAdapter {

	public interface ItemClickListener {
		public void onItemClick(LibraryItem item);
	}

	private Context context;
	private List<LibraryItem> items;
	private ItemClickListener listener;

	public LibraryListAdapter(Context context, List<LibraryItem> items, ItemClickListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LibraryItem item = items.get(position);
		// Any recycled view is treated as a LibraryItemView, since this adapter creates no other
		// row type.
		final LibraryItemView itemView = convertView == null
				? new LibraryItemView(context)
				: (LibraryItemView) convertView;
		itemView.setName(item.getName())
				.setSize(item.getSize())
				.setInstalled(item.isInstalled(), item.isAvailableOffline())
				.setOnManageButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onItemClick(item);
					}
				});
		return itemView;
	}
}
