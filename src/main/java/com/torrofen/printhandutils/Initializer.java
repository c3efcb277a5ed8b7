/*
 * Records which entry route reached the app by logging a Flurry event, at most once per route per
 * install. handleIntent picks the route from the intent's action and target package. Each logging
 * method passes its own preference key to logOnce, which sets a boolean flag the first time and
 * returns false on later calls.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

public class Initializer {

    public static void handleIntent(Intent intent, Context context) {
        String action = intent.getAction();
        String packageName = intent.getPackage();
        // Actions with this prefix count as intent API use. VIEW and SEND count as shares,
        // explicit when the intent names a package and implicit otherwise. Other actions, or a
        // null action, log nothing.
        if (action != null && action.startsWith("com.torrofen.printhand")) {
            logIntentApiUsage(context);
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
            if (packageName == null) {
                logImplicitShareUsage(context);
            } else {
                logExplicitShareUsage(context);
            }
        }
    }

    public static void logIntentApiUsage(Context context) {
        if (logOnce("intent_api_logged", context)) {
            FlurryAgent.logEvent("SDK usage: IntentAPI");
        }
    }

    public static void logPrintingSdkUsage(Context context) {
        if (logOnce("printing_sdk_logged", context)) {
            FlurryAgent.logEvent("SDK usage: PrintingSDK");
        }
    }

    private static void logExplicitShareUsage(Context context) {
        if (logOnce("explicit_intent_logged", context)) {
            FlurryAgent.logEvent("SDK usage: SHARE explicit");
        }
    }

    private static void logImplicitShareUsage(Context context) {
        if (logOnce("implicit_intent_logged", context)) {
            FlurryAgent.logEvent("SDK usage: SHARE implicit");
        }
    }

    private static boolean logOnce(String key, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean(key, false)) {
            return false;
        }
        // The flag is stored before the caller logs the event, so any later call finds it set and
        // skips logging.
        pref.edit().putBoolean(key, true).apply();
        return true;
    }

}
