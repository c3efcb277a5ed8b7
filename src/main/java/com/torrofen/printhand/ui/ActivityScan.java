package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.happy2print.premium.R;

/**
 * The scan source opened from the dashboard: it shows the scanner options of the current device.
 */
public class ActivityScan extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isScanning = true;

		FrameLayout content = new FrameLayout(this);
		content.setId(View.generateViewId());
		setContentView(content);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(content.getId(), ScannerOptionsFragment.newInstance(getIntent().getStringExtra("type"), null))
				.commit();
		}
		setTitle(getString(R.string.label_scan_options));
	}
}
