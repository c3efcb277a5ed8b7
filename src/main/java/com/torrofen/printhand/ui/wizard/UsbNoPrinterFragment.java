/*
 * Step shown when no USB printer is found. It offers two radio choices: Next either returns to the
 * previous step or restarts at the connection step, and if nothing is picked it shows a toast
 * asking for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.happy2print.premium.R;

public class UsbNoPrinterFragment extends WizardStepFragment {
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_usb_no_printer);
		stepText.setText("#3.6");
		
		final RadioButton checkUsb = (RadioButton) rootView.findViewById(R.id.check_usb);
		final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// goBack leaves this step so the USB check can be repeated.
				if (checkUsb.isChecked()) {
					goBack();
				} else if (connectToComputer.isChecked()) {
					// Flag 1 is POP_BACK_STACK_INCLUSIVE, so the "connection" entry and every step
					// above it are removed before showStep brings up the connection step again.
					getFragmentManager().popBackStack("connection", 1);
					wizard.showStep("connection");
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
			}
		});

		
		return rootView;
	}
}
