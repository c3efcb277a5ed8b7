/*
 * Lists mail thread summaries for EmailListFragment2 and keeps them in a Vector that clear and add
 * change while notifying registered observers. getView binds the star, subject and senders, bold
 * styling for unread threads, a relative date and an attachment clip. When the last row is drawn,
 * it asks the fragment to load more conversations behind a loading footer. One view type is used
 * for all rows.
 */
package com.torrofen.printhand.ui.widget;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.torrofen.printhand.gmail.Gmail.ThreadSummary;
import com.torrofen.printhand.ui.EmailListFragment2;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class MailListAdapter implements ListAdapter {

	/**
	 * The US locale keeps month names and AM/PM in English on every device; getView chooses one of
	 * the three patterns by how far the message date is from now.
	 */
	public static final SimpleDateFormat
    timeFormat = new SimpleDateFormat("h:mm a", Locale.US),
    dayFormat = new SimpleDateFormat("MMM d", Locale.US),
    dateFormat = new SimpleDateFormat("M/d/yyyy", Locale.US);
	
	private EmailListFragment2 fragment;
    /**
     * Vector synchronizes each single add and read, and volatile makes the reference itself
     * visible across threads.
     */
    private volatile Vector<ThreadSummary> items;
    private List<DataSetObserver> observers = null;
    
    public MailListAdapter(EmailListFragment2 fragment) {
    	this.fragment = fragment;
        items = new Vector<ThreadSummary>();
    }

    public void clear() {
        items.clear();
        notifyObservers();
    }
    

    public void add(ThreadSummary summary) {
    	// Null summaries are ignored, so observers are notified only when a row is really added.
    	if (summary != null) {
	        items.add(summary);
	        notifyObservers();
    	}
    }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadSummary summary = (ThreadSummary) getItem(position);
		
        // Drawing the last row loads more threads: when connected and no load thread is running,
        // it shows the loading text, adds the footer only once and starts loadConversations.
        if (position == getCount() - 1) {
		    if (fragment.isConnected()) {
	            if (fragment.loadThread == null) {
	                fragment.footerText.setText(R.string.label_loading);
	                
	                if (fragment.listView.getFooterViewsCount() == 0) {
	                    fragment.listView.addFooterView(fragment.footerText);
	                }
	                
	                fragment.loadConversations();
	            }
		    }
		}		
		
		View view;
		if (convertView == null) {
    		LayoutInflater inflater = fragment.getActivity().getLayoutInflater();
    		view = inflater.inflate(R.layout.row_mail, parent, false);
    	} else {
    		view = convertView;
    	}

		ImageView starView = (ImageView)view.findViewById(R.id.star);
		if (summary.starred) {
			starView.setImageResource(R.drawable.ps_star_on);
		} else {
			starView.setImageResource(R.drawable.ps_star_off);
		}
		
    	TextView labelsView = ((TextView)view.findViewById(R.id.labels));
    	
    	labelsView.setVisibility(View.GONE);
    	
    	TextView snippetView = ((TextView)view.findViewById(R.id.snippet));
    	snippetView.setText(summary.subject);
    	    	
    	TextView fromView = ((TextView)view.findViewById(R.id.from));
    	fromView.setText(summary.senders);

    	if (summary.unread) {
    		snippetView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    		fromView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
    	} else {
    		snippetView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
    		fromView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);    		    		
    	}
    	
    	Date date = summary.date;
        Date now = new Date();
        String dateString;
        // The same day shows the time (h:mm a), another day in the same year shows month and day
        // (MMM d), and another year shows M/d/yyyy; the Date getters compare in the device's time
        // zone.
        if (now.getYear() != date.getYear()) {
        	dateString = dateFormat.format(date);
        } else if (now.getMonth() != date.getMonth() || now.getDate() != date.getDate()) {
        	dateString = dayFormat.format(date);
        } else {
        	dateString = timeFormat.format(date);
        }
        ((TextView)view.findViewById(R.id.date)).setText(dateString);
        
        view.findViewById(R.id.paperclip).setVisibility(summary.hasAttachment ? View.VISIBLE : View.GONE);
        view.setTag("thread");
        
        return view;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return (getCount() == 0);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observers == null) {
			observers = ListFactory.newArrayList();
		}
		// A duplicate registration is ignored, so each observer hears each change once.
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
        	// Calls onChanged on the observers in registration order; with none registered,
        	// nothing happens.
        	int n = observers.size();
    		for (int i = 0; i < n; i++) {
    			observers.get(i).onChanged();
    		}
    	}
    }

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}


}
