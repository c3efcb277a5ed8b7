/*
 * Hosts the printer setup wizard, showing each step as a WizardStepFragment in one container.
 * Every step goes on the back stack, so Back walks through them. Steps are pushed through showStep
 * or showStepWithValue, which the step fragments call as the user moves on.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

public class ActivityWizard extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		// After recreation the fragment manager restores the steps, so the first step is pushed
		// only on a fresh start.
		if (savedInstanceState == null) {
		    // A quick-discovery start pushes the connection step with the wifi value beneath the
		    // wifi step, so Back from wifi lands on connection.
		    if(getIntent().getBooleanExtra("QuickDiscover", false)) {
		        showStepWithValue("connection", "wifi");
		        showStep("wifi");
		    } else
		        showStep("connection");
		}
		getMenuHelper().setupActionBar(getResources().getString(R.string.label_printer_setup_wizard));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// With only the first step left, Back closes the wizard instead of popping to an empty
			// container.
			if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
				finish();
			} else {
				getSupportFragmentManager().popBackStack();
			}
			return true;
		}
		return false;
	}
	
	public void showStep(String type) {
		showStepWithValue(type, null);
	}

	public void showStepWithValue(String type, String value) {
		if (isFinishing()) return;
		// The account step is replaced by the cloud printer step when a refresh token is already
		// stored.
		if ("google_cloud_acc".equals(type)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String refreshToken = prefs.getString("cloudprint_refresh_token", null);
			if (refreshToken != null) {
				type = "google_cloud";
			}
		}
		WizardStepFragment fragment = WizardStepFragment.create(type, value);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragment_holder, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// The step's type becomes its back-stack entry name. Allowing state loss lets a step open
		// even after the activity has saved its state.
		transaction.addToBackStack(type);
		transaction.commitAllowingStateLoss();
	}

}
