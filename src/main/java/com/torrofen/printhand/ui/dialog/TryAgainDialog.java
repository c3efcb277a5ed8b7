/*
 * Shows a dialog that asks the user to connect to the internet and retry the license check for the
 * preset key. The retry button shows a progress message and starts a LicenseCheckThread, and only
 * that callback's finish decides the outcome. On a Result.OK the premium flag is stored in default
 * shared preferences and in PrintHand, the action bar is refreshed and the activity's
 * onLicenseSuccess runs. Any other result dismisses the progress and calls onLicenseFailure.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator.LicenseCheckThread;
import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

public class TryAgainDialog extends DialogFragment {

	/**
	 * Public tag under which callers can add or find this fragment in a fragment manager.
	 */
	public static String fragmentTag = "DialogFragmentTryAgain";

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The cast throws ClassCastException unless the hosting activity is a BaseActivity, whose
		// progress, menu and license callbacks the buttons use.
		final BaseActivity activity = (BaseActivity) getActivity();
		View view = activity.getLayoutInflater().inflate( R.layout.dialog_fragment_print_test, null);
		((TextView) view.findViewById(R.id.label_message)).setText(R.string.label_connect_internet);

		// The key is read once, when the dialog is built, so every retry from this dialog checks
		// the same key.
		final String key = PrintHand.getPresetKey();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
			.setTitle(getResources().getString(R.string.dialog_upgrade_required))
			.setView(view)
			.setPositiveButton(getResources().getString(R.string.button_try_again), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					activity.showProgressMessage(getResources().getString(R.string.label_processing));
					
					// Only finish reacts; start and serverCheck are left empty. The thread's last
					// argument is passed as null.
					LicenseCheckThread thread = new LicenseCheckThread(key, new ISetLicenseCallback.Stub() {
							
							@Override
							public void start() throws RemoteException {
							}
							
							@Override
							public void serverCheck() throws RemoteException {
							}
							
							@Override
							public void finish(Result result) throws RemoteException {
								// Any value other than Result.OK, including an error result, takes
								// the failure branch.
								if (result.equals(Result.OK)) {
									// The preference write, flag change and activity calls are
									// posted through runOnUiThread so the view changes run on the
									// main thread.
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
											SharedPreferences.Editor editor = prefs.edit();
											editor.putString("dynamixsofware", "dynamixsofware");
											// commit writes synchronously, so the value is stored
											// before the premium flag is set and the success
											// callback runs.
											editor.commit();
											PrintHand.setPremium(true);
											activity.getMenuHelper().refreshActionBar();
											activity.dismissProgress();
											activity.onLicenseSuccess();
										}
									});
								} else {
									activity.dismissProgress();
									activity.onLicenseFailure();
								}
							}
						}, null);
					thread.start();
				}
			})
			.setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling closes the dialog without starting a license check.
					dialog.cancel();
				}
			})
			;
		return builder.create();
	}
}
