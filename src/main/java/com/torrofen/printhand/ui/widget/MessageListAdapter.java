/*
 * Shows a Vector of MessageInfo as MessageRowView rows and builds a new row only when none is
 * recycled. A recycled row gets its sender, count, subject, date and read state rewritten from the
 * item at its position.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Vector;

public class MessageListAdapter extends BaseAdapter {

	private Vector<MessageInfo> messages;
	private Context context;
	
	public MessageListAdapter(Context context, Vector<MessageInfo> messages) {
		this.messages = messages;
		this.context = context;
	}
	
	public int getCount() {
		return messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		MessageInfo info = messages.get(position);
		MessageRowView view = null;
		if (v == null) {
			view = new MessageRowView(context, info);
		} else {
			view = (MessageRowView) v;
			// The count is added only when it is greater than one.
			view.setFrom(info.from, info.count);
			view.setSubject(info.subject);
			view.setDate(info.date);
			view.setRead(info.read);
		}
		return view;
	}

}
