/*
 * Step offering two remote printing routes, cloud print and business, each shown only when
 * PrinterAvailability allows it. The back button is wired in onCreateView. The options and Next
 * are set up in onActivityCreated, once the view exists. Next opens the chosen route's step, or
 * shows a toast if nothing is checked.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.services.PrinterAvailability;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

public class RemoteFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		createView(inflater, container, savedInstanceState,
				R.layout.fragment_wizard_remote);

		stepText.setText("#2.5");

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		return rootView;
	}

	/**
	 * Applies the same [b] bolding as the print-result step.
	 */
	private void emboldenText(RadioButton button) {
		CharSequence text = PrintUtils.applySpans(button.getText(), "[b]",
				new StyleSpan(android.graphics.Typeface.BOLD));
		button.setText(text, TextView.BufferType.SPANNABLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final RadioButton googleCloud = (RadioButton) rootView.findViewById(R.id.google_cloud);
		final RadioButton business = (RadioButton) rootView.findViewById(R.id.business);

		// Visibility is decided once per onActivityCreated, so a change in availability shows only
		// when the step is created again.
		googleCloud.setVisibility(PrinterAvailability.canUseCloudPrint(wizard)? View.VISIBLE : View.GONE);
		business.setVisibility(PrinterAvailability.canUseBusiness() ? View.VISIBLE : View.GONE);

		// Bolding runs on both buttons whether or not they are visible.
		emboldenText(googleCloud);
		emboldenText(business);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (googleCloud.isChecked()) {
					wizard.showStep("google_cloud_acc");
				} else if (business.isChecked()) {
					wizard.showStep("business");

				} else {
					Toast.makeText(wizard, R.string.toast_choose_remote,
							Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

}
