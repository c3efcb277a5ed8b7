/*
 * Wizard step asking what kind of computer the printer is attached to. Each option is hidden
 * unless PrinterAvailability allows its transport, and the labels get bold markup. Next routes to
 * the Wi-Fi or SMB step, or shows a toast when nothing is chosen.
 */
package com.torrofen.printhand.ui.wizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.services.PrinterAvailability;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

public class ComputerFragment extends WizardStepFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_computer);
		
		stepText.setText("#2.3");
		
		final RadioButton macRadio = (RadioButton) rootView.findViewById(R.id.mac);
		final RadioButton linuxRadio = (RadioButton) rootView.findViewById(R.id.linux);
		final RadioButton windowsRadio = (RadioButton) rootView.findViewById(R.id.windows);
		// Mac and Linux both depend on canUseWifi and both lead to the wifi step; Windows depends
		// on canUseSmb and leads to smb.
		macRadio.setVisibility(PrinterAvailability.canUseWifi() ? View.VISIBLE : View.GONE);
		windowsRadio.setVisibility(PrinterAvailability.canUseSmb() ? View.VISIBLE : View.GONE);
		linuxRadio.setVisibility(PrinterAvailability.canUseWifi() ? View.VISIBLE : View.GONE);
		applyBoldMarkup(macRadio);
		applyBoldMarkup(linuxRadio);
		applyBoldMarkup(windowsRadio);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mac and Linux share one branch because both use the same Wi-Fi path; with no
				// radio checked, the step stays and only the toast appears.
				if (macRadio.isChecked() || linuxRadio.isChecked()) {
					wizard.showStep("wifi");
				} else if (windowsRadio.isChecked()) {
					wizard.showStep("smb");
				} else {
	    	        Toast.makeText(wizard, R.string.toast_choose_computer, Toast.LENGTH_SHORT).show();                   		
				}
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
	 * The label goes through PrintUtils.applySpans with the [b] marker and a bold StyleSpan.
	 * BufferType.SPANNABLE keeps the resulting spans on the button text.
	 */
	private void applyBoldMarkup(RadioButton button) {
		button.setText(PrintUtils.applySpans(button.getText(), "[b]", new StyleSpan(Typeface.BOLD)), TextView.BufferType.SPANNABLE);
	}

}
