/*
 * Opens the system Wi-Fi settings screen from an activity, deciding whether the caller gets a
 * result back.
 */
package com.torrofen.printhandutils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

public class WifiSettings {
	
	public static void openWifiSettings(Activity activity, int requestCode) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
		// For one stored campaign_id value the screen shows its button bar with an empty next
		// label and always returns a result; otherwise a requestCode of 0 means no result.
		if ("examplecustomer".equals(pref.getString("campaign_id", null))) {
			Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.putExtra("extra_prefs_show_button_bar", true);
            intent.putExtra("extra_prefs_set_next_text", "");
            activity.startActivityForResult(intent, requestCode);
		} else {
			// wifi settings
			if (requestCode == 0) {
				activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			} else {
				activity.startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), requestCode);
			}
		} 
	}

}
