/*
 * Static helpers that read device identifiers, settings and resources for the rest of the library.
 * The identifier getters for MAC, IMEI, serial and Android ID swallow failures and return null.
 * buildFallbackDeviceId joins them into one string when no stored device id exists. getCampaignId
 * looks up a campaign id from preferences, a bundled asset or a system app archive and writes the
 * result back to preferences. The remaining methods fetch English strings, check connectivity and
 * validate page-range text.
 */
package com.torrofen.printhandutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DeviceInfo {

    /**
     * When AndroidVersion.isAtLeastJellyBeanMr1() holds, the English string comes from a separate
     * configuration context and app resources stay untouched. Otherwise getAppLanguageString
     * temporarily changes the app-wide configuration.
     */
    public static String getLocalizedString(int id, Context context) {
        if (AndroidVersion.isAtLeastJellyBeanMr1()) {
            return getEnglishString(id, context);
        }
        return getAppLanguageString(id, context);
    }

    private static String getEnglishString(int id, Context context) {
        Configuration configuration = new Configuration();
        configuration.setLocale(new Locale("en"));
        Context ctx = context.createConfigurationContext(configuration);
        return ctx.getResources().getString(id);
    }

    private static String getAppLanguageString(int id, Context context) {
        Context ctx = context.getApplicationContext();
        // The copy is taken before setLocale changes the resources, so the restore afterwards gets
        // the values from before the switch.
        Configuration original = new Configuration(ctx.getResources().getConfiguration());
        String language = ctx.getResources().getConfiguration().locale.getLanguage();
        String str;
        if (language.equals("en")) {
            str = ctx.getResources().getString(id);
        } else {
            // The app-wide configuration is switched to English for the lookup and then set back
            // to the original configuration.
            setLocale("en", ctx);
            str = ctx.getResources().getString(id);
            ctx.getResources().updateConfiguration(original, ctx.getResources().getDisplayMetrics());
        }
        return str;
    }

    private static void setLocale(String language, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration conf = new Configuration(resources.getConfiguration());
        // Only a tag that both starts with "zh" and ends with "TW" maps to Traditional Chinese.
        // Anything else becomes a language-only locale, e.g. "en" gives new Locale("en").
        if (language.startsWith("zh") && language.endsWith("TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = new Locale(language);
        }
        resources.updateConfiguration(conf, metrics);
    }


    /**
     * Checks if there is available network connection.
     *
     * @param context current scope
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // With no active network the result is null and thus false. A connection still being set
        // up already counts as available.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Accepts comma-separated items, each a positive page or a from-to pair with from below to.
     * For "1-3,5" the items are "1-3" (1 < 3) and "5" (> 0), so it returns true. "3-3" fails the
     * order check. "1," fails because the -1 limit keeps the trailing empty item, which cannot be
     * parsed. An empty string likewise yields one empty item and false.
     */
    public static boolean isValidPageRange(String range) {
        final String[] items = range.trim().split(",", -1);
        int from, to;
        for (String item : items) {
            if (item.contains("-")) {
                // "5-" splits into a single element because trailing empty strings are dropped, so
                // the length check rejects it. "-3" gives an empty first element that then fails
                // to parse.
                final String[] pages = item.split("-");
                if (pages.length != 2) {
                    return false;
                }
                try {
                    from = Integer.parseInt(pages[0].trim());
                    to = Integer.parseInt(pages[1].trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                if (from >= to) {
                    return false;
                }
            } else {
                try {
                    to = Integer.parseInt(item.trim());
                } catch (NumberFormatException e) {
                    return false;
                }
                if (to <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static String getMacAddress() {
        try {
            // Keyed by interface name, so the last-resort choice below is the alphabetically first
            // name, whatever order the interfaces are enumerated in.
            TreeMap<String, String> macs = new TreeMap<>();
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] rawMac = intf.getHardwareAddress();
                if (rawMac == null) {
                    continue;
                }
                StringBuilder buf = new StringBuilder();
                for (byte macSegment : rawMac) {
                    // Each byte becomes two uppercase hex digits plus a colon, e.g. bytes
                    // 0x0A,0x1B give "0A:1B:". The trailing colon is removed next.
                    buf.append(String.format("%02X:", macSegment));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                String mac = buf.toString();
                // Interfaces reporting this fixed address are left out of the map.
                if (!"02:00:00:00:00:00".equalsIgnoreCase(mac)) {
                    macs.put(intf.getName(), mac);
                }
            }
            if (!macs.isEmpty()) {
                // Preference order is wlan0, then eth0, then the first remaining entry. Null means
                // no interface had a usable address or enumeration failed.
                String mac = macs.get("wlan0");
                if (mac != null) {
                    return mac;
                }
                mac = macs.get("eth0");
                if (mac != null) {
                    return mac;
                }
                return macs.firstEntry().getValue();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String ret = tm.getDeviceId();
                // Spaces and backslashes are stripped. Any exception on the way yields null.
                ret = ret.replace(" ", "");
                ret = ret.replace("\\", "");
                ret = ret.replace("\\\\", "");
                return ret;
            }
        } catch (Exception ignored) {}
        return null;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber() {
        try {
            String serial;
            // Build.getSerial is used where AndroidVersion.isAtLeastOreo() holds, and the SERIAL
            // field otherwise. Throwable is caught, so a SecurityException from the permission
            // check also yields null.
            if (AndroidVersion.isAtLeastOreo()) {
                serial = Build.getSerial();
            } else {
                serial = Build.SERIAL;
            }
            serial = serial.replace(" ", "");
            serial = serial.replace("\\", "");
            serial = serial.replace("\\\\", "");
            return serial;
        } catch (Throwable ignored) {}
        return null;
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            // Cleaned the same way as the IMEI and serial; any failure yields null.
            String android = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            android = android.replace(" ", "");
            android = android.replace("\\", "");
            android = android.replace("\\\\", "");
            return android;
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Sources are tried in order: the stored "campaign_id" preference, the first line of the "CID"
     * asset, then the first line of an entry ending in "CID" inside the first /system/app file
     * whose name contains "printhand". A later source is tried only while the id is still null or
     * empty. The result, with null turned into "", is written back to the preference, so an empty
     * result makes the lookup run again on the next call.
     */
    public static String getCampaignId(Context context) {
        String pref = PreferenceManager.getDefaultSharedPreferences(context).getString("campaign_id", null);
        String id = pref;
        if (pref == null || "".equals(pref)) {
            try {
                DataInputStream dis = new DataInputStream(context.getAssets().open("CID"));
                String cid = dis.readLine();
                dis.close();
                if (cid != null && cid.length() > 0) {
                    id = cid;
                }
            } catch (FileNotFoundException ignored) {
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (id == null || "".equals(id)) {
            try {
                File apk = null;
                // listFiles returns null when the directory can't be listed, which skips the
                // archive search.
                File[] systemApps = new File("/system/app").listFiles();
                if (systemApps != null) {
                    for (int i = 0; i < systemApps.length; i++) {
                        if (systemApps[i].getName().toLowerCase().contains("printhand")) {
                            apk = systemApps[i];
                            break;
                        }
                    }
                }
                if (apk != null) {
                    FileInputStream fis = new FileInputStream(apk);
                    ZipInputStream zis = new ZipInputStream(fis);
                    ZipEntry zipEntry;
                    @SuppressWarnings("UnusedAssignment")
                    DataInputStream cidIS = null;
                    while ((zipEntry = zis.getNextEntry()) != null) {
                        if (zipEntry.getName().endsWith("CID")) {
                            cidIS = new DataInputStream(zis);
                            String cid = cidIS.readLine();
                            cidIS.close();
                            if (cid != null && cid.length() > 0) {
                                id = cid;
                            }
                            // Only the first matching entry is read, even if its line is empty.
                            break;
                        }
                    }
                    fis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (id == null) {
            id = "";
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("campaign_id", id);
        editor.apply();
        return id;
    }

    /**
     * A stored value is returned as is. Without one, the fallback id is rebuilt on every call and
     * never saved.
     */
    public static String getDeviceId(Context context) {
        String v = PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", null);
        if (v == null) {
            return buildFallbackDeviceId(context);
        }
        return v;
    }

    private static String buildFallbackDeviceId(Context context) {
        String mac = getMacAddress();
        StringBuilder uniqueId = new StringBuilder();
        if (mac != null) {
            mac = mac.replaceAll(":", "");
        }
        // Parts are joined with "|", and a missing part appears as the text "null". For example,
        // MAC 0A:1B:2C:3D:4E:5F with no IMEI starts "0A1B2C3D4E5F|null|".
        uniqueId.append(mac).append("|").append(getImei(context)).append("|").append(getSerialNumber()).append("|").append(getAndroidId(context));
        return uniqueId.toString();
    }

}
