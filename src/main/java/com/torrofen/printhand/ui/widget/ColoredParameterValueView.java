/*
 * Builds one selectable row for a parameter value from a plain name, with its background and text
 * colour chosen by the global dark theme flag, and shows a check icon when selected.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class ColoredParameterValueView extends LinearLayout {

	private boolean checked;
	private TextView nameView;
	private ImageView checkedIcon;

	public ColoredParameterValueView(Context context, String name, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		
		// PrintHand.darkTheme is read only here, so a later theme change does not restyle rows
		// that already exist.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);
		nameView.setTextColor(getResources().getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color));
		
		checkedIcon = (ImageView) findViewById(R.id.item_checked);
		
		setChecked(checked);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
		// GONE rather than INVISIBLE, so an unchecked row leaves no empty space where the icon
		// would be.
		checkedIcon.setVisibility(this.checked ? View.VISIBLE : View.GONE);
	}
}
