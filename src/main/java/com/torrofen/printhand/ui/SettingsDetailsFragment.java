/*
 * Builds the settings detail fragment for a type key, such as "printer", "menu" or "advanced".
 * Every type except "printer" gets its key stored as the "type" argument, which getType reads
 * back.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.ContextType;

public class SettingsDetailsFragment extends Fragment {
	
	public static Fragment createFragment(String type, boolean mWizardMode) {
		
		Fragment fragment = null;
		
		if ("printer".equals(type)) {
			fragment = PrinterOptionsFragment.newInstance(null, null, ContextType.DEFAULT);
		} else if ("menu".equals(type)) {
			fragment = new MenuFragment();
		} else if ("buttonsList".equals(type)) {
			if (PrintHand.useRenderLibrary) {
				fragment = new RenderLibraryFragment();
			} else {
				fragment = new LibrariesFragment();
			}
		} else if ("cloud".equals(type)) {
			fragment = new CloudSettingsFragment();
		} else if ("dialog".equals(type)) {
			fragment = new DialogSettingsFragment();
		} else if ("theme".equals(type)) {
			fragment = new ThemeFragment();
		} else if ("language".equals(type)) {
			fragment = new LanguageSettingsFragment();
		} else if ("advanced".equals(type)) {
			fragment = new AdvancedSettingsFragment();
		}
		
		// The printer fragment is skipped here because its newInstance already sets its own
		// arguments, and replacing them would drop those.
		if (!"printer".equals(type)) {
			Bundle arguments = new Bundle();
			arguments.putString("type", type);
			fragment.setArguments(arguments);
		}
		
		return fragment;
	}
	
	public String getType() {
		return getArguments().getString("type");
	}
}
