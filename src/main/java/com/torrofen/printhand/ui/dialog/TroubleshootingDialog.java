/*
 * Shows an error again in a troubleshooting dialog with three ways on: write to support, open the
 * troubleshooting help page, or cancel. The localized title and message are shown on screen, while
 * the mail draft uses the English pair given alongside them. newInstance must be used so that both
 * pairs reach onCreateDialog through the fragment arguments.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrofen.printhand.ui.ActivityHelp;
import com.happy2print.premium.R;

/**
 * Offered from an error dialog: repeats the error and lets the user read the troubleshooting help
 * or write to support. The mail to support carries the English title and message, so support can
 * read it whatever the UI language.
 */
public class TroubleshootingDialog extends DialogFragment {

	/**
	 * Arguments are stored in a Bundle rather than in fields so they survive the fragment being
	 * recreated.
	 */
	public static TroubleshootingDialog newInstance(String title, String message, String titleNativeEn, String messageNativeEn) {
		TroubleshootingDialog dialog = new TroubleshootingDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putString("title_en", titleNativeEn);
		args.putString("message_en", messageNativeEn);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Held final so the click listener can read the English strings when Send is pressed.
		final Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.troubleshooting)
			.setMessage(args.getString("title") + "\n\n" + args.getString("message"))
			.setPositiveButton(R.string.send_feedback, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("plain/text");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.email) });
					// The subject is the formatted feedback header with the app name, then a colon
					// and the English title.
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.label_email_feedback_header), getString(R.string.app_name))
							+ ": " + args.getString("title_en"));
					// The body is the English message, then a blank line and a line naming the
					// device manufacturer, model and Android release.
					sendIntent.putExtra(Intent.EXTRA_TEXT, args.getString("message_en")
							+ "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
					startActivity(Intent.createChooser(sendIntent, getString(R.string.send_feedback)));
				}
			})
			.setNeutralButton(R.string.menu_help, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), ActivityHelp.class);
					intent.putExtra("help_page", "troubleshooting");
					startActivity(intent);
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
