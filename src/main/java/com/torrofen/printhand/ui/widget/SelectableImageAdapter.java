/*
 * Holds ImageItem entries for a multi-select image grid. getView shows each entry as a
 * CheckableImageView whose picture is loaded through PrintHand.getInstance().loadImage and whose
 * check mark follows the item's flag. The bulk helpers walk the whole list to set every flag or to
 * collect the count, ids or names of checked items. addItem and clearItems do not call
 * notifyDataSetChanged, so a shown grid sees the change only when it is refreshed.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;

import java.util.ArrayList;

public class SelectableImageAdapter extends BaseAdapter {

	private Context context;

	private volatile ArrayList<ImageItem> items = new ArrayList<ImageItem>();

	public SelectableImageAdapter(Context context) {
		this.context = context;
	}

	public void addItem(ImageItem item) {
		items.add(item);
	}

	public void setAllChecked(boolean checked) {
		for (ImageItem item : items) {
			item.setChecked(checked);
		}
	}

	public int getCheckedCount() {
		int count = 0;
		for (ImageItem item : items) {
			if (item.checked)
				count++;
		}
		return count;
	}

	public ArrayList<Long> getCheckedIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (ImageItem item : items) {
			if (item.checked)
				ids.add(item.id);
		}
		return ids;
	}

	public ArrayList<String> getCheckedNames() {
		ArrayList<String> ids = new ArrayList<String>();
		for (ImageItem item : items) {
			if (item.checked)
				ids.add(item.name);
		}
		return ids;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void clearItems() {
		items.clear();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageItem item = items.get(position);

		CheckableImageView view = null;

		if (convertView == null) {
			view = new CheckableImageView(context, item.isChecked());
			// Cells fill the row width and are 100 * ServiceLocator.density pixels tall, truncated
			// to int; a density of 1.5 gives 150 pixels.
			view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					(int) (100 * ServiceLocator.density)));

			PrintHand.getInstance().loadImage(item.getImageSource(), view.getImage());
		} else {
			view = (CheckableImageView) convertView;

			// A recycled cell still shows the previous item, so both the image and the check state
			// are set again.
			PrintHand.getInstance().loadImage(item.getImageSource(), view.getImage());
			view.setChecked(item.isChecked());
		}

		return view;
	}

}
