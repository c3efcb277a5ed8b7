/*
 * Shows the upgrade prompt for a print started from the preview screen when a paid upgrade is
 * required. onCreateDialog inflates the layout and then calls setupMessage, which fills the
 * message label and sets neutralButtonText and testMode. The builder reads both of those fields
 * afterwards, so setupMessage has to run first. The neutral button either prints a test page or
 * passes the selected pages to the preview activity's controller. The positive button opens a
 * vendor store link or an in-app payment dialog, depending on the vendor string.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPreviewV2;
import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

public class PreviewPrintTestDialog extends DialogFragment {
	
	public static String TAG = "DialogFragmentPrintTest";
	
	/**
	 * Inflated in onCreateDialog before setupMessage runs, because setupMessage looks up the
	 * message label inside it.
	 */
	private View dialogView;
	private String neutralButtonText;
	/**
	 * True when the trial limit is zero; the neutral button then prints a test page instead of
	 * sending the page range.
	 */
	private boolean testMode;
	
	public static PreviewPrintTestDialog newInstance() {
		return new PreviewPrintTestDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The host must be ActivityPreviewV2, because the neutral button uses its controller and
		// its page selection; under any other activity this cast throws ClassCastException.
		ActivityPreviewV2 activity = (ActivityPreviewV2) getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();

		dialogView = inflater.inflate(R.layout.dialog_fragment_print_test, null);
		
		setupMessage();
		
		// When the vendor matches, the positive label is null, and AlertDialog then shows no
		// upgrade button at all.
		boolean validDistribution = PrintHand.getVendor().equals("knox");
		
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(getResources().getString(R.string.dialog_upgrade_required))
				.setView(dialogView)
				.setPositiveButton(!validDistribution ? getResources().getString(R.string.button_upgrade) : null, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   dialog.cancel();
							   if (PrintHand.getVendor().equals("blackberry")) {
								   Intent browse = new Intent(Intent.ACTION_VIEW);
								   browse.setData(android.net.Uri.parse("appworld://content/YOUR_APP_ID"));
								   startActivity(browse);
							   } else if (PrintHand.getVendor().equals("samsungapps")) {
								   Intent browse = new Intent(Intent.ACTION_VIEW);
								   browse.setData(android.net.Uri.parse("samsungapps://ProductDetail/YOUR_APP_ID"));
								   startActivity(browse);
							   } else {
							   	   PaymentUpgradeDialog d = new PaymentUpgradeDialog((BaseActivity) getActivity());  
							   	   // If this fragment's own manager is null, the payment dialog
							   	   // falls back to the host activity's support fragment manager so
							   	   // that it can still be shown.
							   	   if (PreviewPrintTestDialog.this.getFragmentManager() != null) {
							   		   d.show(PreviewPrintTestDialog.this.getFragmentManager(), "DialogFragmentPayment");
							   	   } else {
							   		   d.show(PreviewPrintTestDialog.this.getActivity().getSupportFragmentManager(), "DialogFragmentPayment");
							   	   }
							   }
						   }
					   })
				.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
						   // Test mode prints a test page. Otherwise the session offers the page
						   // range dialog for the selected pages.
						   if (testMode)
							   activity.getController().printTestPage(false);
						   else 
							   activity.getController().sendPrintRangeInfo(activity.getSelectedPages());
					   }
				   })
				.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   dialog.cancel();
					   }
				   })
				.create();

		return dialog;
	}
	
	private void setupMessage() {
		Activity activity = getActivity();

		TextView label = (TextView) dialogView.findViewById(R.id.label_message);

		int limit = PrintHand.getTrialLimit();
		// A zero limit leaves only a test print, so the label gets an upgrade text and the neutral
		// button offers a test page. Any other limit shows the trial message instead.
		if (limit == 0) {
			if (PrintHand.getVendor().equals("knox"))
				label.setText(activity.getResources().getString(R.string.dialog_upgrade_knox));
			else
				label.setText(activity.getResources().getString(R.string.dialog_upgrade_test));
			neutralButtonText = activity.getResources().getString(R.string.button_print_test);
			testMode = true;
		} else {
			int count = PrintHand.getTrialCount();
			// Only when fewer prints were used than allowed is the shown count replaced. For
			// example, limit 12 gives m = 2 and a count of 15, and limit 10 gives 10; a count at
			// or above the limit is shown unchanged.
			if (count < limit) {
				// round the limit up to the next multiple of 5
				int m = limit % 5;
				if (m > 0)
					count = (5 - m) + limit;
				else
					count = limit;
			}
			testMode = false;
			// The format string receives the count first and the limit second, for example 15 and
			// 12.
			label.setText(String.format(activity.getResources().getString(R.string.dialog_premium_trial_text), count, limit));
			neutralButtonText = activity.getResources().getString(R.string.button_print);
		}
	}
		
}
