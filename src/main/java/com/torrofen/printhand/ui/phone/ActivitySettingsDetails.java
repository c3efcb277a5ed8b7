/*
 * Phone-only screen for one settings page chosen by the "type" extra. It builds the page with
 * SettingsDetailsFragment.createFragment and titles the action bar from
 * FragmentSettingsDashboard.settingTitles. It finishes without showing anything when the type is
 * missing or the screen is large.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FragmentSettingsDashboard;
import com.torrofen.printhand.ui.SettingsDetailsFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

public class ActivitySettingsDetails extends BaseActivity {

	private String settingsType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isTopLevel = false;

        settingsType = getIntent().getStringExtra("type");
        screenName = settingsType;
        // The null check has to come before the title lookup below, which uses settingsType as a
        // map key.
        if (settingsType == null || DeviceUtils.isLargeScreen(this)) {
            finish();
            return;
        }
        setContentView(R.layout.activity_details);
        // settingsType must be a key of settingTitles, because the looked-up id goes straight to
        // getString.
        getMenuHelper().setupActionBar(getString(FragmentSettingsDashboard.settingTitles.get(settingsType)));
        if (savedInstanceState == null) {
        	Fragment fragment = SettingsDetailsFragment.createFragment(settingsType, false);
			// If the commit throws, the failure is reported and the activity stays open with an
			// empty details_content container.
			try {
				getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
			} catch (Exception ex) {
				CrashReporter.report(ex);
				ex.printStackTrace();
			}
        }

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
