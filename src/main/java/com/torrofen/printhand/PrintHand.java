package com.torrofen.printhand;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.facebook.FacebookSdk;
import com.squareup.picasso.Picasso;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.billing.PremiumBilling;
import com.torrofen.printhand.billing.ReleaseConfig;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.LibPackDownloader;
import com.torrofen.printhandutils.ServiceHosts;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printhandutils.settings.SettingsManager;
import com.torrofen.printservice.ErrorHandler;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.PrintingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: holds the app-wide state the screens share (the print engine, the vendor of
 * this build, the premium state, the theme) and sets it up when the process starts.
 */
public class PrintHand extends Application {

	private static PrintHand instance;
	private static Context context;

	/** The print engine; created in onCreate, or by PrintHandService when it connects first. */
	public static PrintersManager printersManager;
	/** Receives the engine's errors. */
	public static PrintingContext printingContext;
	/** Set by the splash once licensing and the print service were started. */
	public static ServiceLocator serviceLocator;

	/** Index into R.array.themes, stored under "theme"; 1 is the dark theme. */
	public static int currentTheme;
	public static boolean darkTheme;

	/** Set when the dashboard must rebuild its source buttons. */
	public static boolean menuChanged;
	public static MenuSettings menuSettings;

	public static boolean hasTelephony;
	/** A debuggable build. */
	public static boolean devMode;
	/** Running under a test harness. */
	public static boolean testMode;

	// Edition switches. This build is the standard premium edition and turns none of them on.
	public static boolean hammermill;
	public static boolean showBanner;
	public static boolean paperPromoEnabled;
	public static boolean trialMode;
	public static boolean liteMode;
	public static boolean licenseFree;
	public static boolean checkActivation;
	public static boolean printer2Go;
	public static boolean offlineActivationEnabled;
	public static boolean billingAllowed;
	public static boolean rateAllowed;
	public static boolean tellOthersHidden;
	public static boolean superscriptTrademark;
	public static boolean sloganHidden;
	public static boolean brandingHidden;
	public static boolean useDefaultLogo;
	public static boolean adsEnabled;
	public static boolean showArrows;
	public static boolean altGalleryTitle;
	public static boolean showBuildTime;
	public static boolean restrictedMode;
	public static boolean useRenderLibrary;
	public static boolean usePreviewV2;
	public static boolean isFilesBuild;
	public static boolean isDocumentsBuild;

	/** The licence key a vendor build ships with; the standard edition has none. */
	private static String presetKey;

	private static String vendor;
	private static SettingsManager settingsManager;
	private static boolean premium;
	private static PremiumBilling billing;

	/**
	 * Something whose pending update makes the dashboard rebuild its menu.
	 */
	public interface MenuSettings {
		Object getUpdate();
	}

	/**
	 * Error handler handed to the print engine; the errors go to the crash reports.
	 */
	public static class PrintingContext implements ErrorHandler {

		@Override
		public void onError(Throwable e) {
			CrashReporter.report(e);
		}

