package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.happy2print.premium.R;

/**
 * Phone screen for choosing a printer driver: it holds the DriversBrowserFragment that large
 * screens show as a dialog. With the "is_service" extra the choice is made for the system print
 * service.
 */
public class ActivityDriversBrowser extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout content = new FrameLayout(this);
		content.setId(View.generateViewId());
		setContentView(content);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			DriversBrowserFragment fragment = DriversBrowserFragment.newInstance(false,
					getIntent().getBooleanExtra("is_service", false), false);
			getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).commit();
		}
		setTitle(getString(R.string.dialog_choose_printer_model));
	}
}
