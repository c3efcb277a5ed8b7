/*
 * Shows a dialog that invites the user to share the app. Its Share button builds a plain-text send
 * intent with the app name and a store link, and offers it through a chooser.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.happy2print.premium.R;

/**
 * Invites the user to recommend the app: Share sends a short text with the app's store link
 * through any app that takes text.
 */
public class TellOthersDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.menu_tell_others)
			.setMessage(getString(R.string.label_tell_others, getString(R.string.app_name)))
			.setPositiveButton(R.string.button_share, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The link is built from the running package name, so it points at whichever
					// build is installed.
					String link = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					// The shared text is a formatted string filled with the app name first and the
					// link second.
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.label_tell_others_text, getString(R.string.app_name), link));
					// A chooser is used so the user picks the sending app each time.
					startActivity(Intent.createChooser(sendIntent, getString(R.string.menu_tell_others)));
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
	}
}
