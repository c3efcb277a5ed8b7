package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Phone screen showing one mail conversation. A "thread_id" extra names a Gmail thread; otherwise
 * the "folder" and "mess_uid" extras name a message of the mail account. The extras become the
 * fragment's arguments, and the "title" extra (the subject) titles the screen.
 */
public class ActivityEmailConversation extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout content = new FrameLayout(this);
		content.setId(View.generateViewId());
		setContentView(content);

		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			extras = new Bundle();
		}
		// After re-creation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Fragment fragment;
			if (extras.getString("thread_id") != null) {
				fragment = EmailConversationFragment.newInstance(extras.getString("title"), extras.getString("from"), extras.getString("date"));
			} else {
				fragment = ConversationFragment.newInstance(extras.getString("title"), extras.getString("from"), extras.getString("date"));
			}
			fragment.getArguments().putAll(extras);
			getSupportFragmentManager().beginTransaction().add(content.getId(), fragment).commit();
		}
		if (extras.getString("title") != null) {
			setTitle(extras.getString("title"));
		}
	}
}
