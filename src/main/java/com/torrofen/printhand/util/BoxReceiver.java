/*
 * Turns file events from a cloud receiver into a stack of activities, with ActivityMain at the
 * bottom and, when a file is given, a preview screen chosen by MIME type on top. onFileOpened and
 * onFileSelected build the same stack in the same way, while update and delete events start
 * nothing. The chosen screen gets the file itself and its name through intent extras.
 */
package com.torrofen.printhand.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;

import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.onecloud.service.CloudFile2;
import com.onecloud.service.api.CloudReceiver;

@SuppressWarnings("deprecation")
public class BoxReceiver extends CloudReceiver {

	@Override
	public void onFileOpened(Context context, CloudFile2 file) {

		// Putting ActivityMain first in the builder means leaving the preview returns to the main
		// screen rather than out of the app.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, ActivityMain.class));		
		
		Intent in = new Intent();
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setAction(Intent.ACTION_VIEW);
		
		// With a null file only ActivityMain is started.
		if (file != null) {
				String mimeType = file.getMimeType();
				// Checks run in order and the first match wins: "image/png" goes to
				// ActivityPreviewImages, while "application/pdf" goes to ActivityPreviewFilesPDF
				// only while PDF preview is enabled and otherwise falls through to
				// ActivityPreviewFiles, like any other type.
				if (mimeType.startsWith("image/")) {
					in.setClass(context, ActivityPreviewImages.class);
				} else if (mimeType.startsWith("text/html")) {
					in.setClass(context, ActivityDetails.class);
				} else if (SettingsDefaults.isPdfPreviewEnabled() && mimeType.equalsIgnoreCase("application/pdf")) {
					in.setClass(context, ActivityPreviewFilesPDF.class);
				} else {
					in.setClass(context, ActivityPreviewFiles.class);
				}
				in.putExtra("type", "box");
				in.putExtra("doc_type", "");
				in.putExtra("doc_title", file.getFileName());
				// putExtra accepts the whole CloudFile2 object only because it is Parcelable or
				// Serializable.
				in.putExtra("one_cloud_data", file);
				stackBuilder.addNextIntent(in);
			}
		
		stackBuilder.startActivities();		
	}

	/**
	 * Routes exactly like onFileOpened, so a change to one branch must be made in both methods.
	 */
	@Override
	public void onFileSelected(Context context, CloudFile2 file) {
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(new Intent(context, ActivityMain.class));		
		
		Intent in = new Intent();
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		in.setAction(Intent.ACTION_VIEW);
		if (file != null) {
			String mimeType = file.getMimeType();
			if (mimeType.startsWith("image/")) {
				in.setClass(context, ActivityPreviewImages.class);
			} else if (mimeType.startsWith("text/html")) {
				in.setClass(context, ActivityDetails.class);
			} else if (SettingsDefaults.isPdfPreviewEnabled() && mimeType.equalsIgnoreCase("application/pdf")) {
				in.setClass(context, ActivityPreviewFilesPDF.class);
			} else {
				in.setClass(context, ActivityPreviewFiles.class);
			}
			in.putExtra("type", "box");
			in.putExtra("doc_type", "");
			in.putExtra("doc_title", file.getFileName());
			in.putExtra("one_cloud_data", file);
			stackBuilder.addNextIntent(in);
		}
		stackBuilder.startActivities();
		
	}

	/**
	 * Updates and deletions start no activity.
	 */
	@Override
	public void onFileUpdated(Context context, CloudFile2 file) {
		
	}

	@Override
	public void onFileDeleted(Context context, CloudFile2 file) {
		
	}

}
