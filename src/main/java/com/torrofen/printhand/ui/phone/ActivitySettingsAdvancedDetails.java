/*
 * Phone-only screen that shows one advanced settings category, taken from the categoryID and
 * categoryName extras, in an AdvancedSettingsFragment. It finishes at once on large screens.
 */
package com.torrofen.printhand.ui.phone;

import android.os.Bundle;

import com.torrofen.printhand.ui.AdvancedSettingsFragment;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

public class ActivitySettingsAdvancedDetails extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        if (DeviceUtils.isLargeScreen(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_settings_advanced_details);
        String id = getIntent().getStringExtra("categoryID");
        String title = getIntent().getStringExtra("categoryName");
        // Added only on first creation; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            AdvancedSettingsFragment fragment = AdvancedSettingsFragment.newInstance(id);
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
        }
        // The title comes straight from the categoryName extra, unchecked.
        getMenuHelper().setupActionBar(title);
        
	}

}
