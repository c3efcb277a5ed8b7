/*
 * Step that asks the user to switch on Wi-Fi Direct. Next opens the system Wi-Fi settings through
 * a chooser, and each time the step resumes (for example, on return from settings) it tries to
 * connect the current printer. The attempt runs on a worker thread behind the wizard's progress
 * display, so the UI thread is not held while connect runs.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.happy2print.premium.R;

public class WifiDirectEnableFragment extends WizardStepFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_enable);
		stepText.setText("#4.5");
		
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});		
				
		nextButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				wizard.startActivity(Intent.createChooser(new Intent("android.settings.WIFI_SETTINGS"), getResources().getString(R.string.error_open_wifi_settings)));
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		final Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		
		// Only a current printer whose getType returns 12 is probed; with any other printer, or
		// none, the step just waits for the user.
		if (printer != null && printer.getType() == 12) {
			wizard.showProcessing();
			// Try the printer in the background; go on to the test print unless Wi-Fi P2P is still off
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The flag is true only when connect throws with exactly the message "wifi p2p
					// disabled". Success, or any other exception (which is printed), counts as
					// enabled and moves on to the test print.
					boolean wifiP2pDisabled;
					try {
						((Printer) printer).getDriver().getTransport().connect();
						wifiP2pDisabled = false;
					} catch (Exception e) {
						if ("wifi p2p disabled".equals(e.getMessage())) {
							wifiP2pDisabled = true;
						} else {
							e.printStackTrace();
							wifiP2pDisabled = false;
						}
					}
					
					// The progress display is dismissed in both outcomes, including when the user
					// stays on this step.
					wizard.dismissProgress();
					if (!wifiP2pDisabled) {
						// showStep changes fragments, so it is posted to the UI thread from this
						// worker.
						wizard.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								wizard.showStep("test_print");
							}
						});	
					}
				}
			}).start();
		}
	}
}
