package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

import com.happy2print.premium.R;

/**
 * The check mark on a page thumbnail. It does not toggle itself when clicked: its owner forwards
 * the click to the list, which keeps the checked state and sets it here.
 */
public class CheckButton extends ImageView implements Checkable {

	private boolean checked;

	public CheckButton(Context context) {
		super(context);
		setChecked(false);
	}

	public CheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public CheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setChecked(false);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		setImageResource(checked ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4);
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}
}
