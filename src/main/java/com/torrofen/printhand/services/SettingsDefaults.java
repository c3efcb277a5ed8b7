package com.torrofen.printhand.services;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.settings.SettingsResolver;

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
	 * PDF files open in the PDF preview where the platform renders PDF (API 21 on).
	 */
	public static boolean isPdfPreviewEnabled() {
		return DeviceUtils.isLollipopOrLater();
	}

}
