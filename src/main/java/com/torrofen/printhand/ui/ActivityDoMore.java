/*
 * Builds a small screen in code rather than from a layout: a vertical column holding a text that
 * names the app, and a button that opens the payment upgrade dialog. The column is padded and set
 * as the content, and then the screen is titled.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.ui.dialog.PaymentUpgradeDialog;
import com.happy2print.premium.R;

/**
 * Opened from the dashboard banner: tells what the premium version adds and offers the upgrade.
 */
public class ActivityDoMore extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		// The padding is 16 density-independent pixels turned into real pixels. For example, a
		// density of 2.0 gives 32 px on each side.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		content.setPadding(padding, padding, padding, padding);

		TextView text = new TextView(this);
		text.setText(getString(R.string.label_do_more, getString(R.string.app_name)));
		content.addView(text);

		Button upgrade = new Button(this);
		upgrade.setText(R.string.button_upgrade);
		upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag names the dialog in the fragment manager, so the manager can find it
				// again after re-creation.
				new PaymentUpgradeDialog(ActivityDoMore.this).show(getSupportFragmentManager(), "DialogFragmentPayment");
			}
		});
		content.addView(upgrade);

		setContentView(content);
		setTitle(getString(R.string.upgrade_premium));
	}
}
