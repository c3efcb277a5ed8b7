/*
 * View references for one contact row, kept as the row's tag, plus a reusable 128-character buffer
 * that bindView copies the name into.
 */
package com.torrofen.printhand.ui.widget;

import android.database.CharArrayBuffer;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ContactRowHolder {

	public View header;
	public TextView headerText;
	public TextView name;
	public ImageView icon;
	public ImageView checked;
	public CharArrayBuffer buffer = new CharArrayBuffer(128);
	
}
