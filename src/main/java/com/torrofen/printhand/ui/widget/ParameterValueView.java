/*
 * Builds one selectable row for a print option value and shows a check icon when it is selected.
 * The text comes from an OptionValue label or from a plain string. Both constructors set the same
 * background and minimum height according to the dark theme flag, and the name keeps the layout's
 * own text colour.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.OptionValue;
import com.happy2print.premium.R;

public class ParameterValueView extends LinearLayout {

	private boolean checked;
	private TextView nameView;
	private ImageView checkedIcon;

	public ParameterValueView(Context context, OptionValue value, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		
		// The theme flag is read only at construction, so existing rows keep their background
		// after a theme change.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(value.getLabel());
		
		checkedIcon = (ImageView) findViewById(R.id.item_checked);
		
		// Must run after checkedIcon is looked up, because setChecked changes that icon's
		// visibility.
		setChecked(checked);
	}

	public ParameterValueView(Context context, String name, boolean checked) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.parameter_value, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		// Same result as the OptionValue constructor, except that the caller supplies the text
		// directly.
		nameView.setText(name);
		
		checkedIcon = (ImageView) findViewById(R.id.item_checked);
		
		setChecked(checked);
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}
	
	/**
	 * The icon is hidden with GONE, so an unchecked row has no gap where the icon sits.
	 */
	public void setChecked(boolean checked) {
		this.checked = checked;
		checkedIcon.setVisibility(this.checked ? View.VISIBLE : View.GONE);
	}
}
