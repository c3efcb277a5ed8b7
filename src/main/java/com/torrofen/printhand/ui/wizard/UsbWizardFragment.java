/*
 * First USB setup step: it sets the step label and the USB help text, then embeds a printer
 * details panel as a child fragment in the details container. "Don't see my printer" moves to the
 * usb_no_printer step, and Back leaves this step through goBack.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.happy2print.premium.R;

public class UsbWizardFragment extends WizardStepFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb);
		stepText.setText("#2.6");
		
		((TextView) rootView.findViewById(R.id.wizard_text)).setText(getResources().getString(R.string.wizard_text_usb));		
		
		rootView.findViewById(R.id.dont_see_my_printer_button).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View view) {
				wizard.showStep("usb_no_printer");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		PrinterDetailsFragment prev = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
		// Using replace rather than add means a recreated view swaps out any details fragment the
		// child manager already holds in R.id.details, instead of stacking a second one on top.
		PrinterDetailsFragment printerDetailsFragment = PrinterDetailsFragment.newInstance2("usb", true);
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.details, printerDetailsFragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.commit();
		
		return rootView;
	}
}
