/*
 * Name-and-value cell inflated from printer_parameter, with a background chosen by the dark-theme
 * flag. It can be built from layout attributes, from two strings, from an Option (its name and its
 * value's label) or from a PrintOption (its label and selected value). setValue hides the value
 * line when given null, which leaves only the name.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printservice.Option;
import com.happy2print.premium.R;

public class OptionView extends LinearLayout {
	
	TextView nameView;
	TextView valueView;
	
	public OptionView(Context context, AttributeSet attrs){
		super(context, attrs);
		setFocusable(true);
		
		// Reads the styleable's first two attributes as name and value; each is null when the
		// layout does not set it.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OptionView, 0, 0);
		String name = a.getString(0);
		String value = a.getString(1);
		
		Resources res = getResources();
		
		setBackgroundDrawable(res.getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)res.getDimension(R.dimen.simple_list_item_height));
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflation has to come before the findViewById calls below, which search the inflated
		// children.
		inflater.inflate(R.layout.printer_parameter, this);
		
		nameView = (TextView)findViewById(R.id.item_name);
		nameView.setText(name);
		
		valueView = (TextView)findViewById(R.id.item_value);
		// Set directly, so unlike setValue a missing attribute leaves the value line visible and
		// empty.
		valueView.setText(value);
		
		// Recycled only after both strings are read, because the TypedArray must not be used after
		// recycling.
		a.recycle();
	}
	
	public OptionView(Context context, String name, String value){
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.printer_parameter, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		nameView = (TextView)findViewById(R.id.item_name);
		nameView.setText(name);
		
		valueView = (TextView)findViewById(R.id.item_value);
		setValue(value);
	}
	
	public OptionView(Context context, Option option) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.printer_parameter, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		nameView = (TextView)findViewById(R.id.item_name);
		nameView.setText(option.getName());
		
		valueView = (TextView)findViewById(R.id.item_value);
		setValue(option.getValue().getLabel());		
	}
	
	public OptionView(Context context, PrintOption option) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.printer_parameter, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dashboard_button_bg_dark : R.drawable.dashboard_button_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		nameView = (TextView)findViewById(R.id.item_name);
		nameView.setText(option.getLabel());
		
		valueView = (TextView)findViewById(R.id.item_value);
		setValue(option.getSelectedValue());
	}

	public void setName(String name) {
		nameView.setText(name);
	}
	
	public void setValue(String value) {
		// GONE frees the value's space entirely; setText still runs with the null.
		valueView.setVisibility(value == null ? View.GONE : View.VISIBLE);
		valueView.setText(value);
	}
	
}
