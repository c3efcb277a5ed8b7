/*
 * Static helpers for platform checks, version-string comparison, screen measurement, sizing a
 * ListView to its content, and deciding whether Google Play services may be used. Most members
 * only compare Build.VERSION.SDK_INT with a fixed API level. checkPlayServices depends on
 * isRestrictionSet, and on API 18 and later it consults app restrictions before it checks that
 * Play services are available.
 */
package com.torrofen.printhand.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.happy2print.premium.R;

import java.lang.reflect.Method;

public class DeviceUtils {

	public static boolean isNougatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	public static boolean isMarshmallowOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isKitKatOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	public static boolean isJellyBeanOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	public static boolean isJellyBeanMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	public static boolean isJellyBeanMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	public static boolean isFroyoOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	public static boolean isIceCreamSandwichOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isIceCreamSandwichMr1OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}
	
	public static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	/** ScaleGestureDetector exists from API 8. */
	public static boolean hasScaleGestureDetector() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/** App restrictions (RestrictionsManager) exist from API 21. */
	public static boolean isRestrictionsSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** WebView.setWebContentsDebuggingEnabled exists from API 19. */
	public static boolean isWebViewDebuggingSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** The Chromium WebView of API 19 on draws with hardware acceleration. */
	public static boolean isWebViewHardwareAccelerated() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	/** A device without telephony reaches the internet only over Wi-Fi. */
	public static boolean isWifiOnly() {
		return !PrintHand.hasTelephony;
	}

	public static boolean isHoneycombMr2OrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}
	
	/**
	 * Segments are split on dots and skipped while they are equal as strings, so only the first
	 * differing segment is parsed as an integer: "1.10" vs "1.9" stops at index 1 and returns 1
	 * because 10 > 9. When one list runs out first, the longer one is greater, so "1.2" vs "1.2.0"
	 * returns -1. A differing segment that is not numeric throws NumberFormatException. "01" vs
	 * "1" differ as strings but parse equal, so the result is 0.
	 */
	public static int compareVersions(String version1, String version2) {
		String[] v1 = version1.split("\\.");
		String[] v2 = version2.split("\\.");
		int i = 0;
		while (i < v1.length && i < v2.length) {
			if (!v1[i].equals(v2[i])) {
				break;
			} else {
				i++;
			}
		}
		if (i < v1.length && i < v2.length) {
			return Integer.signum(Integer.valueOf(v1[i]).compareTo(Integer.valueOf(v2[i])));
		} else {
			return Integer.signum(v1.length - v2.length);
		}
	}
	
	/**
	 * Both LARGE and XLARGE screens count, because the masked size constant is compared with >=.
	 */
	public static boolean isLargeScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isKindleFire() {
		return "amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("KF");
	}
	
	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/**
	 * On large screens the height is the physical height including system bars: getRealMetrics on
	 * API 17+, or the reflective getRawHeight before that. If the reflective call fails, the plain
	 * metrics height is used. The pair is always returned in landscape order. A portrait 800x1232
	 * view with a real height of 1280 yields {800 - 48, 800} = {752, 800}. The same device in
	 * landscape (1280x752) yields {752, 800}.
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindow().getWindowManager().getDefaultDisplay();
		
		display.getMetrics(metrics);
		int heightMetrix = metrics.heightPixels;
		if (DeviceUtils.isLargeScreen(activity)) {
			if (isJellyBeanMr1OrLater()) {
				display.getRealMetrics(metrics);
				heightMetrix = metrics.heightPixels;
			} else {
				try {
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					int realHeight = (Integer) mGetRawH.invoke(display);
					heightMetrix = realHeight;
				} catch (Exception e) {
					e.printStackTrace();
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
				}
			}
		}
		int[] result = null;
		// getRealMetrics overwrote metrics, so the usable display size is read again before
		// orientation is decided.
		display.getMetrics(metrics);
		if (metrics.heightPixels < metrics.widthPixels) {
			result = new int[] {metrics.heightPixels, heightMetrix};
		} else {
			result = new int[] {metrics.widthPixels - (heightMetrix - metrics.heightPixels), metrics.widthPixels};
		}
		return result;
    }

	/**
	 * Sets the list view's height so that all its items fit
	 */
	public static void fitListViewHeight(ListView listView) {
	    ListAdapter listAdapter = listView.getAdapter();
	    if (listAdapter == null) {
	        return;
	    }
	    // Each item is measured with the list's current width as an upper bound and an
	    // unconstrained height, so the sum is each row's natural height.
	    int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
	    int totalHeight = 0;
	    View view = null;
	    for (int i = 0; i < listAdapter.getCount(); i++) {
	        view = listAdapter.getView(i, null, listView);
	        view.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
	        totalHeight += view.getMeasuredHeight();
	    }
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Dividers sit only between rows, so n items add n - 1 divider heights.
	    params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}

	/**
	 * Returns true only when Play services report success (0). It returns false below API 9, and
	 * when a restriction bundle exists but does not enable featureName. A failure while reading
	 * restrictions is reported and then ignored, so the availability check still runs. With manual
	 * set, result codes 2 and 3 show a dialog that can be suppressed and that fires the resolution
	 * intent.
	 */
	public static boolean checkPlayServices(final Context context, String featureName, boolean manual) {
		try {
			if (isJellyBeanMr2OrLater()) {
				if (!isRestrictionSet(context, featureName)) {
					return false;
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			CrashReporter.report(t);
		}
		
		if (!isGingerbreadOrLater()) {
			return false;
		} else {
			int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			// 0: services available
			if (resultCode == 0) {
				return true;
			} else {
				// 2: update required, 3: services disabled
				if (manual && (resultCode == 2 || resultCode == 3)) {
					PendingIntent pendingIntent = com.google.android.gms.common.GooglePlayServicesUtil.getErrorPendingIntent(resultCode, context, 0);
					if (pendingIntent != null) {
						final PendingIntent finalPendingIntent = pendingIntent;
						new DontAskAgainDialogBuilder(context, context.getString(R.string.dialog_gms_check), R.string.button_ok,
								new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									finalPendingIntent.send();
								} catch (CanceledException e) {
									e.printStackTrace();
								}
							}
						}, R.string.button_cancel)
						.setDontAskOption(context.getString(R.string.label_check_dontshow), "google_services_check", null).show();
					}
				}
				// The result stays false even after the resolution dialog is shown, so the caller
				// must check again later.
				return false;
			}
		}
	}	
	
	/**
	 * Restrictions allow the feature when none can be read (an exception leaves the bundle null),
	 * when the bundle is empty, or when name maps to true. The result is false only when other
	 * restrictions exist and name is absent or false.
	 */
	public static boolean isRestrictionSet(Context context, String name) {
		Bundle appRestrictions = null;
		try {
			UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
			appRestrictions = um.getApplicationRestrictions(context.getPackageName());
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
		} catch (Error e) {
			CrashReporter.report(e);
			e.printStackTrace();
		}
		if (appRestrictions == null || appRestrictions.isEmpty() || appRestrictions.getBoolean(name, false)) {
			// all good
			return true;
		} else {
			return false;
		}
	}
}
