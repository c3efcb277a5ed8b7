/*
 * Shows album details on phones by closing at once when ActivityGate blocks it, or else adding the
 * details fragment and titling the action bar from the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.FragmentDetailsFBAlbumDetails;
import com.torrofen.printhand.ui.ProgressActivity;
import com.happy2print.premium.R;

import util.ActivityGate;

public class ActivityFBAlbumDetails extends ProgressActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ActivityGate.isGated(this)) {
			finish();
			return;
		}
		setContentView(R.layout.activity_fb_album_details);
		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and adding it again would stack a duplicate.
		if (savedInstanceState == null) {
			// An intent without "albumId" passes 0.
			Fragment f = FragmentDetailsFBAlbumDetails.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false);
			f.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.details_content, f).commit();
		}
		getSupportActionBar().setTitle(getIntent().getStringExtra("bucket"));
	}
	
}
