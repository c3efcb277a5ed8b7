package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.Toast;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.happy2print.premium.R;

/**
 * Driver choice step: use the generic driver, or pick one by hand in a dialog.
 */
public class ChooseDriverFragment extends WizardStepFragment {

	protected HandlerResultListener driverSetup;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_choose_driver);
		
		stepText.setText("#4.1");
		
		// setupPrinter reports through this listener. It is built on the step's handler, the same
		// way as in DriverFragment.
		driverSetup = new HandlerResultListener(handler);
		
		final RadioButton useGeneric = (RadioButton) rootView.findViewById(R.id.use_generic);
		final RadioButton selectManually = (RadioButton) rootView.findViewById(R.id.select_manually);
		nextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same setupPrinter call as in DriverFragment, but with the flag passed as false
				// instead of true.
				if (useGeneric.isChecked()) {
					// generic driver
					PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, false, driverSetup);
				} else if (selectManually.isChecked()) {
					// pick manually
					DriversBrowserFragment.newInstance(true, false, false).show(getFragmentManager(), "dialog");
				} else {
	    	        // Reached only when neither option is checked, so Next does nothing else.
	    	        Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();                   		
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

}
