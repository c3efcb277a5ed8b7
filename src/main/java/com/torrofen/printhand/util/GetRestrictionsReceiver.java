/*
 * Answers a request for this app's restriction settings with four entries: an "is_restricted"
 * marker and three boolean switches whose current values come from the incoming bundle and default
 * to false. The work runs on a new thread kept alive by goAsync, and the result bundle goes back
 * through the pending result.
 */
package com.torrofen.printhand.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Bundle;

import com.happy2print.premium.R;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class GetRestrictionsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// goAsync keeps the broadcast open after onReceive returns, so finish() below must run on
		// every path or the broadcast never completes.
		final PendingResult pendingResult = goAsync();
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (DeviceUtils.isRestrictionsSupported()) {
					Bundle restrictions = intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE);
					ArrayList<RestrictionEntry> restrictionEntries = ListFactory.newArrayList();

					RestrictionEntry restrictionRest = new RestrictionEntry("is_restricted", "true");
					// TYPE_NULL gives an entry with no value the user can edit, so it carries only
					// its key.
					restrictionRest.setType(RestrictionEntry.TYPE_NULL);

					RestrictionEntry restrictionCloud = new RestrictionEntry("cloud", restrictions.getBoolean("cloud", false));
					setEntryTexts(context, restrictionCloud, R.string.prnt_cloud, R.string.restriction_desc_cloud_print);

					RestrictionEntry restrictionGmail = new RestrictionEntry("gmail", restrictions.getBoolean("gmail", false));
					setEntryTexts(context, restrictionGmail, R.string.btn_gmail, R.string.restriction_desc_gmail);

					RestrictionEntry restrictionDrive = new RestrictionEntry("google_docs", restrictions.getBoolean("google_docs", false));
					setEntryTexts(context, restrictionDrive, R.string.btn_google_drive, R.string.restriction_desc_gdrive);

					restrictionEntries.add(restrictionRest);
					restrictionEntries.add(restrictionCloud);
					restrictionEntries.add(restrictionGmail);
					restrictionEntries.add(restrictionDrive);
					// The list is added to the same bundle that came in, so the reply holds both
					// the old values and the entry list.
					restrictions.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, restrictionEntries);
					pendingResult.setResult(Activity.RESULT_OK, null, restrictions);
				} else {
					// Unsupported devices get an OK result with no extras.
					pendingResult.setResult(Activity.RESULT_OK, null, null);
				}
				pendingResult.finish();
			};
		};
		thread.start();
	}

	private void setEntryTexts(Context c, RestrictionEntry entry, int titleRes, int descRes) {
		entry.setTitle(c.getString(titleRes));
		entry.setDescription(c.getString(descRes));
	}

}
