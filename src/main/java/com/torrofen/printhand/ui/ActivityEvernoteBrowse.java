package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shows one Evernote note: the "evernote_content" extra is its HTML and "evernote_name" its
 * title; printing goes on from the EvernotePreviewFragment it holds.
 */
public class ActivityEvernoteBrowse extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout content = new FrameLayout(this);
		content.setId(View.generateViewId());
		setContentView(content);

		String name = getIntent().getStringExtra("evernote_name");
		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			EvernotePreviewFragment fragment = EvernotePreviewFragment.newInstance(getIntent().getStringExtra("type"),
					name, getIntent().getStringExtra("evernote_content"));
			getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).commit();
		}
		if (name != null) {
			setTitle(name);
		}
	}
}
