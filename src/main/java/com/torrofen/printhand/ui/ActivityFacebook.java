package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.happy2print.premium.R;

/**
 * The Facebook source opened from the dashboard: the Facebook dashboard, and on tablets (the
 * "isTablet" extra) a details pane beside it where the chosen source opens.
 */
public class ActivityFacebook extends BaseActivity {

	/**
	 * The source last opened in the details pane.
	 */
	public String selectedType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout dashboard = new FrameLayout(this);
		dashboard.setId(View.generateViewId());
		boolean isTablet = getIntent().getBooleanExtra("isTablet", false);
		content.addView(dashboard, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		if (isTablet) {
			FrameLayout details = new FrameLayout(this);
			details.setId(R.id.details);
			content.addView(details, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
		}
		setContentView(content);

		// After re-creation the fragment manager restores the fragments itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(dashboard.getId(), new FragmentDashboardFacebook()).commit();
		} else {
			selectedType = savedInstanceState.getString("selectedType");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("selectedType", selectedType);
	}
}
