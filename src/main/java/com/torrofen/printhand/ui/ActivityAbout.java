package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.happy2print.premium.R;

/**
 * The About screen opened from the menu: it holds the AboutFragment.
 */
public class ActivityAbout extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout content = new FrameLayout(this);
		content.setId(View.generateViewId());
		setContentView(content);

		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
				.add(content.getId(), SourceFragment.newInstance("about", false))
				.commit();
		}
		setTitle(getString(R.string.menu_about));
	}
}
