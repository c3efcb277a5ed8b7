/*
 * Builds a file list row from row_titled_file with a name, an optional details line, a type icon
 * and an optional section header above it. The setters let a recycled row be refilled.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.happy2print.premium.R;

public class TitledFileRowView extends LinearLayout {

	TextView nameView;
	TextView detailsView;
	ImageView iconView;
	TextView titleView;
	View titleHolder;
	
	
	public TitledFileRowView(Context context, String name, int iconId, String details, String section) {
		super(context);
		((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_titled_file, this);
			nameView = (TextView) findViewById(R.id.item_name);
			nameView.setText(name);
			
			detailsView = (TextView) findViewById(R.id.item_details);
			if (details != null) {
				detailsView.setText(details);
			} else {
				detailsView.setVisibility(View.GONE);
			}
			
			iconView = (ImageView) findViewById(R.id.item_icon);
			// iconId indexes FileEntry.iconResIds. Any index past its end falls back to the folder
			// icon, and a negative index would throw.
			iconView.setImageResource(iconId < FileEntry.iconResIds.length ? FileEntry.iconResIds[iconId] : R.drawable.icon_folder);

			titleView = (TextView) findViewById(R.id.item_title);
			titleHolder = findViewById(R.id.item_title_holder);
			setTitle(section);
	}
	
	public void setDescription(String description) {
		if (description != null) {
			detailsView.setText(description);
			// A non-null value also makes the line visible again, because an earlier null may have
			// hidden it.
			detailsView.setVisibility(View.VISIBLE);
		} else {
			detailsView.setVisibility(View.GONE);
		}		
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}

	public void setType(int type) {
		iconView.setImageResource(type < FileEntry.iconResIds.length ? FileEntry.iconResIds[type] : R.drawable.icon_folder);
	}

	public void setTitle(String title) {
		titleView.setText(title);
		// A null title hides the whole header holder, not just its text.
		titleHolder.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

}
