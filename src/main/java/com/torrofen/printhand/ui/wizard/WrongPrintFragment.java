/*
 * Step for a test print that came out wrong; isSupported chooses between two layouts. In the
 * supported layout, Next either goes back to before the test print to change the driver, or
 * restarts from the connection point at the google_cloud_acc step. Otherwise the text is replaced,
 * the choices are hidden, and Next pops back past the google_cloud_acc entry.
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

public class WrongPrintFragment extends WizardStepFragment {

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		
		
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wrong_print);
		stepText.setText("#4.3.3");
		
		if (isSupported()) {
			final RadioButton changeDriver = (RadioButton) rootView.findViewById(R.id.change_driver);
			final RadioButton shareWithGoogleCloud = (RadioButton) rootView.findViewById(R.id.share_with_google_cloud);
			
			nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					if (changeDriver.isChecked()) {
						// With the inclusive flag 1, the "test_print" entry and everything above
						// it are popped, leaving whichever step was below it on screen; no step is
						// added.
						getFragmentManager().popBackStack("test_print", 1);
					} else if (shareWithGoogleCloud.isChecked()) {
						// The back stack is cut down to what lay below "connection" before
						// showStep opens google_cloud_acc, so the steps in between are gone.
						getFragmentManager().popBackStack("connection", 1);
						wizard.showStep("google_cloud_acc");
					} else {
						Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			((TextView) rootView.findViewById(R.id.wizard_text)).setText(getResources().getString(R.string.wizard_text_wrong_print_remote));
			rootView.findViewById(R.id.wizard_radiogroup).setVisibility(View.GONE);
			
			nextButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The inclusive pop removes the "google_cloud_acc" entry and every step above
					// it, including this one.
					getFragmentManager().popBackStack("google_cloud_acc", 1);
				}
			});
		}
		
		backButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}
}
