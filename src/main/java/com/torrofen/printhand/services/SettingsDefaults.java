package com.torrofen.printhand.services;

import android.content.Context;

import com.happy2print.premium.R;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingGroup;
import com.torrofen.printhandutils.settings.ISettingsManager.SettingType;
import com.torrofen.printhandutils.settings.SettingsManager;
import com.torrofen.printhandutils.settings.SettingsResolver;

import java.util.Arrays;

/**
 * What this app sets for the print engine and for opening documents.
 */
public class SettingsDefaults {

	/**
	 * Gives the engine the app's brand (the vendor) and its security wrapper ("gd" runs inside
	 * Good Dynamics); the engine's own defaults stay for every other setting.
	 */
	public static final SettingsResolver defaults = new SettingsResolver() {
		@Override
		public Object resolve(String key, Object value) {
			if ("brand".equals(key)) {
				return PrintHand.getVendor();
			}
			if ("wrapper".equals(key) && VendorChecks.isGd()) {
				return "gd";
			}
			return value;
		}
	};

	/**
	 * The print defaults and switches that the Kotlin settings screen edits, each under the name
	 * of its row's title, with the value its field shows as a hint for the default.
	 */
	public static SettingsManager createAppSettings(String path, final Context context) {
		SettingGroup group = new SettingGroup() {
			public String getId() {
				return "print_defaults";
			}

			public String getName() {
				return context.getString(R.string.settings_print_defaults);
			}
		};
		SettingsManager manager = new SettingsManager(path, context.getResources(), new SettingGroup[] { group });
		int[] titles = { R.string.Ea, R.string.x1, R.string.Aa, R.string.C7, R.string.z1, R.string.Ca, R.string.t1, R.string.s1,
				R.string.C5, R.string.c6, R.string.c8, R.string.N9, R.string.Ka, R.string.ba };
		int[] hints = { 15000, 15000, 15000, 5000, 10000, 10000, 180000, 15000, 5000, 15000, 15000, 15000, 15000, 0 };
		for (int i = 0; i < titles.length; i++) {
			manager.addSetting(context.getResources().getResourceEntryName(titles[i]), group, SettingType.INTEGER, titles[i], titles[i], hints[i]);
		}
		manager.addStringEnumSetting("I2", Arrays.asList("A4", "Letter"), group, R.string.I2, R.string.I2, "A4");
		manager.addStringEnumSetting("Z6", Arrays.asList(context.getResources().getStringArray(R.array.Z6)), group, R.string.Z6, R.string.Z6, context.getString(R.string.Z6));
		for (int title : new int[] { R.string.E4, R.string.D5, R.string.c9, R.string.d9 }) {
			manager.addSetting(context.getResources().getResourceEntryName(title), group, SettingType.BOOLEAN, title, title, false);
		}
		return manager;
	}

	/**
	 * PDF files open in the PDF preview where the platform renders PDF (API 21 on).
	 */
	public static boolean isPdfPreviewEnabled() {
		return DeviceUtils.isLollipopOrLater();
	}

}
