/*
 * Wizard step that installs the driver for the printer held in ActivityPrinter. Next calls
 * setupPrinter with the shared step handler's listener. For a printer whose getType is 12,
 * onResume checks for a network. If there is none, it shows a prompt and swaps Next to open Wi-Fi
 * or mobile data settings instead. The listener is rebuilt on every resume, so the step adapts
 * when the user returns from settings.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

public class DriverFragment extends WizardStepFragment {


	protected HandlerResultListener driverSetup;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_driver);
		
		stepText.setText("#4.2");
		
		// The flag is set on the shared step handler, which driverSetup below wraps, so it is
		// already in place whenever setupPrinter reports back.
		if ("NO_DRIVER_SELECTION".equals(getValue())) {
			handler.noDriverSelection = true;
		}
		
		driverSetup = new HandlerResultListener(handler);

		TextView wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		// With no printer set, the text is formatted with an empty model name.
		String model = (ActivityPrinter.printerManager == null) ? "" : ActivityPrinter.printerManager.getModel();
		wizardText.setText(String.format(getResources().getString(R.string.wizard_text_driver), model));

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// Default listener, set again on every resume; a return from settings with the network
		// restored brings back the setupPrinter path.
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, true, driverSetup);					       		
			}
		});
		
		Printer2 printerManager = ActivityPrinter.printerManager;
		// The network prompt applies only when the printer state equals 12. In any other state, or
		// with no printer, Next always runs setupPrinter.
		if (printerManager != null && printerManager.getType() == 12) {
			View noInternetText = rootView.findViewById(R.id.wizard_text_no_internet);
			View radioGroup = rootView.findViewById(R.id.radiogroup);
			// Example: with type 12 and no network, the prompt and radio group show, and Next
			// opens Wi-Fi or roaming settings. After the user enables Wi-Fi and comes back,
			// onResume finds a network, hides both views, and Next runs setupPrinter.
			if (DeviceInfo.isNetworkAvailable(getContext())) {
				noInternetText.setVisibility(View.GONE);
				radioGroup.setVisibility(View.GONE);
			} else {
				noInternetText.setVisibility(View.VISIBLE);
				radioGroup.setVisibility(View.VISIBLE);

				final RadioButton wifiSettings = (RadioButton) rootView.findViewById(R.id.wifi_settings);
				final RadioButton mobileSettings = (RadioButton) rootView.findViewById(R.id.mobile_settings);
				// Replaces the default listener, so while offline Next never calls setupPrinter.
				nextButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (wifiSettings.isChecked()) {
							WifiSettings.openWifiSettings(getActivity(), 0);
						} else if (mobileSettings.isChecked()) {
							startActivity(new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
						} else {
							Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

}
