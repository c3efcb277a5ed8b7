/*
 * Last wizard step: shows a summary with the configured printer's model and, on Next, closes the
 * wizard with result code 1.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.happy2print.premium.R;

public class FinishFragment extends WizardStepFragment {

	TextView summaryText;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_finish);
		
		stepText.setText("#5");

		summaryText = (TextView) rootView.findViewById(R.id.wizard_text);
		// An empty model name is used when no printer is set.
		String model = (ActivityPrinter.printerManager == null) ? "" : ActivityPrinter.printerManager.getModel();
		summaryText.setText(String.format(getResources().getString(R.string.wizard_text_finish), model));

        nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The result is set before finish so the calling activity receives code 1 when the
				// wizard closes.
				wizard.setResult(1);
				wizard.finish();
			}
		});
		
		return rootView;
	}
}
