package com.rensalix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Base class for components capturing broadcasts by an intent filter.
 */
public abstract class FilteredReceiver extends BroadcastReceiver {
	private Context mContext = null;
	private IntentFilter mIntentFilter = null;

	protected FilteredReceiver(Context context, String action)
	{
		super();
		mContext = context;

		// Create intent filter
		mIntentFilter = new IntentFilter(action);
	}
}
