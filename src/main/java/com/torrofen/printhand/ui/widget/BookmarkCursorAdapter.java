/*
 * Turns rows of a bookmark cursor into BookmarkRow views: newView builds a row from the cursor's
 * current position, and bindView refills an existing row with its title, its URL and an optional
 * favicon decoded from a blob column.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

public class BookmarkCursorAdapter extends android.support.v4.widget.CursorAdapter {

	private Context context;
	
	public BookmarkCursorAdapter(Context context, Cursor cursor) {
		// Passing true asks the base adapter to requery automatically when the cursor's content
		// changes.
		super(context, cursor, true);
		
		this.context = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// Title comes from column 1, the URL from column 2 and the favicon bytes from column 3.
		// The icon stays null when the URL is null or empty or when the blob is null.
		String title = cursor.getString(1);
		String url = cursor.getString(2);
		Bitmap bitmap = null;
		if (url != null && url.length() != 0) {
			byte[] decodedFavicon = cursor.getBlob(3);
			if (decodedFavicon != null) {
				bitmap = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedFavicon, 0, decodedFavicon.length)).getBitmap();
			}
		}

	
	
		((BookmarkRow) view).setTitle(title);
		((BookmarkRow) view).setUrl(url);
		((BookmarkRow) view).setIcon(bitmap);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		// Here the title, URL and favicon are read from columns 0, 1 and 2.
		String title = cursor.getString(0);
		String url = cursor.getString(1);
		Bitmap bitmap = null;
		if (url != null && url.length() != 0) {
			byte[] decodedFavicon = cursor.getBlob(2);
			if (decodedFavicon != null) {
				bitmap = new BitmapDrawable(BitmapFactory.decodeByteArray(decodedFavicon, 0, decodedFavicon.length)).getBitmap();
			}
		}
		
		BookmarkRow view = new BookmarkRow(this.context, title, url, bitmap);
		
		
		return view;
	}

}
