/*
 * Gives each subclass resources in the language stored in the "locale" preference, and starts
 * SecureWrapper with a state listener when it reports itself active.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torrofen.printhandutils.AndroidVersion;
import com.torrofen.printservice.secure.SecureWrapper;

import java.util.Locale;

public abstract class LocalizedActivity extends android.support.v4.app.FragmentActivity {

    private Resources customResources;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        if (SecureWrapper.isGoodDynamicsActive()) {
			SecureWrapper.initGoodDynamics(this, new SecureWrapper.StateListener() {

				@Override
				public void onWiped() {
				}

				@Override
				public void onLocked() {
				}

				@Override
				public void onAuthorized() {
				}
			});
		}
    }
    
    @Override
    public Resources getResources() {
    	// On Jelly Bean MR1 and later the resources are built once and cached, so a locale change
    	// takes effect only in a new activity instance; older versions always get the default
    	// resources.
    	if (AndroidVersion.isAtLeastJellyBeanMr1()) {
			if (customResources == null) {
				String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", null);
				if (locale != null) {
					Locale lang = null;
					// A value that starts with zh and ends with TW, such as "zh_TW", maps to
					// Traditional Chinese; any other value is used whole as the language code.
					if (locale.startsWith("zh") && locale.endsWith("TW")) {
						lang = Locale.TRADITIONAL_CHINESE;		
					} else {
						lang = new Locale(locale);
					}
					Configuration conf = new Configuration();
					conf.setLocale(lang);	
					customResources = createConfigurationContext(conf).getResources();
				} else {
					customResources = super.getResources();
				}
			}
			return customResources;
		} else {
			return super.getResources();
		}
    }

}
