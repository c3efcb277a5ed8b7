/*
 * First wizard step, where the user picks how the printer is reached. Each radio button is shown
 * only when PrinterAvailability allows that transport, and Next maps the checked choice to a named
 * step. Back here finishes the wizard activity rather than stepping back. The radios are wired in
 * onActivityCreated, and a step value of WIFI preselects the Wi-Fi option.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.services.PrinterAvailability;
import com.happy2print.premium.R;

public class ConnectionFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_connection);
		
		stepText.setText("#1");

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first step has nothing to go back to, so Back closes the whole wizard
				// activity instead of calling goBack.
				wizard.finish();
			}
		});

		return rootView;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final RadioButton wifi = (RadioButton) rootView.findViewById(R.id.wifi);
		final RadioButton bluetooth = (RadioButton) rootView.findViewById(R.id.bluetooth);
		final RadioButton wifiDirect = (RadioButton) rootView.findViewById(R.id.wifidirect);
		final RadioButton cable = (RadioButton) rootView.findViewById(R.id.with_cable);
		final RadioButton server = (RadioButton) rootView.findViewById(R.id.print_server);
		final RadioButton usb = (RadioButton) rootView.findViewById(R.id.via_usb);
		final RadioButton remote = (RadioButton) rootView.findViewById(R.id.somewhere_else);
		wifi.setVisibility(PrinterAvailability.canUseWifi() ? View.VISIBLE : View.GONE);
		bluetooth.setVisibility(PrinterAvailability.canUseBluetooth() ? View.VISIBLE : View.GONE);
		wifiDirect.setVisibility(PrinterAvailability.canUseWifiDirect() ? View.VISIBLE : View.GONE);
		// Cable needs either Wi-Fi or SMB, because the computer step it leads to offers both
		// transports; remote needs cloud printing or the business service.
		cable.setVisibility((PrinterAvailability.canUseWifi() || PrinterAvailability.canUseSmb()) ? View.VISIBLE : View.GONE);
		server.setVisibility(PrinterAvailability.canUseWifi() ? View.VISIBLE : View.GONE);
		usb.setVisibility(PrinterAvailability.canUseUsb() ? View.VISIBLE : View.GONE);
		remote.setVisibility((PrinterAvailability.canUseCloudPrint(this.wizard.getApplicationContext()) || PrinterAvailability.canUseBusiness()) ? View.VISIBLE : View.GONE);
		
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in this order and the first checked radio wins. Wi-Fi and print
				// server both lead to the wifi step, cable to computer, and remote to the remote
				// step.
				if (wifi.isChecked() || server.isChecked()) {
					wizard.showStep("wifi");
				} else if (bluetooth.isChecked()) {
					wizard.showStep("bluetooth");
				} else if (wifiDirect.isChecked()) {
					wizard.showStep("wifidirect");
				} else if (cable.isChecked()) {
					wizard.showStep("computer");
				} else if (usb.isChecked()) {
					wizard.showStep("usb");
				} else if (remote.isChecked()) {
					wizard.showStep("remote");
				} else {
	    	        Toast.makeText(wizard, R.string.toast_choose_connection_capabilities, Toast.LENGTH_SHORT).show();                   		
				}
			}
		});
		
		// Preselection happens after the listener is attached, so a WIFI value lets Next go
		// straight to the wifi step.
		if ("WIFI".equals(getValue())) {
			wifi.setChecked(true);
		}
	}
}
