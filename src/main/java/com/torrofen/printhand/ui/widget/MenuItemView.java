/*
 * Lays out one menu row with an icon and a checkable title. isChecked, setChecked and toggle pass
 * straight to the inner CheckedTextView, so a choice-mode list can check the whole row. Title and
 * icon come from the item's resource ids when the row is built. setText and setIcon let an adapter
 * rebind a reused row.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class MenuItemView extends LinearLayout implements Checkable {

	private CheckedTextView checkedText;
	private ImageView iconView;

	public MenuItemView(Context context, MenuItem2 item) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.custom_menu_item, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));

		checkedText = (CheckedTextView) findViewById(R.id.text);
		// The int overload treats the id as a string resource, so the title is resolved here.
		checkedText.setText(item.getTitleRes());

		iconView = (ImageView) findViewById(R.id.item_icon);
		iconView.setImageResource(item.getIconRes());
	}

	public void setText(String text) {
		checkedText.setText(text);
	}

	public void setIcon(int resId) {
		iconView.setImageResource(resId);
	}

	public boolean isChecked() {
		return checkedText.isChecked();
	}

	public void setChecked(boolean checked) {
		checkedText.setChecked(checked);
	}

	public void toggle() {
		checkedText.toggle();
	}

}
