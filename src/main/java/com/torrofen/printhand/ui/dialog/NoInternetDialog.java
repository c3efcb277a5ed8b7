/*
 * Shows an error alert with the no-internet message, and picks its buttons from two VendorChecks
 * flags. The flags are tested in order. When setup is locked, the only button is OK, which cancels
 * the dialog. On a Wi-Fi-only build, the user gets a button that opens Wi-Fi settings, plus
 * Cancel. Otherwise a neutral button also opens the data roaming settings screen through a
 * chooser.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.WifiSettings;
import com.happy2print.premium.R;

public class NoInternetDialog extends DialogFragment {
	
	/**
	 * No arguments Bundle is set, so a recreated fragment needs nothing restored; the dialog is
	 * rebuilt from the flags each time.
	 */
	public static NoInternetDialog newInstance() {
		NoInternetDialog alert = new NoInternetDialog();
		return alert;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog alert;
		// This flag is checked first, so when both flags hold, the locked variant wins and no
		// settings button is offered.
		if (VendorChecks.isSetupLocked()) {
			alert = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.error_setup)
				.setMessage(R.string.wizard_text_no_internet)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		} else if (VendorChecks.isWifiOnlyBuild()) {
			alert = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_error)
				.setMessage(R.string.wizard_text_no_internet)
				.setPositiveButton(R.string.radiobutton_switch_wifi_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// AlertDialog buttons dismiss the dialog by default, so only the settings
						// screen is launched here.
						WifiSettings.openWifiSettings(getActivity(), 0);
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		} else {
			alert = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.label_error)
				.setMessage(R.string.wizard_text_no_internet)
				.setPositiveButton(R.string.radiobutton_switch_wifi_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						WifiSettings.openWifiSettings(getActivity(), 0);
					}
				})
				.setNeutralButton(R.string.button_switch_network_connection_on, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The roaming settings intent is wrapped in a chooser, titled with the
						// error_open_data_roaming_settings string.
						getActivity().startActivity(Intent.createChooser(
								new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS),
								getActivity().getResources().getString(R.string.error_open_data_roaming_settings)));
					}
				})
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		}

		return alert;
	}

}
