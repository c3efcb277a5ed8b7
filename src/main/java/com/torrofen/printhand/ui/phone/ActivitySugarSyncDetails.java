/*
 * Phone-only screen that lists a cloud storage location, given by the "link" extra, in a
 * CloudStorageDetailsFragment titled with the "place" extra. It marks itself as a non-top-level
 * file screen with the FILES context type, and finishes at once on large screens.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.CloudStorageDetailsFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;
import com.happy2print.premium.R;

public class ActivitySugarSyncDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // if device has big screen skip this activity
        if (DeviceUtils.isLargeScreen(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_sugarsync_details);

        screenName = "sugarsync";
        isFileScreen = true;
        isTopLevel = false;

		String link = getIntent().getStringExtra("link");

        // Added only on first creation; after recreation the fragment manager restores the
        // fragment, so adding again would duplicate it.
        if (savedInstanceState == null) {
            // The link is passed unchecked, so a missing extra reaches the fragment as null.
            CloudStorageDetailsFragment fragment = CloudStorageDetailsFragment.newInstance(link, false, true);
            getSupportFragmentManager()
            .beginTransaction()
            .add(R.id.details_content, fragment)
            .commit();
        }
        
		contextType = ContextType.FILES;
        // The title comes straight from the "place" extra and is null when the caller omits it.
        getMenuHelper().setupActionBar(getIntent().getStringExtra("place"));    

	}

}
