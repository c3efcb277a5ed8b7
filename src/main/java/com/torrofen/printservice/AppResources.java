/*
 * Copies string resource ids from the app package's R class into constants of the print service,
 * one field per resource. Each field takes the same name as its resource. The names matter as well
 * as the values: a driver that reads a field by reflection finds it only under that exact name, so
 * renaming a field here changes which text the driver shows.
 */
package com.torrofen.printservice;

import com.happy2print.premium.R;

/**
 * The app's resource ids that the print service uses, grouped by resource kind. Drivers also look
 * names up here by reflection (StringIds.class.getField), so a name missing here falls back to
 * its raw text.
 */
public final class AppResources {

	/**
	 * Only static int constants live here. Each one is set from R when the class initializes, so a
	 * resource removed from the app fails the build at this point.
	 */
	public static final class StringIds {
		public static final int error_device_not_found = R.string.error_device_not_found;
		public static final int error_oom = R.string.error_oom;
		public static final int error_server_unavailable = R.string.error_server_unavailable;
		public static final int parameter_duplexmode = R.string.parameter_duplexmode;
		public static final int parameter_paper = R.string.parameter_paper;
		public static final int parameter_printoutmode = R.string.parameter_printoutmode;
		public static final int parameter_tray = R.string.parameter_tray;
		/**
		 * The sanestr_ ids are kept under their resource names as they stand. A driver reaching
		 * them through getField needs that exact spelling.
		 */
		public static final int sanestr_bit_depth = R.string.sanestr_bit_depth;
		public static final int sanestr_color = R.string.sanestr_color;
		public static final int sanestr_gray = R.string.sanestr_gray;
		public static final int sanestr_lineart = R.string.sanestr_lineart;
		public static final int sanestr_resolution = R.string.sanestr_resolution;
		public static final int sanestr_scan_mode = R.string.sanestr_scan_mode;
		/**
		 * Group titles for the service's settings screen. A setting is shown under one of these
		 * groups.
		 */
		public static final int settings_group_timeouts = R.string.settings_group_timeouts;
		public static final int settings_group_usb = R.string.settings_group_usb;
		/**
		 * Each setting comes as a pair: the title id and a matching _description id. A new setting
		 * needs both fields added here, named alike.
		 */
		public static final int setting_timeout_discover = R.string.setting_timeout_discover;
		public static final int setting_timeout_discover_description = R.string.setting_timeout_discover_description;
		public static final int setting_timeout_raw = R.string.setting_timeout_raw;
		public static final int setting_timeout_raw_description = R.string.setting_timeout_raw_description;
		public static final int setting_timeout_lpd = R.string.setting_timeout_lpd;
		public static final int setting_timeout_lpd_description = R.string.setting_timeout_lpd_description;
		public static final int setting_timeout_tpl = R.string.setting_timeout_tpl;
		public static final int setting_timeout_tpl_description = R.string.setting_timeout_tpl_description;
		public static final int setting_timeout_wrpt = R.string.setting_timeout_wrpt;
		public static final int setting_timeout_wrpt_description = R.string.setting_timeout_wrpt_description;
		public static final int setting_timeout_bjnp_connect = R.string.setting_timeout_bjnp_connect;
		public static final int setting_timeout_bjnp_connect_description = R.string.setting_timeout_bjnp_connect_description;
		public static final int setting_timeout_init_wifidirect_discover = R.string.setting_timeout_init_wifidirect_discover;
		public static final int setting_timeout_init_wifidirect_discover_description = R.string.setting_timeout_init_wifidirect_discover_description;
		/**
		 * Closes the list with the USB delay setting, which follows the same title and description
		 * pairing.
		 */
		public static final int setting_delay_usb = R.string.setting_delay_usb;
		public static final int setting_delay_usb_description = R.string.setting_delay_usb_description;
	}

}
