package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.happy2print.premium.R;

public class AdvancedSettingsFragment extends SettingsDetailsFragment {
	
	public AdvancedSettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built.
		if (null == container) {
			return null;
		}
		View layout = inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
		// Forced to fill its parent in both directions.
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Only on first creation; after a restore the child fragments are left as they were.
		if (savedInstanceState == null) {
			android.support.v4.app.r transaction = getChildFragmentManager().a();
			transaction.a(0);
			transaction.b(R.id.advanced_settings_dashboard2, new CategoriesFragment());
			transaction.c();
		}

		return layout;
	}
	
}
