/*
 * Shared base for the app's screens: it sets theme and full-screen mode, opens the splash screen
 * when the app is not yet set up or no printer exists, and routes billing and Facebook sign-in
 * results. On start and resume it copies managed-app restrictions into a preference store, reports
 * a one-time install event, registers for push messages and posts the device to a server on a
 * background thread. It owns at most one progress dialog and one "canceling" dialog at a time, and
 * callers on any thread reach them through Looper checks that hop to the UI thread. Error helpers
 * build two copies of each title and message, one from resources and one from
 * DeviceInfo.getLocalizedString, and pass both to an optional troubleshooting dialog. Library
 * packs are taken from bundled assets or downloaded with retries across two servers, then
 * extracted into phone and sdcard folders while a counting stream reports percent progress.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.billing.UpgradeThread;
import com.torrofen.printhand.services.FeatureCheck;
import com.torrofen.printhand.ui.dialog.AdBannerDialog;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.TroubleshootingDialog;
import com.torrofen.printhand.ui.dialog.TryAgainDialog;
import com.torrofen.printhand.util.ActionBarController;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.Initializer;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Startable;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.happy2print.premium.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.NodeList;

public abstract class BaseActivity extends LocalizedActivity {
	public boolean hideMenu;
	/**
	 * Static, so one billing manager is shared by every screen; startBilling and onActivityResult
	 * create it lazily, and onActivityResult clears it after a billing result so the next purchase
	 * starts with a new one.
	 */
	public static UpgradeThread billingManager;
	public String startPage = "overview";
	public String selectedType;
	protected String screenName;
	/** Shows the printer and settings buttons in the action bar. */
	public boolean showHomeButton;
	protected boolean fullScreen;
	protected boolean isTopLevel = true;
	protected boolean isDetailsScreen;
	/**
	 * Read by onFileOpened: when true, this screen finishes itself once a file preview has been
	 * started from it.
	 */
	protected boolean isFileScreen;
	/**
	 * Set by a screen that builds its option views itself once its content is laid out; until
	 * then the options fragment builds them.
	 */
	public boolean contentReady;

	/**
	 * Passed to showCancelableProgress; its onCancel runs from the Cancel button's click handler,
	 * just before the "canceling" dialog appears.
	 */
	public static interface CancelCallback {
		public void onCancel();
	}

	/**
	 * Not thrown in this class; onRenderError builds one with the numeric code as message and
	 * hands it to CrashReporter as a report.
	 */
	public static class RenderError extends Error {
		private static final long serialVersionUID = 1L;

		public RenderError(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Used by onRenderError instead of RenderError for codes of 16777216 and above, reported
	 * together with an extra text.
	 */
	public static class RenderErrorCracked extends RenderError {
		private static final long serialVersionUID = 2L;

		public RenderErrorCracked(String detailMessage) {
			super(detailMessage);
		}
	}

	/**
	 * Built at field initialisation with this activity, so it exists before onCreate and can be
	 * used by every lifecycle method below.
	 */
	final ActionBarController menuHelper = ActionBarController.create(this);
	/**
	 * Shown after the user taps Cancel on a cancelable progress dialog; it stays up until
	 * dismissDialogs closes it together with the progress dialog.
	 */
	private ProgressDialog cancelDialog;

	/**
	 * Set to DEFAULT in onCreate; onResume pushes it onto the current printer, so a subclass that
	 * changes it before onResume decides how that printer is used on this screen.
	 */
	protected ContextType contextType;
	/**
	 * Chooses scan wording over print wording in the progress setters and selects the scan variant
	 * of the success dialog.
	 */
	protected boolean isScanning;
	/**
	 * Cleared when a mode 0 or 3 cancelable progress opens and set by its Cancel button;
	 * subclasses poll it to stop their work.
	 */
	protected boolean cancelRequested;
	/**
	 * Reset by showCancelableProgress and mode 2 of showCancelableProgressMode, and set only by
	 * the mode 2 Cancel button.
	 */
	protected boolean jobCancelled;
	protected Bundle savedState;
	protected boolean splashShown = false;
	/**
	 * Cached default preferences; the success-count helpers reassign it on each call, and
	 * onConfigurationChanged fills it only when it is still null.
	 */
	private SharedPreferences prefs;
	/**
	 * Typed as AlertDialog so it can hold either a plain ProgressDialog or an AdBannerDialog;
	 * every show method dismisses the previous one first, keeping a single progress window.
	 */
	private AlertDialog progressDialog;
	/**
	 * Built in onStart on Lollipop or later only; stays null on older systems.
	 */
	IntentFilter restrictionsFilter;
	/**
	 * Registered in onStart and unregistered in onStop, so restriction changes are picked up only
	 * while the screen is started; each broadcast rereads the whole restriction bundle.
	 */
	BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			applyRestrictions();
		}
	};

	// Shows the welcome text for non-premium users once the service is started
	private Startable statusListener = new Startable() {
		// May be called by the printers manager off the UI thread, which is why the dialog itself
		// is posted with runOnUiThread.
		@Override
		public void start() {
			if (!PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext())
					.getBoolean("premium" + PrintHand.getContext().getPackageName(), false)) {
				final String welcomeText = PrintHand.getContext().getSharedPreferences("SLS", 0).getString("welcome_text", null);
				// No dialog is shown until a welcome text has been stored in the "SLS"
				// preferences.
				if (welcomeText != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								new DontAskAgainDialogBuilder(BaseActivity.this, welcomeText, R.string.button_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}, 0).setIcon(android.R.drawable.ic_dialog_info)
										.setTitle(R.string.label_congratulations).show();
							} catch (Exception e) {
								CrashReporter.report(e);
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	};

	/**
	 * Tried in this order by installPackWithAbi, with the archive file name appended to each base
	 * URL.
	 */
	public static final String[] libPackUrls = {
			"https://www.app.example/android/libpacks/",
			"https://www.maker.example/android/libpacks/"
	};

	// GCM
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Static and volatile so every screen sees whether a push registration has been started in
	 * this process; onResume calls registerGcm only while it is null, and registerGcm leaves it
	 * null when the server has already confirmed the device or Play services are missing, so those
	 * cases are checked again on every resume.
	 */
	private static volatile com.google.android.gms.gcm.GoogleCloudMessaging gcmRegistrar;
	/**
	 * Last registration id, written by registerGcm from storage and by fetchGcmToken from a fresh
	 * registration.
	 */
	private String registrationId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;
		isScanning = false;

		// Window features have to be requested before any content view is set, so this runs ahead
		// of anything a subclass adds after super.onCreate.
		if (VendorChecks.needsFullscreen()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// True when the user has asked not to be offered the printer setup wizard.
		boolean dontUserWizard = sharedPrefs.getBoolean("DontAskSetupPrinter", false);
		// For vendor builds that reset the wizard, the stored choice is cleared on every create,
		// so the splash can open again.
		if (VendorChecks.resetsSetupWizard()) {
			sharedPrefs.edit().putBoolean("DontAskSetupPrinter", false).commit();
			dontUserWizard = false;
		}

		// The theme must be applied before a subclass inflates its layout; a currentTheme of 1
		// picks the black theme, any other value the default one.
		setTheme(PrintHand.currentTheme == 1 ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);

		splashShown = false;
		contextType = ContextType.DEFAULT;

		// Show splash while the application is not initialized
		Intent intent = getIntent(); 
		// A null service locator means the app is not initialised yet, so the splash opens
		// whatever intent started this screen.
		if (PrintHand.serviceLocator == null) {
			splashShown = true;
			Intent splashScreen = new Intent(this, ActivitySplash.class);
			startActivityForResult(splashScreen, 89);
		} else {
			// Otherwise the splash opens only on a fresh launcher start with no printer at all and
			// the wizard not declined; for example a rotation brings a non-null saved state and
			// skips it.
			if (PrintHand.printersManager.getCurrentPrinter() == null && PrintHand.printersManager.getPrinters().size() == 0 
					&& savedInstanceState == null && !dontUserWizard && Intent.ACTION_MAIN.equals(intent.getAction())) {
				splashShown = true;
				Intent splash = new Intent(this, ActivitySplash.class);
				startActivityForResult(splash, 89);
			}
		}

		// When the app is not initialised the manager can be null, and then no welcome listener is
		// added for this screen instance.
		if (PrintHand.printersManager != null) {
			PrintHand.printersManager.addStartable(statusListener);
		}
	}

	/**
	 * Reuses the shared billing manager if one exists and invokes its run() directly on the
	 * calling thread.
	 */
	public void startBilling() {
		if (billingManager == null) { billingManager = new UpgradeThread(this); }
		billingManager.run();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 10001 goes to billing; the class lock guards the static manager, and a
		// manager built here only to take the result is dropped right after, like any other.
		if (requestCode == 10001) {
			synchronized (BaseActivity.class) {
				if (billingManager == null) { billingManager = new UpgradeThread(this); }
				billingManager.onActivityResult(requestCode, resultCode, data);
				billingManager = null;
			}
		}
		// Facebook's sign-in screen answers the screen it was opened from; the SDK's login takes it.
		CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Asks the service locator to drop what it keeps in memory when the system runs low.
		ServiceLocator.clearMemory();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The action bar controller gets the first chance; the platform default is used only when
		// it reports that it built no menu.
		return menuHelper.createMenu(menu) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the controller does not handle fall through to the platform handling.
		return menuHelper.handleMenuItem(item) || super.onOptionsItemSelected(item);
	}

	public ActionBarController getMenuHelper() {
		return menuHelper;
	}

	/**
	 * Sends one analytics event per edition label and device: the "campaign_free" or
	 * "campaign_premium" key is written after the first event, so later resumes skip it.
	 */
	private void reportCampaign() {
		String version = "free";
		// A package name ending in ".premium" counts as premium even when the premium flag is not
		// set.
		if (PrintHand.isPremium() || getPackageName().endsWith(".premium")) {
			version = "premium";
		}

		if (!VendorChecks.skipsCampaignReport() && PreferenceManager.getDefaultSharedPreferences(this).getString("campaign_" + version, null) == null) {
			String s = PrintHand.getVendor();
			String arch = PrintHand.getCpuAbi();

			String pubKey = getSignatureKey();

			Hashtable<String, String> c = new Hashtable<String, String>();
			c.put("cpu_abi", arch);
			c.put("certname", pubKey);

			// The event name joins edition and vendor; for example edition "free" with vendor
			// "abc" gives "version_free_abc", and a vendor of length zero adds no suffix.
			com.flurry.android.FlurryAgent.logEvent("version_" + version + (s.length() > 0 ? "_" + s : ""), c);
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
			// The stored value is the vendor string; only the key's presence is checked above, so
			// any stored value blocks a repeat.
			editor.putString("campaign_" + version, s);
			editor.commit();
		}
	}

	/**
	 * Parses the first signing certificate of this package as X.509 and returns the text form of
	 * its public key; it returns the empty string when the package has no signatures or any step
	 * throws, after reporting the error.
	 */
	private String getSignatureKey() {
		String pubKey = "";
		try {
			PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (pkgInfo != null && pkgInfo.signatures != null && pkgInfo.signatures.length > 0) {
				byte[] raw = pkgInfo.signatures[0].toByteArray();
				ByteArrayInputStream stream = new ByteArrayInputStream(raw);
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				pubKey = cert.getPublicKey().toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.report(e);
		}
		return pubKey;
	}

	/**
	 * Posts this device to the push server on a new thread, since network calls must not run on
	 * the UI thread; one vendor build skips it entirely.
	 */
	private void registerDeviceOnServer() {
		if (!PrintHand.getVendor().equals("samsungapps")) {
			new Thread() {
				public void run() {
					HttpTransportBase http = HttpTransportBase.createTransport(BaseActivity.this);
					http.setTimeout(15000);
					try {
						StringBuilder post = new StringBuilder();
						post.append("<data xmlns=\"\">");
						// The device ID fills both id and dev_id; reg_id comes from
						// loadRegistration and is empty when the stored registration is missing or
						// stale.
						post.append("<id>").append(PrintHand.getDeviceID()).append("</id>");
						post.append("<dev_id>").append(PrintHand.getDeviceID()).append("</dev_id>");
						post.append("<reg_id>").append(loadRegistration(PrintHand.getContext())).append("</reg_id>");
						post.append("<premium>").append(PrintHand.isPremium() ? "1" : "0").append("</premium>");
						post.append("<cracked>").append(isCracked() ? "1" : "0").append("</cracked>");
						post.append("<company>").append(PrintHand.getVendor()).append("</company>");
						post.append("<dev>").append(PrintHand.devMode ? "1" : "0").append("</dev>");
						post.append("</data>");
						http.setRequestBody(post.toString().getBytes());

						http.post("http://app.example/php/gcm/SetDevice.php");

						http.logResponse();
						if (http.isSuccess()) {
							String s = http.getResponseText().toString();
							// Line breaks and tabs are stripped before parsing so that formatting
							// whitespace does not turn into extra text nodes.
							s = s.replace("\n", "");
							s = s.replace("\t", "");
							InputStream is = new ByteArrayInputStream(s.getBytes("UTF-8"));
							// These are the document's own children, so "response" has to be the
							// root element for the loop to find it.
							NodeList nodeList = XmlHelper.parse(is).getChildNodes();
							responses:
							for (int i = 0; i < nodeList.getLength(); i++) {
								// Within the first "response" element, whichever of "error" or
								// "result" comes first decides the outcome, and the labelled break
								// leaves both loops at once.
								if (nodeList.item(i).getNodeName().equals("response")) {
									NodeList childs = nodeList.item(i).getChildNodes();
									for (int j = 0; j < childs.getLength(); j++) {
										if (childs.item(j).getNodeName().equals("error")) {
											break responses;
										}
										if (childs.item(j).getNodeName().equals("result")) {
											SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this).edit();
											// Marks the device as known to the server; registerGcm
											// skips new registrations while this key exists, and
											// loadRegistration removes it when the stored
											// registration goes stale.
											editor.putString("sendGcm", "sendGcm");
											editor.commit();
											break responses;
										}
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure is reported and dropped without retry, leaving "sendGcm"
						// unset so a later registration can try again.
						PrintersManager.reportException(e);
					} finally {
						if (http != null) {
							http.closeConnection();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * True when the signing key text contains none of three fixed fragments; it calls
	 * getSignatureKey again for each fragment checked, so each call may parse the certificate up
	 * to three times.
	 */
	private boolean isCracked() {
		return !(getSignatureKey().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86")
				|| getSignatureKey().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc") 
				|| getSignatureKey().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4"));
	}

	/**
	 * Synchronized so two calls on the same activity cannot both start a registration; two vendor
	 * builds never register.
	 */
	private synchronized void registerGcm() {
		if (!PrintHand.getVendor().equals("samsungapps") && !PrintHand.getVendor().equals("knox")) {
			// Loading has a side effect: a stale registration clears "sendGcm", which lets the
			// check below start a new registration.
			registrationId = loadRegistration(PrintHand.getContext());

			String gcm = PreferenceManager.getDefaultSharedPreferences(this).getString("sendGcm", null);
			// A new registration starts only while the server has not confirmed the device and
			// Play services are present.
			if (gcm == null && PrintUtils.isPlayServicesAvailable(this)) {
				gcmRegistrar = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
				fetchGcmToken();
			}
		}
	}

	/**
	 * Stores the id together with the current version code and premium state, which are the two
	 * values loadRegistration compares to detect a stale id.
	 */
	private void saveRegistration(Context context, String regId) {
		final SharedPreferences prefs = getGcmPrefs();
		final int appVersion = getAppVersionCode(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putInt("appVersion", appVersion);
		editor.putBoolean("wasPremium", PrintHand.isPremium());
		editor.commit();
	}

	/**
	 * Returns the stored id only while it was saved by the same app version and under the same
	 * premium state; otherwise it returns the empty string and removes "sendGcm" so the device is
	 * registered and posted again. Example: id saved with version code 41, app now at 42, so the
	 * result is empty.
	 */
	private String loadRegistration(Context context) {
		final SharedPreferences prefs = getGcmPrefs();
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.equals("")) {
			return "";
		}
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersionCode(context);
		if (registeredVersion != currentVersion) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
			return "";
		}
		// Defaults to the current premium state, so an id saved without this flag counts as
		// unchanged.
		boolean isPremium = prefs.getBoolean("wasPremium", PrintHand.isPremium());
		if (isPremium != PrintHand.isPremium()) {
			PreferenceManager.getDefaultSharedPreferences(this).edit().remove("sendGcm").commit();
			return "";
		}
		return registrationId;
	}

	/**
	 * The registration call blocks on the network, so it runs in an AsyncTask; on success the id
	 * is stored before the device is posted, so the post reads the new id through
	 * loadRegistration.
	 */
	private void fetchGcmToken() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... parms) {
				try {
					if (gcmRegistrar == null) {
						gcmRegistrar = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(BaseActivity.this);
					}
					registrationId = gcmRegistrar.register(GCM_SENDER_ID);
					saveRegistration(PrintHand.getContext(), registrationId);
					syncDeviceRegistration();
				} catch (IOException e) {
					// On IOException nothing is stored and the static registrar stays set, so
					// onResume does not start another attempt in this process.
					CrashReporter.report(e);
				}
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Reads this package's version code; the package always exists for its own context, so a
	 * lookup failure is turned into an unchecked exception.
	 */
	private static int getAppVersionCode(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	private SharedPreferences getGcmPrefs() {
		// Registration data lives in its own "GCM" store, while the "sendGcm" marker lives in the
		// default preferences.
		return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
	}

	private void syncDeviceRegistration() {
		registerDeviceOnServer();
	}

	@Override
	public void onResume() {
		super.onResume();

		menuHelper.refreshPrinterView();
		reportCampaign();

		// Locks on the static sender ID string, which all screens share, so two activities
		// resuming together cannot both start a registration.
		synchronized (GCM_SENDER_ID) {
			// Registration is attempted for packages not ending in "premium" and for any package
			// for which isCracked holds.
			if (!PrintHand.getContext().getPackageName().endsWith("premium") || isCracked()) {
				if (gcmRegistrar == null) {
					registerGcm();
				}
			}
		}

		// The manager is null before initialisation, so the printer lookup is guarded.
		Printer2 printer = PrintHand.printersManager != null ? PrintHand.printersManager.getCurrentPrinter() : null;
		if (printer != null) {
			printer.setContextType(contextType);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The cached preferences may not be loaded yet when the first configuration change
		// arrives.
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		String locale = prefs.getString("locale", null);
		if (locale != null) {
			// The saved locale is applied before the superclass handles the new configuration;
			// with no saved locale the system one is left alone.
			PrintHand.setLocale(locale);
		}
		super.onConfigurationChanged(newConfig);
		menuHelper.refreshPrinterView();

	}

	@Override
	protected void onDestroy() {
		// Dialogs still showing when the activity is destroyed would leak their window, so they
		// are closed before the superclass tears it down.
		dismissProgress();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Opens an analytics session that onStop ends, so sessions follow the visible lifetime of
		// each screen.
		com.flurry.android.FlurryAgent.onStartSession(this);
		Initializer.handleIntent(getIntent(), getApplicationContext());

		if (DeviceUtils.isLollipopOrLater()) {
			// Restrictions are applied once now and again by the receiver on every change
			// broadcast until onStop.
			applyRestrictions();
			// This action string is the platform's broadcast sent when managed restrictions
			// change.
			restrictionsFilter = new IntentFilter("android.intent.action.APPLICATION_RESTRICTIONS_CHANGED");
			registerReceiver(restrictionsReceiver, restrictionsFilter);
		}
	}

	/**
	 * Copies each known managed restriction into the app's restriction preferences; a key missing
	 * from the bundle reads as false, so with no managed configuration every entry is written
	 * false.
	 */
	private void applyRestrictions() {
		RestrictionsManager restrictionsManager = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle b = restrictionsManager.getApplicationRestrictions();

		SharedPreferences.Editor editor = PrintHand.getRestrictionPreferences().edit();
		editor.putBoolean("sourceImages", b.getBoolean("sourceImages"));
		editor.putBoolean("sourceFiles", b.getBoolean("sourceFiles"));
		editor.putBoolean("sourceWeb", b.getBoolean("sourceWeb"));
		editor.putBoolean("sourceDrive", b.getBoolean("sourceDrive"));
		editor.putBoolean("sourceMessages", b.getBoolean("sourceMessages"));
		editor.putBoolean("sourceGmail", b.getBoolean("sourceGmail"));
		editor.putBoolean("sourceMail", b.getBoolean("sourceMail"));
		editor.putBoolean("sourceContacts", b.getBoolean("sourceContacts"));
		editor.putBoolean("sourceCalendar", b.getBoolean("sourceCalendar"));
		editor.putBoolean("sourceCallLog", b.getBoolean("sourceCallLog"));
		editor.putBoolean("sourceFacebook", b.getBoolean("sourceFacebook"));
		editor.putBoolean("sourceBox", b.getBoolean("sourceBox"));
		editor.putBoolean("sourceDropbox", b.getBoolean("sourceDropbox"));
		editor.putBoolean("sourceSugarSync", b.getBoolean("sourceSugarSync"));
		editor.putBoolean("sourceOneDrive", b.getBoolean("sourceOneDrive"));
		editor.putBoolean("sourceEvernote", b.getBoolean("sourceEvernote"));
		editor.putBoolean("sourceAdobe", b.getBoolean("sourceAdobe"));
		editor.putBoolean("sourceScan", b.getBoolean("sourceScan"));

		editor.putBoolean("printersWiFi", b.getBoolean("printersWiFi"));
		editor.putBoolean("printersBluetooth", b.getBoolean("printersBluetooth"));
		editor.putBoolean("printersWiFiDirect", b.getBoolean("printersWiFiDirect"));
		editor.putBoolean("printersUSB", b.getBoolean("printersUSB"));
		editor.putBoolean("printersSMB", b.getBoolean("printersSMB"));
		editor.putBoolean("printersCloudprint", b.getBoolean("printersCloudprint"));
		editor.putBoolean("printersBusiness", b.getBoolean("printersBusiness"));
		editor.putBoolean("printersScan", b.getBoolean("printersScan"));
		editor.commit();
	}

	@Override
	protected void onStop() {
		super.onStop();
		com.flurry.android.FlurryAgent.onEndSession(this);
		try {
			// On systems before Lollipop the receiver was never registered, and the
			// IllegalArgumentException thrown then is ignored.
			unregisterReceiver(restrictionsReceiver);
		} catch (IllegalArgumentException e) {}
	}

	public void showPrintSuccess(boolean canceled, int printed, int total, String printJobCode) {
		// Only a job that was not canceled and printed every page counts as a success and raises
		// the stored count.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int c = getPrintSuccessCount();
		boolean doShow = false;
		if (!canceled && printed == total) {
			doShow = true;
		}

		// Increase success count
		if (doShow) {
			c++;
			savePrintSuccessCount(c);
		}

		// The rate dialog needs Google Play installed, enough successful prints and enough time passed
		boolean showDialog = false;
		try {
			// Throws NameNotFoundException when the Play Store app is absent, which leaves the
			// rate dialog off without a report.
			getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
			showDialog = true;
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
		}

		// The rate prompt also needs the time gate, this job to be a success, and a count above 3,
		// so it can first appear on the fourth successful job.
		showDialog = showDialog && shouldShowRateDialog() && doShow && c > 3;
		boolean dontshowrate = prefs.getBoolean("dontshowrate", false);
		showDialog = showDialog && !dontshowrate;

		// When getVendor returns anything but the empty string, the rate prompt stays off unless
		// banners are shown or rating is allowed.
		if (!PrintHand.getVendor().equals("") && !PrintHand.showBanner && !PrintHand.rateAllowed) {
			showDialog = false;
		}

		boolean dontshowprintsuccess = prefs.getBoolean("dontshowprintsuccess", false);
		// The dialog is skipped only for a successful job with no rate prompt and no job code when
		// the user has turned success dialogs off; a canceled job always shows it.
		if (canceled || showDialog || !dontshowprintsuccess || printJobCode != null) {
			try {
				PrintSuccessDialog psd;
				if (isScanning) {
					psd = PrintSuccessDialog.newInstanceForScan(showDialog, canceled, printed, total, true);
				} else {
					psd = PrintSuccessDialog.newInstance(showDialog, canceled, printed, total);
				}
				// The job code is handed over through a static field before showing, so the dialog
				// reads the code of the latest call.
				PrintSuccessDialog.jobCode = printJobCode;
				psd.show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
			} catch (Exception e) {
				e.printStackTrace();
				CrashReporter.report(e);
			}
		}
	}

	private void savePrintSuccessCount(int count) {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("psc", count);
		editor.commit();
	}

	private int getPrintSuccessCount() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		return prefs.getInt("psc", 0);
	}

	/**
	 * Time gate based on the "time" preference. When missing it defaults to now, so the first call
	 * stores the current time and returns false; any call within 600 seconds (10 minutes) of the
	 * stored time moves it to now and returns false; between 10 minutes and 86400 seconds (one
	 * day) it returns false without changes; after a day it returns true. Example: stored at T, a
	 * call at T+2 hours gives false, one at T+25 hours gives true.
	 */
	private boolean shouldShowRateDialog() {
		boolean should = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long time = pref.getLong("time", System.currentTimeMillis());
		long currentTime = System.currentTimeMillis();
		long diff = (currentTime - time)/1000;
		if (diff < 600) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("time", currentTime);
			editor.commit();
			return false;
		}
		if (diff > 60*60*24) {
			should = true;
		}
		return should;
	}

	/**
	 * Does nothing without a progress dialog; unlike setProgressPercent it posts nothing to the UI
	 * thread.
	 */
	public void setJobMessage(boolean start) {
		if (progressDialog != null) {
			if (isScanning) {
				progressDialog.setMessage(String.format(getResources().getString(start ? R.string.label_scanjob_start : R.string.label_scanjob_finish)));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(start ? R.string.label_printjob_start : R.string.label_printjob_finish)));
			}
		}
	}

	public void setPageMessage(int page) {
		if (progressDialog != null) {
			if (isScanning) {
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_scan_page)));
			} else {
				// The print wording gets the page number; the scan wording takes no argument, so
				// the page is not shown while scanning.
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_prepare_page), page));
			}
		}
	}

	public void setProgressMessage(int current, int total) {
		if (progressDialog != null) {
			if (isScanning) {
				// Both strings take the current item number and the total, in that order.
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_scan), current, total));
			} else {
				progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress_printing), current, total));
			}
		}
	}

	/**
	 * Safe to call from any thread: on the main thread it updates at once, otherwise it posts the
	 * update.
	 */
	public void setProgressPercent(final int percent) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			updateProgressMessage(percent);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateProgressMessage(percent);
				}
			});
		}
	}

	private void updateProgressMessage(int percent) {
		if (progressDialog != null) {
			progressDialog.setMessage(String.format(getResources().getString(R.string.label_processing_progress), percent));
		}
	}

	/**
	 * Closes both the progress and the canceling dialogs from any thread by the same main-thread
	 * check.
	 */
	public void dismissProgress() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismissDialogs();
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissDialogs();
				}
			});
		}
	}

	private void dismissDialogs() {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			// References are cleared even when a dialog was already null, so later setters treat
			// the screen as having no progress; a failed dismiss, for example on a window already
			// gone, is only reported.
			progressDialog = null;
			if (cancelDialog != null) {
				cancelDialog.dismiss();
			}
			cancelDialog = null;
		} catch (Exception e) {
			CrashReporter.report(e);
		}
	}

	public void showProcessing() {
		showProgressMessage(getResources().getString(R.string.label_processing));
	}

	/**
	 * Can be called from any thread; the dialog is built on the main thread.
	 */
	public void showProgressMessage(final String message) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showProgressDialog(message);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showProgressDialog(message);
				}
			});
		}
	}

	private void showProgressDialog(String message) {
		try {
			if (progressDialog != null) {
				// Replaces any progress dialog already shown, keeping a single one on screen.
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(this, null, message);
		} catch (Exception e) {
			CrashReporter.report(e);
			// On failure the reference is cleared so the message setters and dismiss calls become
			// no-ops.
			progressDialog = null;
		}
	}

	/**
	 * Shows a non-cancelable progress dialog with a Cancel button; it posts nothing to the UI
	 * thread. The back key cannot close it, so the only way out is the button or dismissProgress.
	 */
	public void showCancelableProgress(final CancelCallback callback) {
		String message;
		message = getResources().getString(R.string.label_loading);

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// An ad banner dialog replaces the plain one whenever banners are shown or enabled.
		if (PrintHand.showBanner || PrintHand.isBannerEnabled()) {
			progressDialog = new AdBannerDialog(this);
			((AdBannerDialog) progressDialog).updateBannerForPrinter();
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
		} else {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(false);
		}
		if (cancelDialog != null) {
			cancelDialog.dismiss();
		}
		// A fresh canceling dialog is built each time, so the button handler below always shows
		// the one that dismissDialogs will close.
		cancelDialog = new ProgressDialog(this);
		cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
		jobCancelled = false;

		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The callback runs first, then the canceling dialog is shown; it stays
						// until dismissProgress is called, for example when the cancelled work
						// ends.
						callback.onCancel();
						cancelDialog.show();
					}
				});
		progressDialog.show();
	}

	/**
	 * Like showCancelableProgress, but the Cancel button's effect depends on mode; any mode other
	 * than 0 to 3 adds no Cancel button, so the dialog can then only be closed by dismissProgress.
	 */
	public void showCancelableProgressMode(String message, final int mode) {
		try {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (PrintHand.showBanner || PrintHand.isBannerEnabled()) {
				progressDialog = new AdBannerDialog(this);
				((AdBannerDialog) progressDialog).updateBannerForPrinter();
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
			} else {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
			}
			if (cancelDialog != null) {
				cancelDialog.dismiss();
			}
			cancelDialog = new ProgressDialog(this);
			cancelDialog.setMessage(getResources().getString(R.string.label_canceling));
			switch (mode) {
				// Modes 0 and 3 act the same: they set cancelRequested and, on the preview screen,
				// also cancel its controller straight away.
				case 0:
					cancelRequested = false;
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									cancelRequested = true;
									cancelDialog.show();
									if (BaseActivity.this instanceof ActivityPreviewV2) {
										((ActivityPreviewV2) BaseActivity.this).getController().cancel();
									}
								}
							});
					break;
				// Mode 1 leaves the flags untouched and calls the onPrintCancel hook, which
				// subclasses override.
				case 1:
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									cancelDialog.show();
									onPrintCancel();
								}
							});
					break;
				// Mode 2 only sets jobCancelled, for work that polls that flag.
				case 2:
					jobCancelled = false;
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									jobCancelled = true;
									cancelDialog.show();
								}
							});
					break;
				case 3:
					cancelRequested = false;
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									cancelRequested = true;
									cancelDialog.show();
									if (BaseActivity.this instanceof ActivityPreviewV2) {
										((ActivityPreviewV2) BaseActivity.this).getController().cancel();
									}
								}
							});
					break;
			}
			progressDialog.show();
		} catch (Exception e) {
			CrashReporter.report(e);
			// On any failure both references are cleared so no half-built dialog is left behind.
			progressDialog = null;
			cancelDialog = null;
		}
	}

	/**
	 * Empty by default; reached only from the mode 1 Cancel button.
	 */
	protected void onPrintCancel() {}

	public void showErrorFromResources(int mResTitleId, int mResMessageId) {
		String title = getResources().getString(mResTitleId);
		String message = getResources().getString(mResMessageId);
		// The second pair goes only to the troubleshooting dialog; the pair from getResources is
		// what the user sees.
		String titleNativeEn = DeviceInfo.getLocalizedString(mResTitleId, this);
		String messageNativeEn = DeviceInfo.getLocalizedString(mResMessageId, this);

		// Nothing is shown once the activity is finishing; showErrorDialogInternal moves to the
		// main thread, so these helpers can be called from any thread.
		if (!isFinishing()) {
			showErrorDialogInternal(title, message, titleNativeEn, messageNativeEn);
		}
	}

	public void showErrorDialog(final String title, final String message) {
		if (!isFinishing()) {
			// A plain string has no resource to resolve again, so the same text fills both pairs.
			showErrorDialogInternal(title, message, title, message);
		}
	}

	public void showErrorWithText(int mResTitleId, String mMessage) {
		String title = getResources().getString(mResTitleId);
		String titleNativeEn = DeviceInfo.getLocalizedString(mResTitleId, this);

		if (!isFinishing()) {
			showErrorDialogInternal(title, mMessage, titleNativeEn, mMessage);
		}
	}

	public void onExtraHook() {

	}

	public void showErrorRes(final int mResMessageId) {
		String title = getResources().getString(R.string.label_error);
		String message = getResources().getString(mResMessageId);
		String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);
		String messageNativeEn = DeviceInfo.getLocalizedString(mResMessageId, this);

		if (!isFinishing()) {
			showErrorDialogInternal(title, message, titleNativeEn, messageNativeEn);
		}
	}

	public void showErrorMessage(String mMessage) {
		String title = getResources().getString(R.string.label_error);
		String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);

		if (!isFinishing()) {
			showErrorDialogInternal(title, mMessage, titleNativeEn, mMessage);
		}
	}

	public void showFormattedError(int mFormatId, String errorNum, int mResMessageId) {
		String title = getResources().getString(R.string.label_error);
		// The format string takes two arguments, the error number and a second message. Example:
		// onRenderError(12) formats error_rendering with "12" and the email string.
		String message = String.format(getResources().getString(mFormatId), errorNum, getResources().getString(mResMessageId));
		String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);
		String messageNativeEn = String.format(DeviceInfo.getLocalizedString(mFormatId, this), errorNum, DeviceInfo.getLocalizedString(mResMessageId, this));

		if (!isFinishing()) {
			showErrorDialogInternal(title, message, titleNativeEn, messageNativeEn);
		}
	}

	public void showFormattedErrorRes(int mFormatId, int mResVarId, int mMessageResId) {
		String title = getString(R.string.label_error);
		// All three parts come from resources, filling the format's two arguments in order.
		String message = String.format(getString(mFormatId), getString(mResVarId), getString(mMessageResId));
		String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);
		String messageNativeEn = String.format(DeviceInfo.getLocalizedString(mFormatId, this), DeviceInfo.getLocalizedString(mResVarId, this), DeviceInfo.getLocalizedString(mMessageResId, this));

		if (!isFinishing()) {
			showErrorDialogInternal(title, message, titleNativeEn, messageNativeEn);
		}
	}

	/**
	 * With no retry listener this is a plain error dialog; otherwise OK runs the listener. Unlike
	 * the helpers above, it builds the dialog on the calling thread.
	 */
	public void showErrorWithRetry(final int mResMessageId, final DialogInterface.OnClickListener retryListener) {
		if (retryListener == null) {
			showErrorRes(mResMessageId);
		} else {
			final String title = getResources().getString(R.string.label_error);
			final String message = getResources().getString(mResMessageId);
			final String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);
			final String messageNativeEn = DeviceInfo.getLocalizedString(mResMessageId, this);

			if (!isFinishing()) {
				DontAskAgainDialogBuilder builder = new DontAskAgainDialogBuilder(BaseActivity.this, message, R.string.button_ok, retryListener);

				if (FeatureCheck.isSupported()) {
					// The troubleshooting button opens the troubleshooting dialog and then also
					// runs the retry listener, passing the troubleshooting button's id.
					builder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BaseActivity.this.showTroubleshootDialog(title, message, titleNativeEn, messageNativeEn);
							retryListener.onClick(dialog, id);
						}
					});
				}

				builder.show();
			}
		}
	}

	public void showWifiDirectRequired() {
		new DontAskAgainDialogBuilder(this, getResources().getString(R.string.label_wifidirect_required),
				R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system Wi-Fi settings through a chooser titled with the
				// error_open_wifi_settings string.
				BaseActivity.this.startActivity(Intent.createChooser(new Intent(Settings.ACTION_WIFI_SETTINGS), BaseActivity.this.getResources().getString(R.string.error_open_wifi_settings)));
			}
		}, R.string.button_cancel).show();
	}

	/**
	 * Turns a Result into a dialog: a Wi-Fi Direct disabled message wins over everything, OK and
	 * CANCEL then show nothing, no-connection errors get the network dialog, and every other
	 * result a plain error dialog.
	 */
	public void handleResult(Result httpRequestResult) {
		ResultType resultType = httpRequestResult.getType();
		String title = getResultText(httpRequestResult, false);
		String message = getResultTypeText(resultType, false);
		String titleNativeEn = getResultText(httpRequestResult, true);
		String messageNativeEn = getResultTypeText(resultType, true);

		// Checked before the OK and CANCEL test, so even those results show the Wi-Fi Direct
		// prompt when they carry this message.
		if ("wifi p2p disabled".equals(resultType.getMessage())) {
			showWifiDirectRequired();
			return;
		}

		String details = resultType.getMessage();

		// A non-empty detail is added after a blank line with the detail label. Example: ERROR_SMB
		// with detail "timeout" gives the SMB text, then a blank line, then the error_detailed
		// label and "timeout".
		message += (details.equals("") ? "" : (" \n\n" + getResources().getString(R.string.error_detailed) + " " + details));
		messageNativeEn += (details.equals("") ? "" : (" \n\n" + DeviceInfo.getLocalizedString(R.string.error_detailed, this) + " " + details));

		// OK and CANCEL return here without closing the progress dialog, which stays the caller's
		// job.
		if (httpRequestResult == Result.OK || httpRequestResult == Result.CANCEL) return;

		// For error results the progress dialog is closed before the error appears.
		dismissProgress();
		if (resultType == ResultType.ERROR_NO_CONNECTION) {
			showNetworkError(httpRequestResult);
		} else {
			showErrorDialogInternal(title, message, titleNativeEn, messageNativeEn);
		}
	}

	/**
	 * For one vendor a plain no-internet dialog is shown first, and the code then goes on, so a
	 * second dialog from below can appear over it.
	 */
	private void showNetworkError(final Result httpRequestResult) {
		if (PrintHand.getVendor().equals("enginasion")) {
			new AlertDialog.Builder(this).setTitle(R.string.error_setup).setMessage(R.string.wizard_text_no_internet)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create().show();
		}
		// Vendor builds that use the confirm form get a Wi-Fi button and Cancel; the others get
		// the title and text of the result, without the detail text.
		if (VendorChecks.usesNoInternetConfirm()) {
			showConfirmDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					WifiSettings.openWifiSettings(BaseActivity.this, 0);
				}
			}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
		} else {
			ResultType resultType = httpRequestResult.getType();
			String title = getResultText(httpRequestResult, false);
			String message = getResultTypeText(resultType, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(message).setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.radiobutton_switch_wifi_on),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							WifiSettings.openWifiSettings(BaseActivity.this, 0);
						}
					});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			final Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
			PackageManager packageManager = getPackageManager();
			// The mobile-data button is added only when some installed activity handles the
			// roaming settings screen, since starting an unresolved intent would throw.
			if (intent.resolveActivity(packageManager) != null) {
				builder.setNeutralButton(getResources().getString(R.string.button_switch_network_connection_on),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								BaseActivity.this.startActivity(intent);
							}
						});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Title is always the error label; a button id of 0 falls back to OK, showCancel adds Cancel
	 * as the negative button, and the neutral button appears only with a listener.
	 */
	public void showConfirmDialog(int mResMessageId, DialogInterface.OnClickListener positiveListener,
								  DialogInterface.OnClickListener neutralListener, int mPositiveButtonId, int mNeutralButtonId, boolean showCancel) {
		final String title = getResources().getString(R.string.label_error);
		final String message = getResources().getString(mResMessageId);
		final String titleNativeEn = DeviceInfo.getLocalizedString(R.string.label_error, this);
		final String messageNativeEn = DeviceInfo.getLocalizedString(mResMessageId, this);

		if (!isFinishing()) {
			DontAskAgainDialogBuilder builder = new DontAskAgainDialogBuilder(BaseActivity.this, message, mPositiveButtonId == 0 ? R.string.button_ok : mPositiveButtonId, positiveListener, showCancel ? R.string.button_cancel : 0);

			builder.setIcon(R.drawable.ic_dialog_alert).setTitle(title);
			if (neutralListener != null) {
				builder.setNeutralButton(mNeutralButtonId == 0 ? R.string.button_ok : mNeutralButtonId, neutralListener);
			}
			// The troubleshooting button takes the negative slot, so it is offered only when no
			// Cancel button uses it.
			if (!showCancel && FeatureCheck.isSupported()) {
				builder.setNegativeButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BaseActivity.this.showTroubleshootDialog(title, message, titleNativeEn, messageNativeEn);
					}
				});
			}
			builder.show();
		}
	}

	/**
	 * Dialogs must be built on the main thread; calls from other threads are posted there.
	 */
	private void showErrorDialogInternal(final String title, final String message, final String titleNativeEn, final String messageNativeEn) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			buildErrorDialog(title, message, titleNativeEn, messageNativeEn);
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					buildErrorDialog(title, message, titleNativeEn, messageNativeEn);
				}
			});
		}
	}

	private void buildErrorDialog(final String title, final String message, final String titleNativeEn, final String messageNativeEn) {
		// Checked again because a posted runnable can run after the activity has started
		// finishing.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.drawable.ic_dialog_alert);
			// OK uses the negative slot so the positive slot is free for the troubleshooting
			// button.
			builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			if (FeatureCheck.isSupported()) {
				builder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BaseActivity.this.showTroubleshootDialog(title, message, titleNativeEn, messageNativeEn);
					}
				});
			}
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showTroubleshootDialog(String title, String message, String titleNativeEn, String messageNativeEn) {
		// Shown through the support fragment manager under the tag "dialog", so it follows the
		// activity's lifecycle.
		TroubleshootingDialog.newInstance(title, message, titleNativeEn, messageNativeEn)
				.show(getSupportFragmentManager(), "dialog");
	}

	public ContextType getContextType() {
		return contextType;
	}

	/**
	 * Writes ".ver" into the pack's sdcard folder, replacing any earlier content;
	 * installPackWithAbi calls it after a "lib_extra_fonts" pack is installed from either source.
	 */
	private void writeFontsVersion() throws IOException {
		// Update the fonts version file
		File s = new File(StorageUtils.getSdcardDir(this, "lib_extra_fonts"), ".ver");
		PrintWriter writer = new PrintWriter(s);
		writer.print("1.0.1");
		writer.flush();
		writer.close();
	}

	/**
	 * Installs with the detected ABI, never the swapped one.
	 */
	public void installLibraryPack(String var, boolean includeAbi) throws Exception {
		installPackWithAbi(var, includeAbi, false);
	}

	@SuppressLint("Wakelock")
	public void installPackWithAbi(String var, boolean includeAbi, boolean isSwapAbi) throws Exception {
		boolean isDriverPack = false;
		String[] v = var.split("\\|");
		// A "drv_" prefix marks a driver pack and "lib_" a library pack; both flags go to
		// getPackAbi.
		if (v[0].startsWith("drv_")) {
			isDriverPack = true;
		}

		String abi = PrintHand.getPackAbi(this, v[0].startsWith("lib_"), isDriverPack);
		// Swapping moves between the 32- and 64-bit ABI of the same family; any other ABI is kept.
		if (isSwapAbi) {
			if (abi.equals("arm_64")) {
				abi = "arm";
			} else if (abi.equals("arm")) {
				abi = "arm_64";
			} else if (abi.equals("x86")) {
				abi = "x86_64";
			} else if (abi.equals("x86_64")) {
				abi = "x86";
			}

		}
		// Dots and dashes in the version become underscores only in the archive name. Example:
		// "lib_pdf|2.1-3" with ABI "arm" and includeAbi true gives "lib_pdf_2_1_3_arm.zip".
		v[1] = v[1].replaceAll("\\.", "_");
		v[1] = v[1].replaceAll("\\-", "_");

		String archiveName = v[0] +
				"_" + v[1] + (includeAbi ? "_" + abi : "") + ".zip";
		AssetManager assetManager = getApplicationContext().getAssets();
		AssetFileDescriptor afd = null;
		try {
			// A pack bundled in the assets under "data/" is used first; a missing asset throws
			// FileNotFoundException and falls through silently to the download.
			afd = assetManager.openFd("data/" + archiveName);
			afd.getFileDescriptor();
			ProgressInputStream stream = new ProgressInputStream(new BufferedInputStream(afd.createInputStream(), 4096), (int) afd.getLength());
			extractPackArchive(var, stream);
			afd.close();
			if (v[0].equals("lib_extra_fonts")) {
				writeFontsVersion();
			}
			return;
		} catch (FileNotFoundException fnfe) {
		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.report(e);
		} finally {
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException ignored) {
				}
			}
		}

		HttpTransportBase http;
		int errorCounter = 0;
		int serverCounter = 0;
		PowerManager powerManager = null;
		PowerManager.WakeLock wakeLock = null;
		// A partial wake lock keeps the CPU running during the download; failing to get one is
		// reported and the download goes ahead without it.
		try {
			powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PrintHand");
			wakeLock.acquire();
		} catch (Exception me) {
			me.printStackTrace();
			CrashReporter.report(me);
		}

		try {
			// Each pass makes a new transport, closed in the inner finally. Servers are tried in
			// order; after the last one fails the code waits 500 ms and starts again at the first,
			// up to 3 more rounds, so 2 servers allow at most 8 requests before giving up.
			loop: while (true) {
				http = null;
				try {
					String url = libPackUrls[serverCounter] + archiveName;
					http = HttpTransportBase.createTransport(this);
					http.setTimeout(15000);
					http.setDoInput(true);
					http.setDoOutput(false);
					http.addHeader("Connection", "close");
					http.setRequestBody(PrintHand.getRequestBody());

					http.get(url);

					http.logResponse();
					// On success the response body is extracted straight from the network stream
					// while progress is reported.
					if (http.isSuccess()) {
						ProgressInputStream stream = new ProgressInputStream(http.getResponseStream(), http.getResponseLength());
						extractPackArchive(var, stream);
						break loop;
					} else if (serverCounter < (libPackUrls.length - 1)) {
						serverCounter++;
					} else {
						if (errorCounter < 3) {
							errorCounter++;
							serverCounter = 0;
							Thread.sleep(500);
						} else {
							// Final failure message: the server's response message, replaced by
							// the server-unavailable text on a not-found reply, or "." when there
							// is none.
							String message = http.getResponseMessage();
							if (http.isNotFound()) {
								message = getString(R.string.error_server_unavailable);
							}
							if (message == null) {
								message = ".";
							}
							// This is not an IOException, so the catch below does not take it; it
							// leaves the loop through the finally blocks and reaches the caller.
							throw new Exception(message);
						}
					}
				} catch (IOException ioe) {
					// Connection errors follow the same server rotation and retry rounds as failed
					// replies.
					if (serverCounter < (libPackUrls.length - 1)) {
						serverCounter++;
					} else {
						if (errorCounter < 3) {
							errorCounter++;
							serverCounter = 0;
							Thread.sleep(500);
						} else {
							// The last IOException is thrown again, or wrapped in the
							// data-transfer message when it carries no text.
							if (ioe.getMessage() == null) {
								throw new Exception(getResources().getString(R.string.error_data_transfer), ioe);
							} else {
								throw ioe;
							}
						}
					}
				} finally {
					if (http != null) {
						http.closeConnection();
					}
				}
			}
		} finally {
			// The wake lock is released however the download ends.
			if (wakeLock != null) {
				try {
					wakeLock.release();
				} catch (Exception e2) {
					e2.printStackTrace();
					CrashReporter.report(e2);
				}
			}
		}
		if (v[0].equals("lib_extra_fonts")) {
			writeFontsVersion();
		}
	}

	/**
	 * Extracts only entries under "phone/" or "sdcard/" into this pack's phone and sdcard folders;
	 * any other name, including one like "phonex/a", is skipped. Example: "sdcard/fonts/a.ttf"
	 * lands at fonts/a.ttf inside the sdcard folder.
	 */
	private void extractPackArchive(String var, InputStream stream) throws Exception {
		String v[] = var.split("\\|");
		ZipInputStream zis = new ZipInputStream(stream);
		ZipEntry zipEntry;
		byte[] buffer = new byte[4 * 1024];
		File phoneDir = StorageUtils.getPhoneDir(this, v[0]);
		File sdDir = StorageUtils.getSdcardDir(this, v[0]);

		while ((zipEntry = zis.getNextEntry()) != null) {
			String entryName = zipEntry.getName();
			File f;
			if (entryName.startsWith("phone")) {
				entryName = entryName.substring("phone".length());
				if (entryName.startsWith("/")) {
					f = new File(phoneDir, entryName.substring(1));
				} else {
					continue;
				}
			} else if (entryName.startsWith("sdcard")) {
				entryName = entryName.substring("sdcard".length());
				if (entryName.startsWith("/")) {
					f = new File(sdDir, entryName.substring(1));
				} else {
					continue;
				}
			} else {
				continue;
			}
			// A path that resolves outside the folder chosen by its prefix is skipped.
			if (!StorageUtils.isInside(zipEntry.getName().startsWith("phone") ? phoneDir : sdDir, f)) {
				continue;
			}

			// A file already there with the entry's own modification time is kept, so reinstalling
			// the same pack rewrites only changed files.
			if (f.exists() && f.lastModified() == zipEntry.getTime()) {
				continue;
			} else {
				if (!zipEntry.isDirectory()) {
					try {
						if (!StorageUtils.extractEntry(zis, zipEntry, f, buffer)) {
							throw new Exception(DeviceInfo.getLocalizedString(R.string.error_archive_end, this));
						}
					} catch (Exception e) {
						// The zip stream is closed before the error goes up, since the caller does
						// not close it.
						zis.close();
						throw e;
					}
				} else {
					if (!f.exists()) {
						if (!f.mkdirs()) {
							throw new Exception(DeviceInfo.getLocalizedString(R.string.error_cant_make_directory, this) + " " + f.getAbsolutePath());
						}
					}
				}
				// Stamps the file with the entry's time, which the skip test above compares on the
				// next install.
				f.setLastModified(zipEntry.getTime());
			}
		}

		// A non-empty third field names a file in the phone folder to be made executable.
		if (v.length > 2) {
			if (v[2].length() > 0) {
				File file = new File(phoneDir, v[2]);
				boolean chmod777 = false;
				try {
					// setExecutable is called through reflection; if it is not found or returns
					// false, permissions are set directly below.
					chmod777 = (Boolean)file.getClass().getMethod("setExecutable", Boolean.TYPE).invoke(file, true);
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
					CrashReporter.report(e);
				}
				if (!chmod777) {
					int mode;
					if (VendorChecks.usesPlainExecutableMode()) {
						// 511 is octal 0777; 33279 is octal 0100777, the same permission bits with
						// the regular-file type bits added.
						mode = 511;
					} else {
						mode = 33279; // regular file, rwxrwxrwx
					}
					FileUtils.setPermissions(file.getAbsolutePath(), mode, -1, -1);
				}
			}
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// The installed version is stored under the pack name, taken from var itself, so it keeps
		// its dots and dashes; "lib_pdf|2.1-3" stores "2.1-3".
		editor.putString(v[0], v[1]);
		editor.commit();
		zis.close();
		stream.close();
	}

	/**
	 * Buffers the given stream again and counts every byte handed out, posting a new percentage to
	 * the progress dialog only when the whole-number percent changes.
	 */
	class ProgressInputStream extends BufferedInputStream {

		private int totalSize;
		private int readedTotal;
		private int lastPercent;

		public ProgressInputStream(InputStream in, int totalSize) throws IOException {
			super(in, 4096);
			this.totalSize = totalSize;
			readedTotal = 0;
			lastPercent = 0;
		}

		@Override
		public int read() throws IOException {
			final int readed = super.read();
			if (readed != -1) {
				readedTotal ++;
				notifyProgress();
			}
			return readed;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			// Routed through the three-argument read so each byte is counted once.
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			final int readed = super.read(buffer, byteOffset, byteCount);
			if (readed != -1) {
				readedTotal += readed;
				notifyProgress();
			}
			return readed;
		}

		private void notifyProgress() {
			// A total of -1 turns progress reporting off while reading goes on.
			if (totalSize == -1) {
				return;
			}
			// The count is widened to long before multiplying, since the count times 100 would
			// overflow an int past about 21 MB. Example: 1,000,000 of 2,000,000 bytes gives 50.
			final int percent = (int) ((long) readedTotal * 100 / totalSize);
			if (percent != lastPercent) {
				lastPercent = percent;
				// Posted to the UI thread, where setProgressPercent then updates the dialog
				// inline.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressPercent(percent);
					}
				});
			}
		}

	}

	/**
	 * True when the package manager knows the package; NameNotFoundException gives false.
	 */
	private boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	protected void onRenderError(int errorCode) {
		// 65: the opened file is an HTML page
		if (errorCode == 65) {
			// Code 65 gets the file-open dialog, every other code the formatted rendering error
			// with the email text.
			showErrorFromResources(R.string.error_file_open, R.string.error_file_is_html);
		} else {
			showFormattedError(R.string.error_rendering, Integer.toString(errorCode), R.string.email);
		}
		// Codes from 0x1000000 up are reported together with tampering details
		if (errorCode < 16777216) {
			CrashReporter.report(new RenderError(Integer.toString(errorCode)));
		} else {
			boolean resignedBySign = isCracked();
			// The extra text records whether isCracked holds and, below, whether four named
			// packages are installed and whether the last of them is a system app.
			String output = "resigned: " + resignedBySign + "; ";

			boolean blackmartInstalled = isPackageInstalled("org.blackmart.market");
			output += "Blackmart: " + blackmartInstalled + "; ";

			boolean freedomInstalled = isPackageInstalled("cc.cz.madkite.freedom");
			output += "Freedom: " + freedomInstalled + "; ";

			boolean luckyPatcherInstalled = isPackageInstalled("com.dimonvideo.luckypatcher");
			output += "LuckyPatcher: " + luckyPatcherInstalled + "; ";

			boolean luckyPatcherModified = isPackageInstalled("com.android.protips");
			boolean systemApp = isSystemApp("com.android.protips");
			output += "LuckyPatcher modified: " + luckyPatcherModified + "; system: " + systemApp;

			CrashReporter.report(new RenderErrorCracked(Integer.toString(errorCode)), output);
		}
	}

	/**
	 * Called by a file list once it has started the preview of a file: a screen that only lists
	 * files closes, so going back from the preview leads past it.
	 */
	public void onFileOpened() {
		if (isFileScreen) {
			finish();
		}
	}

	/**
	 * Called on the UI thread once a licence check started from a dialog has activated the app.
	 */
	public void onLicenseSuccess() {
		Toast.makeText(this, getString(R.string.toast_purchase_ok, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Called when a licence check started from a dialog has failed, on any thread.
	 */
	public void onLicenseFailure() {
		showErrorRes(R.string.error_license_activation);
	}

	public void showInfoDialog() {
		TryAgainDialog tryAgainDialog= new TryAgainDialog();
		if (getFragmentManager() != null) {
			tryAgainDialog.show(getSupportFragmentManager(), TryAgainDialog.fragmentTag);
		}
	}

	/**
	 * False when the package is not installed; otherwise true only when its application flags
	 * include FLAG_SYSTEM.
	 */
	private boolean isSystemApp(String packageName) {
		PackageManager pm = getPackageManager();
		PackageInfo pkgInfo;
		try {
			pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}

		return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
	}

	/**
	 * Maps four Result values to an error title; any other value yields the text of the ResultType
	 * it carries, so the raw type name becomes the title.
	 */
	public String getResultText(Result result, boolean forReport) {
		int resId = 0;
		switch (result) {
			case DISCOVER_ERROR:
				resId = R.string.error_discover;
				break;
			case PRINTING_ERROR:
				resId = R.string.error_printing;
				break;
			case SETUP_ERROR:
				resId = R.string.error_setup;
				break;
			case SCAN_ERROR:
				resId = R.string.error_scanning;
				break;
		}

		if (resId != 0) {
			// forReport selects the DeviceInfo.getLocalizedString copy used for troubleshooting
			// reports instead of the screen's own resources.
			return forReport ? DeviceInfo.getLocalizedString(resId, this) : getString(resId);
		} else {
			return result.getType().toString();
		}
	}

	/**
	 * Maps each listed ResultType to its message string; any unlisted type returns its own enum
	 * text.
	 */
	public String getResultTypeText(ResultType resultType, boolean forReport) {
		int resId = 0;
		switch (resultType) {
			case ERROR_ETHERNET:
				resId = R.string.error_ethernet;
				break;

			case ERROR_BLUETOOTH:
				resId = R.string.error_bluetooth;
				break;

			case ERROR_WIFIDIRECT:
				resId = R.string.error_wifidirect;
				break;

			case ERROR_CLOUD:
				resId = R.string.error_cloud;
				break;

			case ERROR_CLOUD_AUTHORIZATION_FAILED:
				resId = R.string.error_cloud_authorization_failed;
				break;

			case ERROR_SMB:
				resId = R.string.error_smb;
				break;

			case ERROR_TRANSPORT:
				resId = R.string.error_transport;
				break;

			case ERROR_DRIVER:
				resId = R.string.error_driver;
				break;

			case ERROR_LIBRARY_PACK_NOT_INSTALLED:
				resId = R.string.error_library_pack_not_installed;
				break;

			case ERROR_LIBRARY_PACK_INSTALLATION:
				resId = R.string.error_library_pack_installation;
				break;

			case ERROR_INTERNAL:
				resId = R.string.error_internal;
				break;

			case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
				resId = R.string.error_printer_off;
				break;

			case ERROR_UNAUTHORIZED:
				resId = R.string.error_unauthorized;
				break;

			case ERROR_PRINTER_UNSUPPORTED:
				resId = R.string.error_printer_unsupported;
				break;

			case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
				resId = R.string.error_out_of_memory_page_size_too_large;
				break;

			case ERROR_NO_CONNECTION:
				resId = R.string.wizard_text_no_internet;
				break;

			case ERROR_SCANNING:
				resId = R.string.error_scanning;
				break;

			case ERROR_N5_PRINTER_NOT_READY:
				resId = R.string.error_n5_not_ready;
				break;
		}

		if (resId != 0) {
			// The same forReport choice as in getResultText decides which string source is used.
			return forReport ? DeviceInfo.getLocalizedString(resId, this) : getString(resId);
		} else {
			return resultType.toString();
		}
	}
}
