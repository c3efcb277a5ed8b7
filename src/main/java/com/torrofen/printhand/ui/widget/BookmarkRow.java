/*
 * A list row that inflates the bookmark row layout into itself and shows a title, a URL and an
 * icon bitmap. The constructor fills all three views once, and the setters replace each value
 * later without inflating again.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.happy2print.premium.R;

public class BookmarkRow extends LinearLayout {

	TextView titleView;
	TextView urlView;
	ImageView iconView;
	
	public BookmarkRow(Context context, String title, String url, Bitmap icon) {
		super(context);
		
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated children directly to the row, so the
		// findViewById calls below find them on this view.
		layoutInflater.inflate(R.layout.row_bookmark, this);

		titleView = (TextView) findViewById(R.id.item_title);
		titleView.setText(title);

		urlView = (TextView) findViewById(R.id.item_url);
		urlView.setText(url);

		iconView = (ImageView) findViewById(R.id.item_icon);
		iconView.setImageBitmap(icon);
		
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setUrl(String url) {
		urlView.setText(url);
	}
	
	public void setIcon(Bitmap icon) {
		iconView.setImageBitmap(icon);
	}
	
}
