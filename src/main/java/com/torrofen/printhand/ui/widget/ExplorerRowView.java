/*
 * Builds one file-browser row by inflating the row layout, then filling a name, an optional
 * details line and an icon chosen by index from FileEntry.iconResIds. Its setters rebind an
 * existing row to other values.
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

public class ExplorerRowView extends LinearLayout {

	TextView nameView;
	TextView detailsView;
	ImageView iconView;

	public ExplorerRowView(Context context, String name, int iconId,
			String description) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_explorer, this);

		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(name);

		detailsView = (TextView) findViewById(R.id.item_details);
		// A null description hides the details line with GONE, so it takes no space instead of
		// showing as an empty line.
		if (description != null) {
			detailsView.setText(description);
		} else {
			detailsView.setVisibility(View.GONE);
		}

		iconView = (ImageView) findViewById(R.id.item_icon);
		// An index at or past the end of FileEntry.iconResIds falls back to the folder icon.
		iconView.setImageResource(iconId < FileEntry.iconResIds.length ? FileEntry.iconResIds[iconId]
				: R.drawable.icon_folder);
	}

	public void setDescription(String description) {
		if (description != null) {
			detailsView.setText(description);
			// Visibility is restored here because the constructor or an earlier call may have left
			// the line GONE.
			detailsView.setVisibility(View.VISIBLE);
		} else {
			detailsView.setVisibility(View.GONE);
		}
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	public void setType(int iconId) {
		iconView.setImageResource(iconId < FileEntry.iconResIds.length ? FileEntry.iconResIds[iconId]
				: R.drawable.icon_folder);
	}

	public void setIcon(int id) {
		iconView.setImageResource(R.drawable.icon_folder);
	}

}
