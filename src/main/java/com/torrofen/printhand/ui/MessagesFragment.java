/*
 * Lists the device's SMS/MMS conversations and hands the checked ones to the message preview.
 * onActivityCreated starts a worker thread. It first maps canonical address ids to addresses, then
 * reads the conversation rows newest first. Each row is turned into a MessageInfo using its first
 * recipient's address and contact name. The finished list is swapped into conversations on the UI
 * thread; the adapter reads the same Vector. refresh only interrupts a load that is running.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ContactResolver;
import com.torrofen.printhand.ui.widget.MessageInfo;
import com.torrofen.printhand.ui.widget.MessageListAdapter;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The messages source: lists the SMS/MMS conversations, newest first. Print passes the checked
 * conversations to ActivityPreviewMessages in the "data" extra.
 */
public class MessagesFragment extends SourceFragment {

	/**
	 * Each conversation row's recipient_ids holds space-separated ids that are keys of the
	 * canonical addresses table read from ADDRESSES_URI.
	 */
	private static final Uri THREADS_URI = Uri.parse("content://mms-sms/conversations?simple=true");
	private static final Uri ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");

	private ListView listView;
	/**
	 * The adapter shares this Vector, and its contents are changed only on the UI thread.
	 */
	private Vector<MessageInfo> conversations = new Vector<MessageInfo>();
	private Thread loadThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		LinearLayout rootView = new LinearLayout(getActivity());
		rootView.setOrientation(LinearLayout.VERTICAL);

		listView = new ListView(getActivity());
		// Multiple choice keeps a checked state per position, which printChecked reads.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new MessageListAdapter(getActivity(), conversations));
		// Height 0 with weight 1 lets the list take all the space above the button.
		rootView.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		Button print = new Button(getActivity());
		print.setText(R.string.button_print);
		print.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				printChecked();
			}
		});
		rootView.addView(print, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadConversations();
	}

	@Override
	public void refresh() {
		// An interrupted load stops reading rows and posts nothing, so the list keeps its old
		// content; no new load is started.
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}

	private void printChecked() {
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		ArrayList<MessageInfo> data = new ArrayList<MessageInfo>();
		// Checked positions are indices into conversations, because the adapter shows that Vector
		// in order. Checked 0 and 2 out of 3 send items 0 and 2, in that order.
		for (int i = 0; i < conversations.size(); i++) {
			if (checked != null && checked.get(i)) {
				data.add(conversations.get(i));
			}
		}
		if (data.isEmpty()) {
			Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(getActivity(), ActivityPreviewMessages.class);
		intent.putExtra("type", getType());
		intent.putExtra("data", data.toArray(new MessageInfo[data.size()]));
		startActivity(intent);
	}

	/**
	 * Reads the conversations on a worker thread; the list is filled on the UI thread.
	 */
	private void loadConversations() {
		// The activity is captured before the thread starts, so the worker does not call
		// getActivity later.
		final Activity activity = getActivity();
		loadThread = new Thread() {
			@Override
			public void run() {
				final Vector<MessageInfo> loaded = new Vector<MessageInfo>();
				try {
					ContentResolver resolver = activity.getContentResolver();
					ContactResolver contactResolver = new ContactResolver(activity);

					HashMap<String, String> addresses = new HashMap<String, String>();
					// All addresses are read first so each conversation row is resolved from
					// memory.
					Cursor cursor = resolver.query(ADDRESSES_URI, new String[] { "_id", "address" }, null, null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							addresses.put(cursor.getString(0), cursor.getString(1));
						}
						cursor.close();
					}

					cursor = resolver.query(THREADS_URI, new String[] { "_id", "recipient_ids", "snippet", "message_count", "date", "read" }, null, null, "date DESC");
					if (cursor != null) {
						try {
							// The interrupt check lets refresh end a long read between rows.
							while (cursor.moveToNext() && !isInterrupted()) {
								// A group conversation is listed under its first recipient.
								String recipients = cursor.getString(1);
								String address = null;
								if (recipients != null && recipients.trim().length() > 0) {
									// For recipient_ids "5 9" only id "5" is looked up. An unknown
									// id gives a null address, which leaves the name and address
									// empty.
									address = addresses.get(recipients.trim().split(" ")[0]);
								}
								String name = address == null ? "" : contactResolver.getContactName(address);
								loaded.add(new MessageInfo(
										cursor.getLong(0),
										name,
										address == null ? "" : address,
										cursor.getInt(3),
										cursor.getString(2),
										PrintUtils.formatTimeStamp(activity, cursor.getLong(4)),
										cursor.getInt(5) != 0));
							}
						} finally {
							cursor.close();
						}
					}
				} catch (Exception e) {
					// Without permission to read messages the list stays empty.
					CrashReporter.report(e);
					e.printStackTrace();
				}
				// An interrupted load throws away what it has read instead of showing a partial
				// list.
				if (isInterrupted()) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listView == null) {
							return;
						}
						// The list is cleared and refilled on the UI thread right before
						// notifyDataSetChanged, so the adapter never sees it change elsewhere.
						conversations.clear();
						conversations.addAll(loaded);
						((MessageListAdapter) listView.getAdapter()).notifyDataSetChanged();
					}
				});
			}
		};
		loadThread.start();
	}
}
