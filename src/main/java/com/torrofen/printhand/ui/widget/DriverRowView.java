/*
 * Builds one list row for a driver entry. The constructor inflates the row layout into this view,
 * applies the theme background and minimum height, then fills in the name and a type icon. setName
 * and setType later update those same two child views.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class DriverRowView extends LinearLayout {

	/**
	 * Icon per type index. An index at or past the end of this table falls back to the printer
	 * icon, so type 0 and any type of 2 or more show the same icon.
	 */
	static final int[] ICONS = {
			R.drawable.icon_printer2,
			R.drawable.icon_folder,
	};

	TextView nameView;
	ImageView typeIconView;

	public DriverRowView(Context context, CharSequence name, int iconId) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_driver, this);

		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);

		typeIconView = (ImageView) findViewById(R.id.item_icon);
		typeIconView.setImageResource(iconId < ICONS.length ? ICONS[iconId]
				: R.drawable.icon_printer2);
	}

	public void setName(CharSequence name) {
		nameView.setText(name);
	}

	public void setType(int type) {
		typeIconView.setImageResource(type < ICONS.length ? ICONS[type]
				: R.drawable.icon_printer2);
	}

}
