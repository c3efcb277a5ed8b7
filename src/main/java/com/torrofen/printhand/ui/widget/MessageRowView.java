/*
 * Row for one message, inflated from row_message, showing sender, subject, date, an unread marker
 * and a check icon. The checked state is kept in a field and shown by the check icon, so list
 * selection through Checkable updates the icon.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class MessageRowView extends LinearLayout implements Checkable {
	
	boolean checked; 

	TextView fromView;
	TextView subjectView;
	TextView dateView;
	View unreadIndicator;	
	ImageView checkIcon;
		
	public MessageRowView(Context context, MessageInfo info) {
		super(context);
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_message, this);
		
		setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg));
		setMinimumHeight((int)getResources().getDimension(R.dimen.simple_list_item_height));
		
		fromView = (TextView) findViewById(R.id.item_from);
		// A count above one is appended: sender x with count 3 reads "x (3) ", and with count 1 it
		// reads just "x".
		String from = info.from + (info.count > 1 ? (" (" + info.count + ") ") : ""); 
		fromView.setText(from);		
		subjectView = (TextView) findViewById(R.id.item_subject);
		subjectView.setText(info.subject);
		dateView = (TextView) findViewById(R.id.item_date);
		dateView.setText(info.date);
		unreadIndicator = findViewById(R.id.unread_indicator);
		setRead(info.read);
		checkIcon = (ImageView) findViewById(R.id.item_checked);
	}
	
	public void setFrom(String from, int count) {
		fromView.setText(from + (count > 1 ? (" (" + count + ")") : ""));
	}
	
	public void setSubject(String subject) {
		subjectView.setText(subject);;
	}
	
	public void setRead(boolean read) {
		// INVISIBLE rather than GONE keeps the row layout the same for read and unread messages.
		unreadIndicator.setVisibility(read ? View.INVISIBLE : View.VISIBLE);
	}
	
	public void setDate(String date) {
		dateView.setText(date);
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		checkIcon.setImageDrawable(getResources().getDrawable(checked ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));
	}

	public boolean isChecked() {
		return checked;
	}

	/**
	 * Flips the field, then lets setChecked redraw the icon.
	 */
	public void toggle() {
		this.checked = !checked;
		setChecked(checked);
	}
	
}
