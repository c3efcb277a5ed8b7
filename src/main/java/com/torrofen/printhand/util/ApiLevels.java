package com.torrofen.printhand.util;

import android.os.Build;

/**
 * Which platform features the running Android version offers.
 */
public class ApiLevels {

	/** ConnectivityManager.TYPE_ETHERNET exists from API 13. */
	public static boolean supportsEthernetType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	/** SharedPreferences string sets exist from API 11. */
	public static boolean supportsStringSets() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** Google Play services run from API 14. */
	public static boolean supportsPlayServices() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

}
