package com.torrofen.printhandutils;

import android.os.Build;

/**
 * Checks of the running Android version.
 */
public class AndroidVersion {

	/**
	 * Context.getExternalFilesDir and getExternalCacheDir exist from Froyo (API 8) on.
	 */
	public static boolean hasExternalFilesApi() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isAtLeastJellyBeanMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isAtLeastOreo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Wi-Fi Direct (WifiP2pManager) exists from Ice Cream Sandwich (API 14) on.
	 */
	public static boolean supportsWifiDirect() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * HTTPS to servers that share an address needs SNI, which the HttpURLConnection transport
	 * used from Honeycomb (API 11) on sends; the older HttpClient transport does not.
	 */
	public static boolean supportsHttps() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/**
	 * Without Google Play services the Google sources sign in on the web and read the Google
	 * APIs over HTTPS, so they need what HTTPS needs.
	 */
	public static boolean supportsGoogleSources() {
		return supportsHttps();
	}

	/**
	 * Limited builds offer the Google sources without Google Play services only where the
	 * system WebView can be updated apart from the system (Lollipop, API 21, on), so Google's
	 * sign-in page runs in a current browser engine.
	 */
	public static boolean supportsGoogleSourcesOnLimitedBuild() {
		return isLollipopOrLater();
	}

}
