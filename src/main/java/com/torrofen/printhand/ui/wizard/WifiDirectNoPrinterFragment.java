/*
 * Step shown when no Wi-Fi Direct printer appears. Next returns to the previous step when the
 * check option is chosen, restarts at the connection step when connecting to a computer is chosen,
 * and otherwise shows a toast asking for a choice.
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

public class WifiDirectNoPrinterFragment extends WizardStepFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {				
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifidirect_no_printer);
		stepText.setText("#3.8");
		
		final RadioButton checkWifidirect = (RadioButton) rootView.findViewById(R.id.check_wifidirect);
		final RadioButton connectToComputer = (RadioButton) rootView.findViewById(R.id.connect_to_computer);
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (checkWifidirect.isChecked()) {
					goBack();
				} else if (connectToComputer.isChecked()) {
					// Flag 1 is POP_BACK_STACK_INCLUSIVE, so the "connection" entry and all steps
					// above it are removed before showStep shows the connection step again.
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
