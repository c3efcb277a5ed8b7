// Stand-in for the OneCloud service SDK, which no registry serves: the broadcast receiver that tells an app a cloud file was opened, selected, updated or deleted for it.
package com.onecloud.service.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.onecloud.service.CloudFile2;

/**
 * Sends each broadcast, by its action, to one of four abstract handlers with the CloudFile2 from
 * EXTRA_FILE, which may be null; any other action is ignored.
 */
public abstract class CloudReceiver extends BroadcastReceiver {

	public static final String ACTION_FILE_OPENED = "com.onecloud.service.action.FILE_OPENED";
	public static final String ACTION_FILE_SELECTED = "com.onecloud.service.action.FILE_SELECTED";
	public static final String ACTION_FILE_UPDATED = "com.onecloud.service.action.FILE_UPDATED";
	public static final String ACTION_FILE_DELETED = "com.onecloud.service.action.FILE_DELETED";
	public static final String EXTRA_FILE = "com.onecloud.service.extra.FILE";

	@Override
	public void onReceive(Context context, Intent intent) {
		CloudFile2 file = intent.getParcelableExtra(EXTRA_FILE);
		String action = intent.getAction();
		if (ACTION_FILE_OPENED.equals(action)) {
			onFileOpened(context, file);
		} else if (ACTION_FILE_SELECTED.equals(action)) {
			onFileSelected(context, file);
		} else if (ACTION_FILE_UPDATED.equals(action)) {
			onFileUpdated(context, file);
		} else if (ACTION_FILE_DELETED.equals(action)) {
			onFileDeleted(context, file);
		}
	}

	public abstract void onFileOpened(Context context, CloudFile2 file);

	public abstract void onFileSelected(Context context, CloudFile2 file);

	public abstract void onFileUpdated(Context context, CloudFile2 file);

	public abstract void onFileDeleted(Context context, CloudFile2 file);
}
