package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.happy2print.premium.R;

import java.util.List;

/**
 * TextListAdapter can be a replacement for ArrayAdapter except using a different implementation
 * limiting the number of findViewById calls performed per row.
 */
public class TextListAdapter extends BaseAdapter {

	private List<String> items;
	private LayoutInflater inflater;
    private boolean compact;

	/**
	 * @param context Context
	 * @param items String items
	 */
	public TextListAdapter(Context context, List<String> items) {
        // Defaults to the one-line row layout.
        this(context, items, false);
    }

    /**
     * @param context Context
     * @param items String items
     * @param compact true to use the menu row layout instead of the one-line row layout
     */
    public TextListAdapter(Context context, List<String> items, boolean compact) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.compact = compact;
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
		// Ids are positions, so they are not stable if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView == null) {
			// Inflated against parent so its layout params apply, but with attachToRoot false,
			// because the list adds the row itself.
			view = inflater.inflate(compact ? R.layout.row_menu : R.layout.row_one_line, parent, false);
			// The holder is built once per inflated row and caches the TextView, so recycled rows
			// skip findViewById.
			view.setTag(new TextViewHolder(view, items.get(position)));
		} else {
			view = convertView;
			((TextViewHolder) view.getTag()).textView.setText(items.get(position));
		}

		return view;
	}

	static class TextViewHolder {
		public TextView textView;

		TextViewHolder(View view, String text) {
			textView = (TextView) view.findViewById(R.id.item_text);
			textView.setText(text);
		}
	}

}
