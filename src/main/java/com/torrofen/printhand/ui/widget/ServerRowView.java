/*
 * Builds a list row from the row_server layout with a name, a description and an icon. The row is
 * filled either from a Spot or as the ".." entry for going up, and the same setters refill it when
 * RowAdapter recycles it.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Spot;
import com.happy2print.premium.R;

public class ServerRowView extends LinearLayout {

	TextView nameView;
	TextView descriptionView;
	ImageView iconView;
	
	public ServerRowView(Context context, Spot spot) {
		super(context);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_server, this);
		// The background follows PrintHand.darkTheme as read at construction time, so existing
		// rows keep their background if the theme changes later.
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
	    setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		// Each view is looked up just before its setter runs, because the setters dereference
		// these fields.
		nameView = (TextView) findViewById(R.id.item_name);
		setName(spot.getName());
		descriptionView = (TextView) findViewById(R.id.item_description);
		setDescription(spot.getAddress());
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType(spot.getId());
	}

	public ServerRowView(Context context) {
		super(context);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_server, this);
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
	    setMinimumHeight((int) getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		setName("..");
		descriptionView = (TextView) findViewById(R.id.item_description);
		setDescription(null);
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType("up");
	}

	public void setName(String text) {
		nameView.setText(text);
	}
	
	public void setDescription(String text) {
		descriptionView.setText(text);
		// A null, empty or whitespace-only description hides the line.
		descriptionView.setVisibility((text == null) || (text.trim().length() == 0) ? View.GONE : View.VISIBLE);
	}
	
	public void setType(String id) {
		int iconId = R.drawable.icon_workgroup;
		// "up" selects the up icon, "server" the computer icon, and any other id the workgroup
		// icon. id must not be null, because equals is called on it.
		if (id.equals("up")) {
			iconId = R.drawable.icon_up;
		} else if (id.equals("server")) {
			iconId = R.drawable.icon_comp;
		}
		iconView.setImageResource(iconId);
	}
	
	public static class RowHolder {
		
	}
}