		@Override
		public void onError(Throwable e, String message) {
			CrashReporter.report(e, message);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		context = getApplicationContext();
		// No crash-report project id is given for this build.
		CrashReporter.init(context, 0);
		// The cloud sources' Facebook sign-in needs the SDK, which reads the app id from the manifest.
		// Its graph and dialog hosts are "graph." and "m." before the domain, a host setting; a
		// domain such as "standin@127.0.0.1:8443" makes those the URL's user info before that host.
		FacebookSdk.setFacebookDomain(ServiceHosts.get("facebook.com"));
		FacebookSdk.sdkInitialize(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		vendor = DeviceInfo.getCampaignId(context);
		premium = prefs.getBoolean("premium" + context.getPackageName(), false);

		currentTheme = prefs.getInt("theme", 0);
		darkTheme = currentTheme == 1;

		String locale = prefs.getString("locale", null);
		if (locale != null) {
			setLocale(locale);
		}

		PackageManager pm = getPackageManager();
		hasTelephony = pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		devMode = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		testMode = ActivityManager.isRunningInTestHarness();

		if (printingContext == null) {
			printingContext = new PrintingContext();
		}
		if (printersManager == null) {
			printersManager = PrintingService.getInstance(context, printingContext, SettingsDefaults.defaults);
		}
	}

	public static PrintHand getInstance() {
		return instance;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The app's own advanced settings, listed after the print engine's and kept in
	 * printhand_settings.xml: the print defaults of the Kotlin settings screen.
	 */
	public static synchronized ISettingsManager getSettingsManager() {
		if (settingsManager == null) {
			settingsManager = SettingsDefaults.createAppSettings(new File(context.getFilesDir(), "printhand_settings.xml").getPath(), context);
			settingsManager.load();
		}
		return settingsManager;
	}

	/**
	 * The vendor (campaign id) this build was made for, "" for the standard edition.
	 */
	public static String getVendor() {
		if (vendor == null) {
			vendor = context != null ? DeviceInfo.getCampaignId(context) : "";
		}
		return vendor;
	}

	/**
	 * Switches the vendor, as a promo code does; it is kept as the campaign id.
	 */
	public static void setVendor(String newVendor) {
		vendor = newVendor;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("campaign_id", newVendor).commit();
	}

	public static boolean isHammermillVendor() {
		return getVendor().equals("hammermill");
	}

	public static boolean isBannerEnabled() {
		return isHammermillVendor();
	}

	public static boolean isPremium() {
		return premium;
	}

	/**
	 * Kept under "premium" + package name, the key the rest of the app reads and clears.
	 */
	public static void setPremium(boolean value) {
		premium = value;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("premium" + context.getPackageName(), value).commit();
	}

	/** The premium purchase the Kotlin screens use. */
	public PremiumBilling billingManager() {
		if (billing == null) {
			billing = new PremiumBilling();
		}
		return billing;
	}

	public ReleaseConfig config() {
		return new ReleaseConfig();
	}

	/** The app's own settings that the later preview screens read. */
	public Settings getSettings() {
		return new Settings();
	}

	/**
	 * Kept in the default preferences.
	 */
	public static class Settings {
		/** The margins a text or test page preview starts with: "0", "1_4", "1_3" or "1_2" inch. */
		public String getMarginPreset() {
			return PreferenceManager.getDefaultSharedPreferences(context).getString("margin_preset", "0");
		}
	}

	public static boolean isFreeEdition() {
		return !context.getPackageName().endsWith(".premium");
	}

	public static boolean isLicenseCheckDisabled() {
		return licenseFree;
	}

	public static boolean isLimitedMode() {
		return trialMode || liteMode;
	}

	/** Push messages are not used on the Samsung and Knox stores, as for the registration. */
	public static boolean isMessagingDisabled() {
		return getVendor().equals("samsungapps") || getVendor().equals("knox");
	}

	public static String getPresetKey() {
		return presetKey;
	}

	/**
	 * Source and printer restrictions set by the device administrator.
	 */
	public static SharedPreferences getRestrictionPreferences() {
		return context.getSharedPreferences("restrictions", Context.MODE_PRIVATE);
	}

	public static void setLocale(String code) {
		Locale locale;
		if (code.startsWith("zh") && code.endsWith("TW")) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else {
			locale = new Locale(code);
		}
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.setLocale(locale);
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static String getDeviceID() {
		return DeviceInfo.getDeviceId(context);
	}

	@SuppressWarnings("deprecation")
	public static String getCpuAbi() {
		return Build.CPU_ABI;
	}

	/**
	 * The ABI part of a library or driver pack name, as the pack downloader names it.
	 */
	public static String getPackAbi(Context context, boolean isLibrary, boolean isDriver) {
		return LibPackDownloader.getLibArch(context, isLibrary ? "lib" : isDriver ? "drv" : "");
	}

	public static String getApkVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getUserAgent() {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()) + "/" + getApkVersion()
				+ " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}

	/**
	 * Identifies the device and the edition to the pack server.
	 */
	public static byte[] getRequestBody() {
		StringBuilder body = new StringBuilder();
		body.append("<data xmlns=\"\">");
		body.append("<id>").append(getDeviceID()).append("</id>");
		body.append("<premium>").append(isPremium() ? "1" : "0").append("</premium>");
		body.append("<company>").append(getVendor()).append("</company>");
		body.append("<version>").append(getApkVersion()).append("</version>");
		body.append("</data>");
		return body.toString().getBytes();
	}

	/**
	 * Forgets the installed version of a pack, so it is installed again.
	 */
	public static void resetLibrary(String name) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(name).commit();
	}

	public static boolean isUsbHostSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/** Without a touch screen the dashboard buttons show arrows. */
	public static boolean needsArrows() {
		return !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
	}

	/**
	 * The folder for saved scans and the start of the folder browser.
	 */
	public static String getStartDirectory() {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString("working_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static void setWorkingFolder(String path) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("working_folder", path).commit();
	}

	/**
	 * Pages a free installation may still print.
	 */
	public static int getFreePages() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("free_pages", 0);
	}

	public static void setFreePages(int pages) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("free_pages", pages).commit();
	}

	/**
	 * Free trial pages granted to this installation, 0 when there is no trial.
	 */
	public static int getTrialLimit() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("trial_limit", 0);
	}

	/**
	 * Trial pages printed so far.
	 */
	public static int getTrialCount() {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("trial_count", 0);
	}

	public static List<String> getGoogleAccounts() {
		List<String> names = new ArrayList<String>();
		for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
			names.add(account.name);
		}
		return names;
	}

	/**
	 * From now on, any certificate of the host is accepted.
	 */
	public static void trustAllCertificates(String host) {
		PrintersManager.trustOverride.add(host);
	}

	public void loadImage(String url, ImageView view) {
		Picasso.get().load(url).into(view);
	}

}
