/*
 * Feeds mail messages from EmailListFragment into a list as row_mail rows, loading further pages
 * when the last row is bound. Messages live in a Vector changed by clear and addMessages, and each
 * change is announced to observers kept by this class itself. getView also reads and drives the
 * fragment's loading state. Scrolling to the end therefore starts the next load at an offset equal
 * to the current count.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrofen.printhand.mail.AddressFormatter;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.ui.EmailListFragment;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MessageListAdapter2 implements ListAdapter {
	
	/**
	 * These formats use US symbols, so month names appear in English whatever the device locale.
	 */
	public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", new DateFormatSymbols(Locale.US));
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MMM d", new DateFormatSymbols(Locale.US));
    public static final SimpleDateFormat YEAR_FORMAT = new SimpleDateFormat("M/d/yyyy", new DateFormatSymbols(Locale.US));

	private EmailListFragment fragment;
	/**
	 * Row positions index straight into this Vector, and item ids equal positions.
	 */
	private volatile Vector<Message> messages;
	/**
	 * Created lazily on the first registration.
	 */
	private List<DataSetObserver> observers = null;
	private boolean paged;

	@Override
	public Object getItem(int position) {
		return getMessage(position);
	}

	public MessageListAdapter2(EmailListFragment fragment) {
		this.fragment = fragment;
		this.messages = new Vector<Message>();
		this.paged = fragment.isPaged();
	}

	public void clear() {
		messages.clear();
		notifyObservers();
	}

	/**
	 * Inserts the batch at offset, shifting later messages down. An offset past the current size
	 * makes Vector throw, which is caught here, so the list stays unchanged and observers are not
	 * told.
	 */
	public void addMessages(Message[] messages, int offset) {
		if (messages != null) {
			try {
				this.messages.addAll(offset, Arrays.asList(messages));
				notifyObservers();
			} catch (ArrayIndexOutOfBoundsException aioobe) {
			}
		}
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	public Message getMessage(int position) {
		return this.messages.get(position);
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = ListFactory.newArrayList();
		}
		// An observer is registered only once, so repeated registration does not cause duplicate
		// onChanged calls.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			return;
		}
		observers.remove(observer);
	}

	public void notifyObservers() {
		if (observers != null) {
			for (DataSetObserver observer : observers) {
				observer.onChanged();
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Reaching the last row triggers loading of the next page
		if (position == getCount() - 1) {
			if (fragment.loaderThread == null && !fragment.upToDate) {
				fragment.statusFooter.setText(R.string.label_loading);
				fragment.loadMessages(fragment.currentFolder, getCount());
			}
		}

        if (convertView == null) {
        	convertView = fragment.getActivity().getLayoutInflater()
        			.inflate(R.layout.row_mail, parent, false);
        }

        Message message = getMessage(position);
        String subject = message.getSubject();
        TextView snippetView = (TextView)convertView.findViewById(R.id.snippet);
        // Unread messages, those without the SEEN flag, get a bold subject.
        if (message.isSet(Flag.SEEN)) {
        	snippetView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
        	snippetView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
        }
        snippetView.setText(subject);

        String from = AddressFormatter.toDisplayString(message.getFrom());
        ((TextView)convertView.findViewById(R.id.from)).setText(from);

        String dateText = "";
        Date date = message.getSentDate();
        // Without a sent date the date view is not set, and the tag gets an empty date string.
        if (date != null) {
        	Date today = new Date();
        	// Messages from another year show the full numeric date. Within this year, today's
        	// messages show only the time and earlier ones show month and day. The month-and-day
        	// test can stand alone because the years already match.
        	if (today.getYear() != date.getYear()) {
        		dateText = YEAR_FORMAT.format(date);
        	} else if (today.getMonth() == date.getMonth() && today.getDate() == date.getDate()) {
        		dateText = TIME_FORMAT.format(date);
        	} else {
        		dateText = DAY_FORMAT.format(date);
        	}
        	((TextView)convertView.findViewById(R.id.date)).setText(dateText);
        }

        ((ImageView)convertView.findViewById(R.id.star)).setImageResource(
        		message.isSet(Flag.FLAGGED)
        		? R.drawable.ps_star_on
      			: R.drawable.ps_star_off
        );

        convertView.findViewById(R.id.labels).setVisibility(View.GONE);

        convertView.findViewById(R.id.paperclip).setVisibility(
        		message.hasAttachments() ? View.VISIBLE : View.GONE
        );

        // The tag carries the subject, sender and date text shown in this row.
        convertView.setTag(new String[] {subject, from, dateText});

        return convertView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
		
}
