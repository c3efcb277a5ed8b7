/*
 * Shows one settings choice as a themed row around a CheckedTextView. It exposes that view's
 * checked state through Checkable, so a list in choice mode can mark the row.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class SettingsItemView extends LinearLayout implements Checkable {

	private CheckedTextView textView;

	public SettingsItemView(Context context, SettingItem item) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_dialog_item, this);

		// The background and minimum height match the other list rows and are chosen by the dark
		// theme flag at construction.
		setBackgroundDrawable(getResources().getDrawable(
				PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(
				R.dimen.large_list_item_height));
		textView = (CheckedTextView) findViewById(R.id.text);
		textView.setText(item.getTitle());
	}

	public void setText(String text) {
		textView.setText(text);
	}

	/**
	 * All three Checkable methods delegate to the text view, which owns the state.
	 */
	@Override
	public boolean isChecked() {
		return textView.isChecked();
	}

	@Override
	public void setChecked(boolean checked) {
		textView.setChecked(checked);
	}

	@Override
	public void toggle() {
		textView.toggle();
	}
}
