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

}
