/*
 * Wi-Fi Direct step whose layout toggles between two modes through setWifiDirectAvailable. When
 * available, it shows the list panel with an embedded "wifidirect" details fragment and the "don't
 * see my printer" button. When not, it shows the settings hint and a Next button that opens the
 * system Wi-Fi settings. onCreateView must run before the toggle, since the toggle uses the views
 * it looks up.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.happy2print.premium.R;

public class WifiDirectFragment extends WizardStepFragment {

	/**
	 * These views are looked up in onCreateView and shown or hidden by setWifiDirectAvailable.
	 */
	protected View dontSeePrinterButton;
	protected View listPanel;
	protected TextView wizardText;
	private TextView openSettingsText;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect);
		
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);		
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		openSettingsText = (TextView) rootView.findViewById(R.id.wizard_text_open_settings);
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Next is only visible in the unavailable layout, where it offers the Wi-Fi
				// settings screen.
				wizard.startActivity(Intent.createChooser(new Intent("android.settings.WIFI_SETTINGS"), getResources().getString(R.string.error_open_wifi_settings)));
			}
		});	
		
		
		dontSeePrinterButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View view) {
				wizard.showStep("wifidirect_no_printer");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}
	
	/**
	 * Every call sets the step label and flips the visibility of all five views. The details
	 * fragment is replaced only when available is true, so a false call leaves any fragment
	 * already embedded in place.
	 */
	public void setWifiDirectAvailable(boolean available) {
		stepText.setText("#2.8");
		wizardText.setText(available ? getResources().getString(R.string.wizard_text_wifidirect) : getResources().getString(R.string.wizard_text_no_wifidirect));
		openSettingsText.setVisibility(available ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(available ? View.GONE : View.VISIBLE);
		dontSeePrinterButton.setVisibility(available ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(available ? View.VISIBLE : View.GONE);
		if (available) {
			PrinterDetailsFragment printerDetailsFragment = PrinterDetailsFragment.newInstance2("wifidirect", true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, printerDetailsFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onResume always passes true, so each resume shows the available layout and embeds a
		// fresh details fragment.
		setWifiDirectAvailable(true);
	}	
}
