/*
 * Adds to ExplorerRowView an arrow image whose visibility follows the row type and whose selected
 * state serves as the row's checked state. Types up to 10 hide the arrow and free its space, type
 * 11 shows it, and higher types keep the space empty.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;

import com.happy2print.premium.R;

public class ArrowItemView extends ExplorerRowView implements Checkable {
	
	ImageView arrowView;
	
	public ArrowItemView(Context context, String name, int type, String picture) {
		super(context, name, type, picture);
		arrowView = (ImageView) findViewById(R.id.item_arrow);
		if (type <= 10) {
			arrowView.setVisibility(View.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.INVISIBLE);
		}		
	}

	@Override
	public void setType(int type) {
		super.setType(type);
		if (type <= 10) {
			arrowView.setVisibility(View.GONE);
		} else if (type == 11) {
			arrowView.setVisibility(View.VISIBLE);
		} else {
			arrowView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Moves the inherited icon by left padding, not by a layout margin.
	 */
	public void setLeftMargin(int margin) {
		iconView.setPadding(margin, 0, 0, 0);
	}
	
	public void setChecked(boolean checked) {
		arrowView.setSelected(checked);
	}

	public boolean isChecked() {
		return arrowView.isSelected();
	}

	public void toggle() {
		arrowView.setSelected(!isChecked());
	}
	
}
