/*
 * Phone-only screen that shows one image bucket or one album; on large screens it finishes at
 * once. On first creation the "type" extra chooses GalleryDetailsFragment for "gallery" or
 * FacebookAlbumFragment for "fb_albums", and any other type adds no fragment. The action bar title
 * comes from the "bucket" extra.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FacebookAlbumFragment;
import com.torrofen.printhand.ui.GalleryDetailsFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.ContextType;
import com.happy2print.premium.R;

public class ActivityGalleryDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (DeviceUtils.isLargeScreen(this)) {
			finish();
			return;
		}
		
		setContentView(R.layout.activity_gallery_details);

		screenName = "gallery";

		isDetailsScreen = true;
		isTopLevel = false;
		
		String type = getIntent().getStringExtra("type");
		
		// Restored activities keep their earlier fragment, so one is added only on first creation.
		if (savedInstanceState == null) {
			if ("gallery".equals(type)) {
		    	GalleryDetailsFragment newFragment = GalleryDetailsFragment.newInstance(type, getIntent().getIntExtra("bucket_id", 0), false);
		    	// setArguments replaces any arguments newInstance set with the intent's full
		    	// extras.
		    	newFragment.setArguments(getIntent().getExtras());
		    	getSupportFragmentManager().beginTransaction().add(R.id.details_content, newFragment).commit();
			} else if ("fb_albums".equals(type)) {
		    	// Missing albumId and count extras default to 0.
		    	FacebookAlbumFragment newFragment = FacebookAlbumFragment.newInstance("gallery", getIntent().getLongExtra("albumId", 0), false, getIntent().getIntExtra("count", 0));
		    	newFragment.setArguments(getIntent().getExtras());
		    	getSupportFragmentManager().beginTransaction().add(R.id.details_content, newFragment).commit();
			}
		}
		
		// Marks this screen's content as images, after the fragment transaction.
		contextType = ContextType.IMAGES;
		
		getMenuHelper().setupActionBar(getIntent().getStringExtra("bucket"));

	}
	
}
