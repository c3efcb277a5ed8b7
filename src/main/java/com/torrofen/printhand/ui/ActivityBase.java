/*
 * Base activity for the app's screens. On creation it decides whether to send the user through the
 * splash activity, applies theme and window settings, and hooks the printer manager's discovery
 * callback and the Facebook lifecycle helper; every lifecycle override forwards to that helper. It
 * owns one shared status dialog (pd) and a companion canceling dialog: subclasses open them with
 * alertStatusDialog, update them with the updateStatusDialog family and close both with
 * stopStatusDialog. Every showErrorDialog overload collects localized and English text so the
 * troubleshooting dialog gets both. Driver and library packs come from a bundled asset or from
 * mirror downloads, streamed through ProgressStream and unzipped into phone or sdcard folders,
 * while onResume handles analytics logging and GCM registration kept in shared preferences.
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
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileUtils;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.torrofen.UEH;
import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhand.billing.BillingV3;
import com.torrofen.printhand.ui.dialog.AlertDialogAd;
import com.torrofen.printhand.ui.dialog.AlertDialogBuilder;
import com.torrofen.printhand.ui.dialog.DialogFragmentPrintSuccess;
import com.torrofen.printhand.ui.dialog.DialogFragmentTroubleshooting;
import com.torrofen.printhand.util.ActivityHelper;
import com.torrofen.printhand.util.Company;
import com.torrofen.printhand.util.UIUtils;
import com.torrofen.printhand.util.Utils;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.ISLSCallback;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.util.XmlUtil;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.happy2print.premium.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public abstract class ActivityBase extends ActivitySecureBase {

    /**
     * PRINT, PREVIEW, LOADING and SCAN are the values for the what argument of alertStatusDialog;
     * each one picks which action the dialog's Cancel button takes.
     */
    public static final int PRINT = 0;

    public static final int PREVIEW = 1;

    public static final int LOADING = 2;
    
    public static final int SCAN = 3;

	/**
	 * Request code used when onCreate starts ActivitySplash; onActivityResult here only forwards
	 * it, so any handling of the splash result belongs to subclasses.
	 */
	public static final int REQUEST_CODE_SPLASH = 89;
	public static final int REQUEST_CODE_PREMIUM = 98;
	
	public static final int RESULT_CODE_SPLASH_FINISH = 96;
	public static final int RESULT_CODE_SPLASH_QUICK_FINISH = 97;
	
	/**
	 * Set to true whenever onCreate launches the splash activity for a result, so subclasses can
	 * tell that this screen is waiting on it.
	 */
	protected boolean splashStarted;

    /**
     * Mirror prefixes that installDrvLibPack tries in order, with the pack's zip name appended;
     * after all of them fail, the whole list is tried again up to three more times.
     */
    public static final String[] DOWNLOAD_PATH_PREFIXES = new String[] {
        "https://www.vendor-downloads.example/android/libpacks/",
        "https://www.vendor-mirror.example/android/libpacks/"
    };

    public boolean showPrinterSetupButton;
    public String help_page = "overview";

    public boolean hideMenuButtons;
    /**
     * Reset to false when a LOADING status dialog is opened and set to true when its Cancel button
     * is pressed.
     */
    protected boolean cancelLoading;
    /**
     * Reset to false when a PRINT or SCAN status dialog is opened and set to true by its Cancel
     * button; the running job has to check it to stop.
     */
    protected boolean needCancel;
    /**
     * Switches status texts and the success dialog to scan wording; onCreate always starts it as
     * false.
     */
    protected boolean activityScan;

    protected ContextType contextType;

    /**
     * cancelingPd is shown on top of pd after Cancel is pressed. stopStatusDialog dismisses and
     * clears both, and alertStatusDialog replaces both together.
     */
    private ProgressDialog cancelingPd;
    private AlertDialog pd; // print | preview | loading

    /**
     * Created in onCreate; onPause, onResume, onStop, onDestroy, onSaveInstanceState and
     * onActivityResult all forward to it, so it has to exist before any of them run.
     */
    private UiLifecycleHelper uiHelper;
    
    final ActivityHelper mActivityHelper = ActivityHelper.createInstance(this);
    
    /**
     * Passed to gcm.register. This same string constant also serves as the lock object in
     * onResume, so it is shared by every instance.
     */
    private static final String SENDER_ID = "GCM_SENDER_ID";

    /**
     * Static, so one helper is shared by all instances. runBilling and onActivityResult create it
     * lazily, and it is set back to null once a purchase result has been handled, so the next run
     * builds a fresh one bound to the current activity.
     */
    private static BillingV3 billing;

    /**
     * Kept so subclasses can look at the restored state after onCreate returns.
     */
    protected Bundle savedInstanceState;
    
    /**
     * Built again on every onStart on Lollipop and later, and used to register
     * restrictionsReceiver.
     */
    IntentFilter restrictionsFilter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        activityScan = false;
        
        // Requesting the no-title feature only works before any content view is set, which is why
        // this comes first after super.onCreate.
        if (Company.isUsst()) {
        	requestWindowFeature (Window.FEATURE_NO_TITLE);
    		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
        boolean settingDontAsk = prefs.getBoolean("DontAskSetupPrinter", false);
        // For this company the "don't ask" preference is forced to false and saved, so the
        // first-launch setup prompt below can still fire.
        if (Company.isWinchannel()) {
        	settingDontAsk = false;
        	prefs.edit().putBoolean("DontAskSetupPrinter", false).commit();
        }
        // A global theme index of 1 selects the black theme; any other value gives the default
        // theme.
        setTheme(PrintHand.currentTheme == 1 ? R.style.Theme_PrintHandBlack : R.style.Theme_PrintHand);
        
        splashStarted = false;
        contextType = ContextType.DEFAULT;
        Intent in = getIntent();

        // When the kernel is null the splash activity always runs. Otherwise it runs only for a
        // fresh MAIN launch (no saved state) with no current printer, an empty recent-printer list
        // and the "don't ask" preference off.
        if (PrintHand.kernel == null) {
        	splashStarted = true;
            Intent intent = new Intent(ActivityBase.this, ActivitySplash.class);
            startActivityForResult(intent, REQUEST_CODE_SPLASH);
        } else
        	if ((PrintHand.printersManager.getCurrentPrinter() == null) && 
        		(PrintHand.printersManager.getRecentPrintersList().size() == 0) &&
        		(savedInstanceState == null) &&
        		(!settingDontAsk) &&
        		(Intent.ACTION_MAIN.equals(in.getAction()))) {
        	splashStarted = true;
            Intent intent = new Intent(ActivityBase.this, ActivitySplash.class);
            startActivityForResult(intent, REQUEST_CODE_SPLASH);
        }
        // Registers slsCallback so serviceDiscovered can show the welcome text. It is skipped when
        // no printers manager exists.
        if (PrintHand.printersManager != null)
        	PrintHand.printersManager.setSLSCallback(slsCallback);

        // The helper gets no session status callback; its onCreate needs the saved state so
        // pending share dialogs can be restored.
        uiHelper = new UiLifecycleHelper(this, null);
    	uiHelper.onCreate(savedInstanceState);
    }
 
	/**
	 * Creates the shared BillingV3 lazily and runs it. Because the field is static, the helper
	 * stays bound to the activity that created it until onActivityResult clears it.
	 */
	public void runBilling() {
		if (billing == null) billing = new BillingV3(this);
		
		billing.run();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
		// Results for request code 10001 go to the billing helper. The class lock is used because
		// the field is static and shared by every instance. The helper is dropped afterwards so
		// runBilling starts clean next time.
		if (requestCode == 10001) {            
			synchronized (ActivityBase.class) {
	            if (billing == null) billing = new BillingV3(this);
	            
	            billing.handleActivityResult(requestCode, resultCode, data);
	            billing = null;
            }
		}
    	
    	// Every result, including billing ones, is also passed to the Facebook helper so a pending
    	// native share dialog can finish.
    	uiHelper.onActivityResult(requestCode, resultCode, data, null);
    }

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Kernel.freeMem();
	}

	@Override
	public void onPause() {
		super.onPause();

    	uiHelper.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The helper handles the menu first; super is asked only when the helper returns false.
        return mActivityHelper.onCreateOptionsMenu(menu) || super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
    
    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    
    /**
     * Logs one analytics event per edition and install. The edition is "premium" when isPremium is
     * true or the package name ends in ".premium", otherwise "free". Once the campaign_<edition>
     * preference is stored, later calls return before logging.
     */
    private void logVersion() {
    	String ver;
    	if (PrintHand.isPremium() || getPackageName().endsWith(".premium")) {
			ver = "premium";
		} else {
			ver = "free";
		}
    	// Builds matched by this company check never log a version event.
    	if (Company.isTCL())
    		return;
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
    	String csp = sp.getString("campaign_" + ver, null);
    	// Any stored value, even an empty vendor string, counts as already logged, because only
    	// null lets the call through.
    	if (!(csp == null)) 
    		return;

    	String campaign_id = PrintHand.getVendor();
    	String cpu_abi = PrintHand.getCpuAbi();
    	String certname = getCertName();
    	Hashtable<String, String> evnt_dat = new Hashtable<String, String>();
    	evnt_dat.put("cpu_abi", cpu_abi);
    	evnt_dat.put("certname", certname);
    	// The event name is version_<edition>, with _<vendor> added when the vendor is not empty.
    	// For example, a free build with vendor "abc" logs "version_free_abc", and an empty vendor
    	// logs "version_free".
    	FlurryAgent.logEvent("version_" + ver + (campaign_id.length() > 0 ? "_" + campaign_id : ""), evnt_dat );    	
    	sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
		SharedPreferences.Editor editor = sp.edit();
		// Stores the vendor string itself, so the null check above stops every later call.
		editor.putString("campaign_" + ver, campaign_id);
		editor.commit();
    }
    
    /**
     * Returns the toString text of the public key in the first signing certificate. It returns ""
     * when the package info or signatures are missing or empty, or when parsing throws; the text
     * is used by interesting() and the analytics event.
     */
    private String getCertName() {
    	String certname = "";
    	try 
    	{
	    	  PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
	    	  if (pi == null)
	    		  return certname;
	    	  if (pi.signatures == null)
	    		  return certname;
	    	  if (pi.signatures.length < 1)
	    		  return certname;
		      byte[] cert = pi.signatures[0].toByteArray();
		      InputStream input = new ByteArrayInputStream(cert);
		      CertificateFactory cf =  CertificateFactory.getInstance("X509");
		      X509Certificate c = (X509Certificate) cf.generateCertificate(input);
		      certname = c.getPublicKey().toString();
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    		UEH.reportThrowable(ex);
    	}
    return certname;
    }

	/**
	 * Posts the device and registration data as XML on a new thread. If the reply's <response>
	 * element has a <result> child, it stores the sendGcm flag so startRegId will not register
	 * again. An <error> child or any exception leaves the flag unset.
	 */
	private void sendGcm() {
		// Builds for this vendor never contact the registration backend.
		if (PrintHand.getVendor().equals("samsungapps"))
			return;
		Thread t = new Thread() {
			@Override
			public void run() {
				String adress = "http://vendor-downloads.example/php/gcm/SetDevice.php";
				HttpTransportBase httpTransport = HttpTransportBase
						.getTransport(ActivityBase.this);
				httpTransport.setTimeout(15000);
				try { 
					// The device id is sent in both the id and dev_id elements. The cracked
					// element carries interesting(), and getRegistrationId may return "" here if
					// the stored id no longer matches.
					String request = "<data xmlns=\"\">"
							+ "<id>" + PrintHand.getDeviceID() + "</id>"
							+ "<dev_id>" + PrintHand.getDeviceID() + "</dev_id>"
							+ "<reg_id>" + getRegistrationId(PrintHand.getContext()) + "</reg_id>"
							+ "<premium>" + (PrintHand.isPremium() ? "1" : "0") +"</premium>"
							+ "<cracked>" + (interesting() ? "1" : "0") + "</cracked>"
							+ "<company>" + PrintHand.getVendor() + "</company>"
							+ "<dev>" + (PrintHand.devMode ? "1" : "0") + "</dev>"
							+ "</data>";
			        httpTransport.setRequestBytes(request.getBytes());
					httpTransport.post(adress);
					httpTransport.getResponse();
					if (httpTransport.isHttpOk()) {
						String total = httpTransport.getResponseData();
						// Tabs and newlines are removed before parsing; then the document's
						// top-level children are searched for a response element.
						String xmlStr = total.toString().replace("\n", "").replace(
								"\t", "");
						InputStream stream;
						stream = new ByteArrayInputStream(xmlStr
								.getBytes("UTF-8"));
						Document doc = XmlUtil.getDocument(stream);
						NodeList nodes;
						nodes = doc.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							if (nodes.item(i).getNodeName().equals("response")) {
								NodeList elements = nodes.item(i).getChildNodes();
								for (int j = 0; j < elements.getLength(); j++) {
									// Whichever comes first among the response's children, an
									// error or a result element, ends the thread; only a result
									// stores the flag.
									if (elements.item(j).getNodeName().equals("error")) {
										return;
									} else if (elements.item(j).getNodeName()
											.equals("result")) {
										SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
										SharedPreferences.Editor editor = sp.edit();
										editor.putString("sendGcm", "sendGcm");
										editor.commit();
										return;
									}
								}
							}
						}
					}
				} catch (Exception e) {
						e.printStackTrace();
						PrintersManager.reportThrowable(e);
				} finally {
					// Runs on every exit, including the early returns inside the loops, so the
					// connection is always closed.
					if (httpTransport != null) {
						httpTransport.disconnect();
					}
				}
			}
		};
		t.start();
	}
    
	/**
	 * True when the signing key text contains none of the three fixed fragments. getCertName is
	 * rebuilt for each check, up to three times. The result is sent as the cracked flag, lets
	 * premium packages register in onResume, and is attached to some render-error reports.
	 */
	private boolean interesting() {
		return !(getCertName().contains("831a18a4266aa7c8d4a94b44e8b1faae3a4611985f6af707b93e61e5b0553c6bc43b067f993f8ee31b304fb7d6411b7a7daa86")
			|| getCertName().contains("8009fa18c87d2f3b18d788114b9b0015d3a97919cd61e7b2dbc")
			|| getCertName().contains("a5f59d7400aa734502b322ab6ef36bee831bedba0aa1f66be4"));
	}

    // <GCM>
    private static volatile GoogleCloudMessaging gcm;
    /**
     * Keys in the private "GCM" preferences: the registration id, the versionCode it was stored
     * under and the premium state at that time.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

	/**
	 * Default preferences, cached lazily by onConfigurationChanged and reassigned by the
	 * success-count helpers.
	 */
	private SharedPreferences prefs;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_PREMIUM = "wasPremium";
    private String regid;


    /**
     * Skipped for two vendors. Reading getRegistrationId first also clears the sendGcm flag when
     * the app version or premium state changed. Registration then starts only if that flag is
     * missing and Play Services are available.
     */
    private synchronized void startRegId() {
    	if (PrintHand.getVendor().equals("samsungapps") || PrintHand.getVendor().equals("knox"))
    		return;
		// Check device for Play Services APK. If check succeeds, proceed with
	    //  GCM registration.
    	regid = getRegistrationId(PrintHand.getContext());
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
    	String csp = sp.getString("sendGcm", null);
        if (csp == null)
        	if (checkPlayServices()) {
	            gcm = GoogleCloudMessaging.getInstance(ActivityBase.this);
	            registerInBackground();
        	}
    }
    
    /**
     * Returns true only on Gingerbread or later when Play Services report SUCCESS; an exception
     * from the check counts as unavailable.
     */
    private boolean checkPlayServices() {
    	boolean z = false;
    	if (UIUtils.isGingerbread()) {
	    	try {
	    		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    		if (resultCode == ConnectionResult.SUCCESS) {
		    		z = true;
	    		}
	    	}
	    	catch (Exception ex) {
	    		UEH.reportThrowable(ex);
	    		ex.printStackTrace();
	    	}
    	}
    	return z;
    }

    /**
     * Saves the id together with the current versionCode and premium state; getRegistrationId
     * compares against both.
     */
    private void storeRegistrationId(Context context, String regId) {
    	final SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putBoolean(PROPERTY_PREMIUM, PrintHand.isPremium());
        editor.commit();
    }

    /**
     * Returns the stored id, or "" when there is none, when the versionCode changed (for example
     * stored 41, current 42), or when the premium state changed. In the last two cases it also
     * removes the sendGcm flag so the next startRegId registers and reports again.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
        	sp.edit().remove("sendGcm").commit();
            return "";
        }
        // The default is the current premium state, so an id stored without this key counts as
        // unchanged.
        boolean wasPremium = prefs.getBoolean(PROPERTY_PREMIUM, PrintHand.isPremium());
        if (wasPremium != PrintHand.isPremium()) {
        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
        	sp.edit().remove("sendGcm").commit();
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// gcm.register blocks, so it runs in an AsyncTask background call. On IOException the
		// error is reported and nothing is stored or sent.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// startRegId normally sets gcm before calling this; it is created here only if
					// still null.
					if (gcm == null) {
						gcm = GoogleCloudMessaging
								.getInstance(ActivityBase.this);
					}

					regid = gcm.register(SENDER_ID);

					storeRegistrationId(PrintHand.getContext(), regid);
					// Sending starts yet another thread in sendGcm; the sendGcm flag is written
					// only when that thread gets a result reply.
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					UEH.reportThrowable(ex);
				}
				return msg;
			}
		}.execute(null, null, null);
	}
    
    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    /**
     * Uses a separate private "GCM" file through the global context; the sendGcm flag lives in the
     * default preferences instead.
     */
    private SharedPreferences getGcmPreferences() {
        return PrintHand.getContext().getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    private void sendRegistrationIdToBackend() {
        // send to server.
    	sendGcm();
    }
    // </GCM>

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the menu first; after that come the one-time analytics event and GCM startup.
        mActivityHelper.invalidateOptionsMenu();
    	logVersion();
    	// Locking on the shared constant keeps instances from starting registration at the same
    	// time. Packages not ending in "premium", or premium ones where interesting() is true,
    	// call startRegId until it has set the static gcm; after that every later resume skips it.
    	synchronized (SENDER_ID) {
	    	if (!(PrintHand.getContext().getPackageName().endsWith("premium")) || interesting())
	    		if (gcm == null) {
	        		startRegId();
	        	} 
    	}
        uiHelper.onResume();
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the stored "locale" preference, if there is one, before passing the change to
        // super, then rebuilds the menu.
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(ActivityBase.this);
        String locale = prefs.getString("locale", null);
        if (locale != null) {
            PrintHand.setLocale(locale);
        }
        super.onConfigurationChanged(newConfig);
        mActivityHelper.invalidateOptionsMenu();
    }
    
    @Override
    protected void onDestroy() {
        // The status dialogs are dismissed before the window is destroyed.
        stopStatusDialog();
        super.onDestroy();
    	uiHelper.onDestroy();
    }

    /**
     * Called by the Cancel button of a PREVIEW status dialog; empty here so subclasses can
     * override it.
     */
    protected void finishPreview() {}

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session key is chosen by the first matching check: dev mode, then the two
        // partner build flags, then the company check, otherwise the main key. onStop ends the
        // session.
        if (PrintHand.devMode) FlurryAgent.onStartSession(this, "FLURRY_API_KEY_DEV");
        else
        if (PrintHand.hammermill) FlurryAgent.onStartSession(this, "FLURRY_API_KEY_HM");
        else
        if (VendorChecks.isPartnerBuild()) FlurryAgent.onStartSession(this, "FLURRY_API_KEY_H2P");
        else 
        	if (Company.isTCL()) {
                FlurryAgent.onStartSession(this, "FLURRY_API_KEY_TCL");
        	}
            else FlurryAgent.onStartSession(this, "FLURRY_API_KEY_MAIN");
        // On Lollipop and later, restrictions are copied right away and the receiver is registered
        // for change broadcasts; onStop unregisters it.
        if( UIUtils.isLollipop()){ 
	        manageRestrictions();
		       // Set the IntentFilter to receive ACTION_APPLICATION_RESTRICTIONS_CHANGED broadcast
				restrictionsFilter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
				registerReceiver(restrictionsReceiver, restrictionsFilter);
        }

    }
    /**
     * Copies all restrictions again each time the app-restrictions-changed broadcast arrives while
     * registered.
     */
    BroadcastReceiver restrictionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	manageRestrictions();
        }
    };

	/**
	 * Copies each managed boolean into the app's restriction preferences with one commit.
	 * Bundle.getBoolean returns false for absent keys, so any restriction the admin did not set is
	 * stored as false.
	 */
	private void manageRestrictions() {
		RestrictionsManager restrMng = (RestrictionsManager) getSystemService(Context.RESTRICTIONS_SERVICE);
		Bundle appRestrictions = restrMng.getApplicationRestrictions();
		SharedPreferences.Editor edit = PrintHand.getRestrictionPreferences().edit();
		edit.putBoolean("sourceImages", appRestrictions.getBoolean("sourceImages"));
		edit.putBoolean("sourceFiles", appRestrictions.getBoolean("sourceFiles"));
		edit.putBoolean("sourceWeb", appRestrictions.getBoolean("sourceWeb"));
		edit.putBoolean("sourceDrive", appRestrictions.getBoolean("sourceDrive"));
		edit.putBoolean("sourceMessages", appRestrictions.getBoolean("sourceMessages"));
		edit.putBoolean("sourceGmail", appRestrictions.getBoolean("sourceGmail"));
		edit.putBoolean("sourceMail", appRestrictions.getBoolean("sourceMail"));
		edit.putBoolean("sourceContacts", appRestrictions.getBoolean("sourceContacts"));
		edit.putBoolean("sourceCalendar", appRestrictions.getBoolean("sourceCalendar"));
		edit.putBoolean("sourceCallLog", appRestrictions.getBoolean("sourceCallLog"));
		edit.putBoolean("sourceFacebook", appRestrictions.getBoolean("sourceFacebook"));
		edit.putBoolean("sourceBox", appRestrictions.getBoolean("sourceBox"));
		edit.putBoolean("sourceDropbox", appRestrictions.getBoolean("sourceDropbox"));
		edit.putBoolean("sourceSugarSync", appRestrictions.getBoolean("sourceSugarSync"));
		edit.putBoolean("sourceOneDrive", appRestrictions.getBoolean("sourceOneDrive"));
		edit.putBoolean("sourceEvernote", appRestrictions.getBoolean("sourceEvernote"));
		edit.putBoolean("sourceAdobe", appRestrictions.getBoolean("sourceAdobe"));
		edit.putBoolean("sourceScan", appRestrictions.getBoolean("sourceScan"));
		edit.putBoolean("printersWiFI", appRestrictions.getBoolean("printersWiFi"));
		edit.putBoolean("printersBluetooth", appRestrictions.getBoolean("printersBluetooth"));
		edit.putBoolean("printersUSB", appRestrictions.getBoolean("printersUSB"));
		edit.putBoolean("printersSMB", appRestrictions.getBoolean("printersSMB"));
		edit.putBoolean("printersCloudprint", appRestrictions.getBoolean("printersCloudprint"));
		edit.putBoolean("printersBusiness", appRestrictions.getBoolean("printersBusiness"));
		edit.putBoolean("printersScan", appRestrictions.getBoolean("printersScan"));
		edit.commit();
	}

    @Override
    protected void onStop() {
    	super.onStop();
    	FlurryAgent.onEndSession(this);
        uiHelper.onStop();
        try {
            // Before Lollipop the receiver was never registered, and unregistering it throws
            // IllegalArgumentException, which is ignored here.
            unregisterReceiver(restrictionsReceiver);
        } catch (IllegalArgumentException e) {
           //Intentionally empty
        }

    }
    
    /**
     * A session counts as successful when it was not canceled and every page printed; it then
     * increments the stored psc counter. For example, psc 3 followed by a success becomes 4, and
     * since 4 > 3 the rating prompt becomes possible if the other checks pass.
     */
    public void showPrintSuccessRateDialog(boolean canceled, int pagesCount, int pagesPrinted) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean strate = false;
        boolean rateApp = false;
        int psc = getSuccessfulSessionsCount();
        boolean successful = !canceled && pagesCount == pagesPrinted;        
        if (successful) {
            strate = true;
            psc++;
            setSuccessfulSessionsCount(psc);
        }
        boolean googlePlayInstalled = false;
        try {
            // Looks up the store package: NameNotFoundException means it is absent and is silent,
            // while other errors are reported.
            getPackageManager().getApplicationInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            googlePlayInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
            UEH.reportThrowable(e);
            e.printStackTrace();
        }

		// Rating is offered only when the store is installed or the vendor matches, printInterval
		// allows it, this session succeeded, psc is above 3, and dontshowrate is not set.
		if (googlePlayInstalled || PrintHand.getVendor().equals("mobiroo"))
	        if (printInterval()
	        		&& strate
	        		&& psc > 3
	                && !prefs.getBoolean("dontshowrate", false)) {
	            rateApp = true;
	        }
	                
        // True when the dontshowprintsuccess preference is unset or false.
        boolean dontShow = !prefs.getBoolean("dontshowprintsuccess", false);

        // Canceled sessions always show the dialog; otherwise it appears when rating is offered or
        // the success dialog has not been turned off.
        if (canceled || rateApp || dontShow) {
        	try {
	            // The scan overload passes an extra true flag; the rest of the arguments are the
	            // same.
	            DialogFragmentPrintSuccess newFragment = activityScan ? DialogFragmentPrintSuccess.newInstance(rateApp, canceled, pagesCount, pagesPrinted, true) : DialogFragmentPrintSuccess.newInstance(rateApp, canceled, pagesCount, pagesPrinted);
	            newFragment.show(getSupportFragmentManager(), "DialogFragmentPrintSuccess");
		        getSupportFragmentManager().beginTransaction();
        	} catch (Exception e) {
        		e.printStackTrace();
        		UEH.reportThrowable(e);
        	}
        }
    }

    /**
     * The counter is kept under "psc" in the default preferences; both helpers also reassign the
     * prefs field.
     */
    private void setSuccessfulSessionsCount(int psc) {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("psc", psc);
        editor.commit();
    }

    private int getSuccessfulSessionsCount() {
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getInt("psc", 0);
    }

    /**
     * Help method for showPrintSuccessRateDialog method
     * 
     * @return true if more than a day has passed since the stored time; the stored time
     *         is refreshed when less than 10 minutes have passed
     */
    private boolean printInterval() {
        boolean z = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
       	// A missing "time" falls back to now, so the first call sees a gap of 0 seconds, stores
       	// the current time and returns false.
       	long timeLast = prefs.getLong("time", System.currentTimeMillis());
		long currentTime = System.currentTimeMillis();
        // Gaps under 600 seconds refresh the stored time. Gaps from 600 to 86400 seconds return
        // false without changing it. Only gaps above 86400 seconds (one day) return true, and a
        // true result also leaves the stored time unchanged.
        if((currentTime - timeLast)/1000 < (10*60)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("time", currentTime);
			editor.commit();
        } else {
        	if((currentTime - timeLast)/1000 > (24*60*60)) {
        		z = true;
        	}
        }
        return z;
    }

    /**
     * Upadte state dialog for print job
     * 
     * @param starting true if starting flag, false - finish
     */
    public void updateStatusDialogPrintJob(boolean starting) {
        // Does nothing when no status dialog is open; a failed or stopped dialog leaves pd null.
        if (pd != null) {
        	if (activityScan) {
        		pd.setMessage(String.format(getResources().getString(starting ? R.string.label_scanjob_start : R.string.label_scanjob_finish)));
        	} else {
        		pd.setMessage(String.format(getResources().getString(starting ? R.string.label_printjob_start : R.string.label_printjob_finish)));
        	}
        }
    }

    /**
     * Upadte state dialog for page prepare
     * 
     * @param pageNum page number
     */
    public void updateStatusDialogPreparePage(int pageNum) {
        if (pd != null) {
        	// In scan mode the text is fixed and pageNum is ignored; otherwise the page number
        	// fills the prepare-page format.
        	if (activityScan) {
        		pd.setMessage(String.format(getResources().getString(R.string.label_scan_page)));
        	} else {
        		pd.setMessage(String.format(getResources().getString(R.string.label_prepare_page), pageNum));
        	}
        }
    }

    /**
     * Update state dialog for job 
     * 
     * @param page current page
     * @param percent progress of page printing
     */
    public void updateStatusDialog(int page, int percent) {
        if (pd != null) {
        	if (activityScan) {
    			// Both formats take the page number and then the percent.
    			pd.setMessage(String.format(getResources().getString(R.string.label_processing_progress_scan), page, percent));
        	} else {
    			pd.setMessage(String.format(getResources().getString(R.string.label_processing_progress_printing), page, percent));
        	}
       }
    }

    /**
     * Update state dialog
     * 
     * @param percent progress of page printing
     */
    public void updateStatusDialog(int percent) {
        if (pd != null) {
            // ProgressStream calls this on the UI thread with a 0 to 100 value while a pack is
            // being installed.
            pd.setMessage(String.format(getResources().getString(R.string.label_processing_progress), percent));
        }
    }

    /**
     * Stop state dialog
     */
    public void stopStatusDialog() {
        // Any exception from dismissing is reported rather than thrown, so this can be called from
        // onDestroy and from error paths.
        try {
            if (pd != null) {
                pd.dismiss();
            }
            pd = null;
            if (cancelingPd != null) {
                cancelingPd.dismiss();
            }
            cancelingPd = null;
        } catch (Exception e) {
            UEH.reportThrowable(e);
        }
    }

    /**
     * Start state dialog with default data
     */
    public void startStatusDialogProcess() {
        // Same as alertStatusDialog with the label_processing caption; the dialog has no Cancel
        // button.
        alertStatusDialog(getResources().getString(R.string.label_processing));
    }

    /**
     * Start state dialog with title
     * 
     * @param caption title
     */
    public void alertStatusDialog(String caption) {
        // Replaces any open status dialog with a new one; if showing fails, pd is cleared so later
        // updates are ignored.
        try {
            if (pd != null) {
                pd.dismiss();
            }
            pd = ProgressDialog.show(ActivityBase.this, null, caption);
        } catch (Exception e) {
            UEH.reportThrowable(e);
            pd = null;
        }
    }
    
    /**
     * @param caption Title of progress dialog
     * @param what Option on how setup progress dialog to print/render/fetching
     */
    public void alertStatusDialog(String caption, int what) {
        // Replaces both dialogs. With either partner build flag set, pd is the ad-style dialog;
        // otherwise it is a plain ProgressDialog. Both are non-cancelable, so only the Cancel
        // button set below can interrupt.
        try {
            if (pd != null) {
                pd.dismiss();
            }
            if (PrintHand.hammermill || VendorChecks.isPartnerBuild()) {
                pd = new AlertDialogAd(ActivityBase.this);
            	((AlertDialogAd) pd).ipaperProgress();
            	
            	pd.setMessage(caption);
            	pd.setCancelable(false);
            } else {
            	pd = new ProgressDialog(ActivityBase.this);
	            pd.setMessage(caption);
	            pd.setCancelable(false);
        	}
            if (cancelingPd != null) {
                cancelingPd.dismiss();
            }
            cancelingPd = new ProgressDialog(ActivityBase.this);
            cancelingPd.setMessage(getResources().getString(R.string.label_canceling));

            // PRINT and SCAN share needCancel, PREVIEW calls finishPreview, and LOADING sets
            // cancelLoading. Each flag is reset before the dialog opens, and any other what value
            // gets no Cancel button.
            switch (what) {
            case PRINT:
            case SCAN:
                needCancel = false;
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	// Only the flag is set and the canceling dialog shown; that dialog stays
                    	// up until the job calls stopStatusDialog.
                    	needCancel = true;
                        cancelingPd.show();
                    }
                });
                break;
            case PREVIEW:
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelingPd.show();
                        finishPreview();
                    }
                });
                break;
            case LOADING:
            	cancelLoading = false;
                pd.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelLoading = true;
                        cancelingPd.show();
                    }
                });
                break;
            }
            pd.show();
        } catch (Exception e) {
            // If setup fails, both fields are cleared so update calls become no-ops.
            UEH.reportThrowable(e);
            cancelingPd = null;
            pd = null;
        }
    }


    /**
     * Show error dialog
     * 
     * @param titleID Title of dialog
     * @param descriptionID Message in dialog
     */
    public void showErrorDialog(int titleID, int descriptionID) {
        // Each overload resolves the localized text and an English copy through
        // Utils.getEnglishStringResource, then hands all four strings to the private builder,
        // which passes the English pair on to troubleshooting. Nothing is shown once the activity
        // is finishing.
        String title = getResources().getString(titleID);
        String message = getResources().getString(descriptionID);
        String engTitle = Utils.getEnglishStringResource(titleID, ActivityBase.this);
        String engMessage = Utils.getEnglishStringResource(descriptionID, ActivityBase.this);
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param title Title of dialog
     * @param description Message in dialog
     */
    public void showErrorDialog(String title, String description) {
        // With raw strings there is nothing to translate, so the same text is used as both the
        // localized and the English version.
        String message = description;
        String engTitle = title;
        String engMessage = description;
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param titleID Title of dialog
     * @param description Message in dialog
     */
    public void showErrorDialog(int titleID, String description) {
        String title = getResources().getString(titleID);
        String message = description;
        String engTitle = Utils.getEnglishStringResource(titleID, ActivityBase.this);
        String engMessage = description;
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param descriptionID Message in dialog
     */
    public void showErrorDialog(int descriptionID) {
        // The title is always label_error; only the message comes from the caller.
        String title = getResources().getString(R.string.label_error);
        String message = getResources().getString(descriptionID);
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = Utils.getEnglishStringResource(descriptionID, ActivityBase.this);
        if (!isFinishing()) {
        	showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param description Message in dialog
     */
    public void showErrorDialog(String description) {
        String title = getResources().getString(R.string.label_error);
        String message = description;
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = description;
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param externalFormatID 1st string format 
     * @param internalFormatID 2nd string format 
     * @param data string data for embeding into format strings
     */
    public void showErrorDialogWithFormatFormat(int externalFormatID, int internalFormatID, String data) {
        String title = getResources().getString(R.string.label_error);
        // Two formatting passes: the inner format is filled with data, then the result goes into
        // the outer format. For example, "code %s" with data "7" gives "code 7", and "Failed: %s"
        // turns that into "Failed: code 7". The same two steps are repeated with the English
        // resources.
        String message = String.format(getResources().getString(externalFormatID), String.format(getResources().getString(internalFormatID), data));
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = String.format(Utils.getEnglishStringResource(externalFormatID, ActivityBase.this), String.format(Utils.getEnglishStringResource(internalFormatID, ActivityBase.this), data));
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param formatID format with one argument
     * @param dataID resource string for embeding into format string
     */
    public void showErrorDialogWithFormat(int formatID, int dataID) {
        String title = getResources().getString(R.string.label_error);
        String message = String.format(getResources().getString(formatID), getResources().getString(dataID));
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = String.format(Utils.getEnglishStringResource(formatID, ActivityBase.this), Utils.getEnglishStringResource(dataID, ActivityBase.this));
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param formatID format with one argument
     * @param data string data for embeding into format string
     */
    public void showErrorDialogWithFormat(int formatID, String data) {
        String title = getResources().getString(R.string.label_error);
        String message = String.format(getResources().getString(formatID), data);
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = String.format(Utils.getEnglishStringResource(formatID, ActivityBase.this), data);
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog
     * 
     * @param formatID format with two arguments
     * @param data string data for embeding into format string
     * @param emailID resource string for embeding into format string
     */
    public void showErrorDialogWithFormatAndEmail(int formatID, String data, int emailID) {
        String title = getResources().getString(R.string.label_error);
        // The format takes two arguments, the caller's data and then the resolved email string;
        // the English copy uses the English email string.
        String message = String.format(getResources().getString(formatID), data, getResources().getString(emailID));
        String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        String engMessage = String.format(Utils.getEnglishStringResource(formatID, ActivityBase.this), data,
                Utils.getEnglishStringResource(emailID, ActivityBase.this));
        if (!isFinishing()) {
            showErrorDialog(title, message, engTitle, engMessage);
        }
    }

    /**
     * Show error dialog with callback for positive answer
     * 
     * @param descriptionID Message in dialog
     * @param buttonListener Callback which called when user clickk on OK button
     */
    public void showErrorDialog(int descriptionID, final DialogInterface.OnClickListener buttonListener) {
        // A null listener falls back to the plain overload. Otherwise OK calls the listener, and
        // the troubleshooting button (left out for one vendor) opens troubleshooting and then
        // calls the same listener, so the caller's listener runs for either button.
        if (buttonListener == null) {
            showErrorDialog(descriptionID);
        } else {
            final String title = getResources().getString(R.string.label_error);
            final String message = getResources().getString(descriptionID);
            final String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
            final String engMessage = Utils.getEnglishStringResource(descriptionID, ActivityBase.this);
            if (!isFinishing()) {
                AlertDialogBuilder builder = new AlertDialogBuilder(this, message, R.string.button_ok, buttonListener);				
                if (!PrintHand.getVendor().equals("denovix"))
	                builder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        openTroubleshooting(title, message, engTitle, engMessage);
	                        buttonListener.onClick(dialog, which);
	                    }
	                });
                builder.show();
            }
        }
    }

    /**
     * The title comes from getResultMessage and the body from getResultTypeMessage. OK and CANCEL
     * results show nothing. Any other result first closes the status dialog, and
     * ERROR_NO_CONNECTION opens the network settings dialog instead of an error dialog.
     */
    public void showErrorDialog(final com.torrofen.printservice.Result result) {
        final ResultType resultType = result.getType();
        final String type = getResultMessage(result, false);
        String typeMessage = getResultTypeMessage(resultType, false);
        final String engType = getResultMessage(result, true);
        String engTypeMessage = getResultTypeMessage(resultType, true);
        String message = resultType.getMessage();
        // A non-empty detail message is appended after a blank line. For example, body "X" with
        // detail "timeout" becomes "X \n\n" followed by the error_detailed label and " timeout".
        typeMessage += (!message.equals("") ? " \n\n" + getResources().getString(R.string.error_detailed) + " " + message : "");
        engTypeMessage += (!message.equals("") ? " \n\n" + Utils.getEnglishStringResource(R.string.error_detailed, ActivityBase.this) + " " + message : "");
        final String errorDesc = typeMessage;
        final String engErrorDesc = engTypeMessage;

        if (result != com.torrofen.printservice.Result.OK && result != com.torrofen.printservice.Result.CANCEL) {
            stopStatusDialog();
            if (resultType.equals(ResultType.ERROR_NO_CONNECTION)) {
                showNoConnectionDialog(result);
            } else {
                showErrorDialog(type, errorDesc, engType, engErrorDesc);
            }
        }
    }

    /**
     * The positive text defaults to OK when its id is 0. A Cancel button is added only if
     * showCancelButton is set, and a neutral button only when its listener is given (text also
     * defaults to OK).
     */
    public void showErrorDialog(final int descriptionID, final DialogInterface.OnClickListener positiveButton, final DialogInterface.OnClickListener neutralButton, final int positiveButtonStringId, final int neutralButtonStringId, final boolean showCancelButton) {
        final String title = getResources().getString(R.string.label_error);
        final String message = getResources().getString(descriptionID);
        final String engTitle = Utils.getEnglishStringResource(R.string.label_error, ActivityBase.this);
        final String engMessage = Utils.getEnglishStringResource(descriptionID, ActivityBase.this);
        if (!isFinishing()) {
            final AlertDialogBuilder builder = new AlertDialogBuilder(this, message, positiveButtonStringId != 0 ? positiveButtonStringId : R.string.button_ok, positiveButton, showCancelButton ? R.string.button_cancel : 0);
            builder.setIcon(R.drawable.ic_dialog_alert).setTitle(title);
            if (neutralButton != null) {
                builder.setNeutralButton(neutralButtonStringId != 0 ? neutralButtonStringId : R.string.button_ok, neutralButton);
            }
            // Troubleshooting uses the negative slot, so it is added only when no Cancel button is
            // there, and never for one vendor.
            if (!showCancelButton) {
            	if (!PrintHand.getVendor().equals("denovix"))
	                builder.setNegativeButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        openTroubleshooting(title, message, engTitle, engMessage);
	                    }
	                });
            }
            builder.show();
        }
    }

    /**
     * The shared builder for all string-based overloads: OK sits in the negative slot and just
     * cancels, and troubleshooting (left out for one vendor) opens the fragment with both language
     * versions. The back key also dismisses it.
     */
    private void showErrorDialog(final String title, final String message, final String engTitle, final String engMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBase.this);
        builder.setTitle(title).setMessage(message).setCancelable(true).setIcon(R.drawable.ic_dialog_alert);
        builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        if (!PrintHand.getVendor().equals("denovix"))
	        builder.setPositiveButton(R.string.troubleshooting, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                openTroubleshooting(title, message, engTitle, engMessage);
	            }
	        });
        builder.create().show();
    }
    
    /**
     * The fragment is shown under the tag "dialog" on the support fragment manager.
     */
    private void openTroubleshooting(String title, String message, String engTitle, String engMessage) {
        final DialogFragmentTroubleshooting troubleshooting = DialogFragmentTroubleshooting.newInstance(title, message, engTitle, engMessage);	        
        troubleshooting.show(getSupportFragmentManager(), "dialog");
    }
    
    /**
     * The prefix depends on the build flags and is followed by the app version, for example
     * "PH4Android " plus the version text for the main build.
     */
    public static String getUserAgent() {
    	return (PrintHand.hammermill ? "HM4Android " + Utils.getVersion(PrintHand.getContext()) :
    		(VendorChecks.isPartnerBuild() ? "H2P4Android " + Utils.getVersion(PrintHand.getContext()) : "PH4Android " + Utils.getVersion(PrintHand.getContext())));
    }
    
    public ContextType getContextType() {
    	return contextType;
    }
    
    /**
     * Writes the fixed version text to ".ver" in the external fonts folder, replacing any earlier
     * content; it is called only after the fonts pack is installed.
     */
    private void addFontsVersionFile() throws IOException {
    	File ver_file;
    	String fonts_pkg = "lib_extra_fonts";
    	String fonts_ver = "1.0.1";
    	ver_file = new File(PrintHand.getFilesDirExt(fonts_pkg), ".ver");
    	
    	PrintWriter pw = new PrintWriter(ver_file);
    	pw.print(fonts_ver);
    	pw.flush();
    	pw.close();
    }

    /**
     * Same as the three-argument form, using the device's own ABI.
     */
    public void installDrvLibPack(String dat, boolean cpuSpecific) throws Exception {
    	installDrvLibPack(dat, cpuSpecific, false);
    }

    /**
     * dat is a pipe-separated "name|version" string, with an optional third field naming a file to
     * make executable. The bundled asset "data/<zip>" is tried first. A missing asset, or any
     * other failure after it is reported, falls through to downloading from the mirrors.
     */
    @SuppressLint("Wakelock")
	public void installDrvLibPack(String dat, boolean cpuSpecific, boolean install_alt_lib) throws Exception {
        PowerManager.WakeLock wl = null;
        String[] dt = dat.split("\\|");
        // Which ABI is chosen depends on whether the pack name starts with "lib_" or "drv_".
        String abi = PrintHand.getPackAbi(this, dt[0].startsWith("lib_"), dt[0].startsWith("drv_"));
        // The alternate library swaps between the 32- and 64-bit variant of the same family; any
        // other ABI value is kept.
        if (install_alt_lib) {
        	if (abi.equals("arm_64"))
        		abi = "arm";
        	else if (abi.equals("arm"))
        		abi = "arm_64";
        	else if (abi.equals("x86"))
        		abi = "x86_64";
        	else if (abi.equals("x86_64"))
        		abi = "x86";
        }
        // Dots and dashes in the version become underscores, and the ABI is added only for
        // CPU-specific packs. For example, "lib_x|1.2-3" on arm gives "lib_x_1_2_3_arm.zip".
        String zn = dt[0] + "_" + dt[1].replaceAll("\\.", "_").replaceAll("\\-", "_") + (cpuSpecific ? "_" + abi : "") + ".zip";
        AssetManager am = getApplicationContext().getAssets();
        AssetFileDescriptor fd = null;
        try {
	        fd = am.openFd("data/"+zn);
	        fd.getFileDescriptor();
	        
	        // The asset's length is known, so percent progress can be computed; a successful
	        // install from the asset returns without downloading.
	        installDrvLibPack(dat, new ProgressStream(new BufferedInputStream(fd.createInputStream(), 4096), (int) fd.getLength()));
	        fd.close();
	        if (dt[0].equals("lib_extra_fonts")) addFontsVersionFile();
            return;
        } catch (FileNotFoundException e) {
        	// not bundled, download it below
        } catch (Exception ex) {
        	ex.printStackTrace();
        	UEH.reportThrowable(ex);
        	if (fd != null) try { fd.close(); } catch (IOException e) { e.printStackTrace(); }
        }
        
        try {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            // A screen-dim wake lock keeps the device awake during the download. If it cannot be
            // acquired, the install still goes ahead, and the finally block releases it.
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "PrintHand");
            wl.acquire();
        } catch (Exception ex) {
        	ex.printStackTrace();
        	UEH.reportThrowable(ex);
        }
        
        try {
			HttpTransportBase httpTransport = null;
	        
			// j indexes the mirror list and c counts extra full passes. With two mirrors the order
			// is 0, 1, then three more passes with a 500 ms pause before each, for at most eight
			// attempts.
			int c = 0;
			int j = 0;
			while (j <= DOWNLOAD_PATH_PREFIXES.length - 1) {
				try {
					String adress = DOWNLOAD_PATH_PREFIXES[j] + zn;
					
			        httpTransport = HttpTransportBase.getTransport(this);
			        httpTransport.setTimeout(15000);
			        httpTransport.setDoInput(true);
			        httpTransport.setDoOutput(false);
			        httpTransport.addRequestProperty("Connection", "close");
			        httpTransport.setUserAgent(getUserAgent());
			        httpTransport.get(adress);
			        httpTransport.getResponse();
			        if (!httpTransport.isHttpOk()) {
			        	if (j < DOWNLOAD_PATH_PREFIXES.length - 1) {
			        		j++;
			        		continue;
			        	} else if (c < 3) {
			        		j = 0;
			        		c++;
			        		Thread.sleep(500);
			        		continue;
			        	}
			        	// After the last attempt, a 404 becomes the server-unavailable message;
			        	// any other failure uses the response message, or "." when there is none.
			        	String msg = httpTransport.getResponseMessage();
		        		if (httpTransport.isHttpNotFound())
		        			throw new Exception(this.getString(R.string.error_server_unavailable));
		        		if (msg == null) msg = ".";
		        		throw new Exception(msg);
			        }
			        // ProgressStream skips progress updates when the length passed is -1.
			        installDrvLibPack(dat, new ProgressStream(httpTransport.getInputStream(), httpTransport.getContentLength()));
			        break;
				} catch (IOException ex) {
					if (j < DOWNLOAD_PATH_PREFIXES.length - 1) {
		        		j++;
					} else if (c < 3) {
		        		j = 0;
		        		c++;
		        		Thread.sleep(500);
					} else {
						if (ex.getMessage() == null) {
							throw new Exception(getResources().getString(R.string.error_data_transfer), ex);
						} else throw ex;
					}
				} finally {
					// Each attempt closes its own connection before the next one starts.
					if (httpTransport != null) {
						httpTransport.disconnect();
			        	httpTransport = null;
					}
				}
			}
        } finally {
            if (wl != null) try { wl.release(); } catch (Exception ex) { ex.printStackTrace(); UEH.reportThrowable(ex); }
        }
        // The loop ends only through break after a successful install or through a thrown
        // exception, so reaching this point means the downloaded pack was installed.
        if (dt[0].equals("lib_extra_fonts")) addFontsVersionFile();
    }

	/**
	 * Counts bytes as they are read and posts a percentage to the status dialog on the UI thread,
	 * but only when the whole percent changes. For example, with total 2000, 1000 bytes read posts
	 * 50 once.
	 */
	class ProgressStream extends BufferedInputStream {
		private int total;
		private int current;
		private int last;
		
		public ProgressStream(InputStream in, int total) throws IOException {
			super(in, 4096);
			this.total = total;
			this.current = 0;
			this.last = 0;
		}

		public int read() throws IOException {
			int z = super.read();
			if (z != -1) {
				current++;
				inform();
			}
			return z;
		}
		
		public int read(byte[] b) throws IOException {
			// Passes to the three-argument read so the bytes are counted in one place.
			return read(b, 0, b.length);
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			int count = super.read(b, off, len);
			if (count > 0) {
				current += count;
				inform();
			}
			return count;
		}
		
		private void inform() {
			if (total != -1) {
				// The product is computed as a long so large downloads do not overflow; 30,000,000
				// bytes times 100 would exceed the int range.
				final int n = (int) ((long) current * 100 / total);
				if (n != last) {
					last = n;
					runOnUiThread(new Runnable() {
						public void run() {
							updateStatusDialog(n);
						}
					});
				}
			}
		}
	}
    
	/**
	 * Each zip entry must start with "phone/" (internal folder) or "sdcard/" (external folder);
	 * everything else is skipped. After extraction, the optional third dat field names a file to
	 * mark executable, and the pack version is recorded.
	 */
	private void installDrvLibPack(final String dat, final InputStream dis) throws Exception {
        String[] dt = dat.split("\\|");

        ZipInputStream is = new ZipInputStream(dis);
        
        File bf_phone = PrintHand.getFilesDirInt(dt[0]);
        File bf_sdcard = PrintHand.getFilesDirExt(dt[0]);
        
        byte[] buf = new byte[4096];
        ZipEntry ze;
        File f;
        File root;
        while ((ze = is.getNextEntry()) != null) {
            String nm = ze.getName();
            // The prefix has to be followed by "/". For example, "phone/lib/a.so" becomes lib/a.so
            // under the internal folder, while "phonex/a" is skipped.
            if (nm.startsWith("phone")) {
                nm = nm.substring(5);
                if (nm.startsWith("/")) {
                    root = bf_phone;
                    f = new File(bf_phone, nm.substring(1));
                } else continue;
            } else
            if (nm.startsWith("sdcard")) {
                nm = nm.substring(6);
                if (nm.startsWith("/")) {
                    root = bf_sdcard;
                    f = new File(bf_sdcard, nm.substring(1));
                } else continue;
            } else continue;

            // skip entries that would resolve outside of their target directory
            if (!StorageUtils.isInside(root, f)) continue;

            // Files that already exist with the entry's timestamp are skipped, so reinstalling an
            // unchanged pack writes nothing.
            if (f.exists() && f.lastModified() == ze.getTime()) continue;
            if (!ze.isDirectory()) {
                // If extractEntry returns false, the install fails with the English archive-end
                // message.
                if (!StorageUtils.extractEntry(is, ze, f, buf)) throw new Exception(Utils.getEnglishStringResource(R.string.error_archive_end, ActivityBase.this));
            } else {
                if (!f.exists()) if (!f.mkdirs()) throw new Exception(Utils.getEnglishStringResource(R.string.error_cant_make_directory, ActivityBase.this) + " " + f.getAbsolutePath());
            }
            // Stamping the entry time is what lets the skip check above recognize the file next
            // time.
            f.setLastModified(ze.getTime());
        }
        
        if (dt.length > 2) {
            if (dt[2].length() > 0) {
                File lbf = new File(bf_phone, dt[2]);
                boolean fl = false;
                try {
                    // File.setExecutable is looked up by reflection because platforms before API 9
                    // do not have it; NoSuchMethodException then just means falling back.
                    Method m = lbf.getClass().getMethod("setExecutable", boolean.class);
                    fl = (Boolean) m.invoke(lbf, true);
                } catch (NoSuchMethodException ex) {
                    // it's OK
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CrashReporter.report(ex);
                }
                // Used when reflection is missing or returned false: the octal mode gives a
                // regular file read, write and execute rights for everyone, and -1 leaves owner
                // and group as they are.
                if (!fl) FileUtils.setPermissions(lbf.getAbsolutePath(), 0100777, -1, -1);
            }
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Saves the version under the pack name, for example "lib_x" mapped to "1.2-3", in the
        // default preferences.
        editor.putString(dt[0], dt[1]);
        editor.commit();
    }
    
    protected void showK2RenderError(int error) {
        // 65: the rendered file turned out to be HTML
        if (error == 65) {
            showErrorDialog(R.string.error_file_open, R.string.error_file_is_html);
        } else {
	        // Any other code is shown in the rendering error together with a support address
	        // chosen by the build flags.
	        showErrorDialogWithFormatAndEmail(R.string.error_rendering, Integer.toString(error), (!PrintHand.hammermill && !VendorChecks.isPartnerBuild() ? R.string.email_ph : R.string.email_hm));
        }
        // Local Error types give these reports their own class names.
        class K2RenderError extends Error { 
			private static final long serialVersionUID = 1L;
			public K2RenderError(String detailMessage) {
                super(detailMessage);
            }
        }
        // Codes below 0x01000000 are reported with only the code. Higher codes use the subclass
        // and carry the result of interesting() and the install state of several packages.
        if (error < 0x01000000) {
	        UEH.reportThrowable(new K2RenderError(Integer.toString(error)));
        } else { // error >= 0x01000000
        	String info = "resigned: " + interesting() + "; ";
        	info += "Blackmart: " + isPackageExisted("org.blackmart.market") + "; ";
        	info += "Freedom: " + isPackageExisted("cc.cz.madkite.freedom") + "; ";
        	info += "LuckyPatcher: " + isPackageExisted("com.dimonvideo.luckypatcher") + "; ";
        	info += "LuckyPatcher modified: " + isPackageExisted("com.android.protips") + "; system: " + isPackageSystem("com.android.protips");
        	
	        class K2RenderErrorCracked extends K2RenderError { 
				private static final long serialVersionUID = 2L;
				public K2RenderErrorCracked(String detailMessage) {
	                super(detailMessage);
	            }
	        }
	        UEH.reportThrowable(new K2RenderErrorCracked(Integer.toString(error)), info);
        }
    }

	/**
	 * True when the package manager knows the package, false only on NameNotFoundException.
	 */
	private boolean isPackageExisted(String targetPackage) {
		PackageManager packageManager = getPackageManager();
		try {
			packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * False when the package is absent; otherwise it checks the system flag in the package's
	 * application info.
	 */
	private boolean isPackageSystem(String targetPackage) {
		PackageManager packageManager = getPackageManager();
		PackageInfo info;

		try {
			info = packageManager.getPackageInfo(targetPackage,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1;
	}
	
    /**
     * Starts from resultType.toString() and replaces it for four Result constants. When English is
     * asked for and the current language is not "en", the app-wide locale is switched to "en" for
     * the lookup and then restored.
     */
    public String getResultMessage(com.torrofen.printservice.Result result, boolean english) {
        ResultType resultType = result.getType();
        String type = resultType.toString();

        final String oldLocale = getResources().getConfiguration().locale.getLanguage();
        if (english && !oldLocale.equals("en"))
            PrintHand.setLocale("en");

        Resources resources = getResources();
        switch (result) {
        case DISCOVER_ERROR:
            type = resources.getString(R.string.error_discover);
            break;
        case PRINTING_ERROR:
            type = resources.getString(R.string.error_printing);
            break;
        case SETUP_ERROR:
            type = resources.getString(R.string.error_setup);
            break;
        case SCAN_ERROR:
            type = resources.getString(R.string.error_scanning);
            break;
        default:
            break;
        }
        
        if (english && !oldLocale.equals("en"))
            PrintHand.setLocale(oldLocale);

        return type;
    }

    /**
     * Maps each known ResultType to a resource string, using the same temporary English locale
     * switch as getResultMessage. EMPTY uses the type's own message, and unlisted types fall back
     * to toString().
     */
    public String getResultTypeMessage(final ResultType resultType, final boolean english) {
        String typeMessage = "";
        String oldLocale = getResources().getConfiguration().locale.getLanguage();
        if (english && !oldLocale.equals("en")) PrintHand.setLocale("en");


        Resources resources = getResources();

        switch (resultType) {
        case ERROR_ETHERNET:
            typeMessage = resources.getString(R.string.error_ethernet);
            break;
        case ERROR_BLUETOOTH:
            typeMessage = resources.getString(R.string.error_bluetooth);
            break;
        case ERROR_CLOUD:
            typeMessage = resources.getString(R.string.error_cloud);
            break;
        case ERROR_CLOUD_AUTHORIZATION_FAILED:
            typeMessage = resources.getString(R.string.error_cloud_authorization_failed);
            break;
        case ERROR_SMB:
            typeMessage = resources.getString(R.string.error_smb);
            break;
        case ERROR_TRANSPORT:
            typeMessage = resources.getString(R.string.error_transport);
            break;
        case ERROR_DRIVER:
            typeMessage = resources.getString(R.string.error_driver);
            break;
        case ERROR_LIBRARY_PACK_NOT_INSTALLED:
            typeMessage = resources.getString(R.string.error_library_pack_not_installed);
            break;
        case ERROR_LIBRARY_PACK_INSTALLATION:
            typeMessage = resources.getString(R.string.error_library_pack_installation);
            break;
        case ERROR_INTERNAL:
            typeMessage = resources.getString(R.string.error_internal);
            break;
        case ERROR_PRINTER_OFF_NETWORK_UNREACHABLE:
            typeMessage = resources.getString(R.string.error_printer_off);
            break;
        case ERROR_UNAUTHORIZED:
            typeMessage = resources.getString(R.string.error_unauthorized);
            break;
        case ERROR_PRINTER_UNSUPPORTED:
            typeMessage = resources.getString(R.string.error_printer_unsupported);
            break;
        case ERROR_OUT_OF_MEMORY_PAGE_SIZE_TOO_LARGE:
            typeMessage = resources.getString(R.string.error_out_of_memory_page_size_too_large);
            break;
        case ERROR_NO_CONNECTION:
            typeMessage = resources.getString(R.string.wizard_text_no_internet);
            break;
        case EMPTY:
            typeMessage = resultType.getMessage();
            break;
        case ERROR_SCANNING:
            typeMessage = resources.getString(R.string.error_scanning);
            break;
        case ERROR_N5_PRINTER_NOT_READY:
            typeMessage = resources.getString(R.string.error_n5_not_ready);
            break;
        default:
            typeMessage = resultType.toString();
            break;
        }

        if (english && !oldLocale.equals("en")) PrintHand.setLocale(oldLocale);

        return typeMessage;
    }

    /**
     * For one vendor, this shows only a plain OK dialog.
     */
    private void showNoConnectionDialog(com.torrofen.printservice.Result result) {
		if (PrintHand.getVendor().equals("enginasion")) {
	        new AlertDialog.Builder(ActivityBase.this)
	        .setTitle(R.string.error_setup)
	        .setMessage(R.string.wizard_text_no_internet)
	        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
	        .create().show();
		} else {

			final ResultType resultType = result.getType();
        final String type = getResultMessage(result, false);
        final String typeMessage = getResultTypeMessage(resultType, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityBase.this);
        builder.setTitle(type).setMessage(typeMessage).setCancelable(true);
        builder.setPositiveButton(getResources().getString(R.string.radiobutton_switch_wifi_on), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // The roaming settings button is added only when an activity resolves the intent; starting
        // an unresolved intent would throw ActivityNotFoundException.
        final Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
        if (intent.resolveActivity(getPackageManager()) != null) {
            builder.setNeutralButton(getResources().getString(R.string.button_switch_network_connection_on), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(intent);
                }
            });
		} 
        builder.create().show();
		}
    }
	
	
	/**
	 * Name, caption, description, link and picture are chosen by the build flags. The native share
	 * dialog is used when available and tracked by uiHelper so its result comes back through
	 * onActivityResult. Otherwise the web feed dialog is used, opening a session with login UI
	 * first if none is open.
	 */
	public void shareOnFacebook() {
		String name = getString(PrintHand.hammermill ? R.string.app_name_hm_full : (VendorChecks.isPartnerBuild() ? R.string.app_name_h2p : R.string.app_full_name));
		String caption = getString(R.string.button_install) + " " + getString(PrintHand.hammermill ? R.string.app_name_hm : (VendorChecks.isPartnerBuild() ? R.string.app_name_h2p : R.string.app_name));
		String description = getString(PrintHand.hammermill ? R.string.label_fb_share_text_hm : (VendorChecks.isPartnerBuild() ? R.string.label_fb_share_text_h2p : R.string.label_fb_share_text));
		String link = PrintHand.hammermill ? "http://www.paper-partner.example/mobileprint" : (VendorChecks.isPartnerBuild() ? "http://www.paper-group.example/apps/mobile-printing-app.html" : "http://www.vendor-downloads.example/download.php");
		String picture = PrintHand.hammermill ? "http://vendor-downloads.example/images/icon512x512_hm.png" : (VendorChecks.isPartnerBuild() ? "http://vendor-downloads.example/images/icon512x512_h2p.png" : "http://vendor-downloads.example/images/icon512x512.png");
	    if (FacebookDialog.canPresentShareDialog(getApplicationContext(), 
	            FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
	        FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(ActivityBase.this)
	            .setName(name)
	            .setCaption(caption)
	            .setDescription(description)
	            .setLink(link)
	            .setPicture(picture)
	            .build();
	        uiHelper.trackPendingDialogCall(shareDialog.present());
	    } else {
	    	final Bundle params = new Bundle();
	    	params.putString("name", name);
	    	params.putString("caption", caption);
	    	params.putString("description", description);
	    	params.putString("link", link);
	    	params.putString("picture", picture);
	
	        Session session = Session.getActiveSession();
	        if (session != null && session.isOpened()) {
	        	// Feed dialog
	        	feedDialog(params);
	        } else {
	            Session.openActiveSession(ActivityBase.this, true, new Session.StatusCallback() {
	            	public void call(Session session,
	                       SessionState state, Exception exception) {
	                	if (session.isOpened()) {
	                		// Feed dialog
	                		feedDialog(params);
	                	}
	            	}
	            });
	        }
	    }
	}
	
	/**
	 * Builds the web feed dialog on the active session; a toast appears only when a post_id comes
	 * back, so closing the dialog or an error stays silent.
	 */
	private void feedDialog(Bundle params) {
        WebDialog feedDialog = (
                new WebDialog.FeedDialogBuilder(ActivityBase.this, Session.getActiveSession(), params))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    public void onComplete(Bundle values,
                        FacebookException error) {
	                    if (error == null) {
	                        final String postId = values.getString("post_id");
                            if (postId != null) {
                    	        Toast.makeText(getApplicationContext(), R.string.label_post_shared, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                })
                .build();
        feedDialog.show();
	}
	

    /**
     * When discovery finishes and the premium preference for this package is false, shows the
     * welcome_text stored in the "SLS" preferences, if any. The dialog is posted to the UI thread
     * because dialogs have to be built there.
     */
    private ISLSCallback slsCallback = new ISLSCallback() {
        public void serviceDiscovered() {
            // welcome text
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext());
        	boolean premium = prefs.getBoolean("premium" + PrintHand.getContext().getPackageName(), false);
            if (!premium) {
                SharedPreferences sharedPreferences = PrintHand.getContext().getSharedPreferences("SLS", Context.MODE_PRIVATE);
                final String welcome = sharedPreferences.getString("welcome_text", null);
                if (welcome != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
							try {
								AlertDialogBuilder builder = new AlertDialogBuilder(ActivityBase.this, welcome, R.string.button_ok, new DialogInterface.OnClickListener() {
								            public void onClick(DialogInterface dialog, int which) {
								                dialog.cancel();
								            }
								        }, 0);
								builder.setIcon(android.R.drawable.ic_dialog_info)
				                       .setTitle(R.string.label_congratulations)
				                       .show();
							} catch (Exception e) {
								UEH.reportThrowable(e);
								e.printStackTrace();
							}
                        }
                    });
                }
            }
        }
    };
}
