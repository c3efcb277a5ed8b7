/*
 * Broadcast receiver base that keeps a context and a single-action intent filter so subclasses can
 * register and unregister themselves with that context.
 */
package com.rensalix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Base class for components capturing broadcasts by an intent filter.
 */
public abstract class ActionReceiver extends BroadcastReceiver {
	private Context mContext = null;
	private IntentFilter mIntentFilter = null;

	public ActionReceiver(Context context, String action)
	{
		mContext = context;
		mIntentFilter = new IntentFilter(action);
	}

	public void register()
	{
		mContext.registerReceiver(this, mIntentFilter);
	}

	public void unregister()
	{
		// Android throws IllegalArgumentException when unregistering a receiver that is not
		// registered, so register must come first.
		mContext.unregisterReceiver(this);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();

	}

}
