/*
 * No-printer step shared by the Wi-Fi and SMB paths. getType picks the mode, which sets the step
 * label, title and help text, and relabels the first option as a retry in SMB mode. Next returns
 * to the previous step for the first option, restarts at the connection step for the second, and
 * otherwise shows a toast asking for a choice.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.happy2print.premium.R;

public class WifiSmbNoPrinterFragment extends WizardStepFragment {
	
	protected boolean smbNoPrinter;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb_no_printer);
		
		// Any type other than "smb_no_printer" is treated as the Wi-Fi variant.
		smbNoPrinter = "smb_no_printer".equals(getType());		
		
		stepText.setText(smbNoPrinter ? "#3.4" : "#3.1");
		((TextView) rootView.findViewById(R.id.wizard_step_title)).setText(smbNoPrinter ? R.string.wizard_title_smb_no_printer : R.string.wizard_title_wifi_no_printer);
		((TextView) rootView.findViewById(R.id.wizard_text)).setText(smbNoPrinter ? R.string.wizard_text_smb_no_printer : R.string.wizard_text_wifi_no_printer);
		
		final RadioButton checkWifi = (RadioButton) rootView.findViewById(R.id.check_wifi);
		if (smbNoPrinter) {
			checkWifi.setText(R.string.button_try_again);
		}
		final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (checkWifi.isChecked()) {
					goBack();
				} else if (connectToComputer.isChecked()) {
					// Flag 1 is POP_BACK_STACK_INCLUSIVE, so the "connection" entry and all later
					// steps are removed before the connection step is shown again.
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
