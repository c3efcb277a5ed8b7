/*
 * Checks start-up rules through Robolectric, with every test beginning with AppStart.newProcess.
 * One test sends a licence text to the activity the manifest resolves and expects a result code
 * and no premium flag. Another answers a Play licensing check with a refusal through a bound
 * binder. The rest apply restrictions, a connected Wi-Fi network, the don't-ask preference, or a
 * PDF printer selected between two starts, then read AppStart.splashResult, the welcome dialog and
 * the main activity's source buttons.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.printhand.licensing.LicenseResultListener;
import com.torrofen.printhand.licensing.LicensingService;
import com.torrofen.printhand.ui.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the program's start rests on: the licence stays refused, the dashboard shows the
 * sources the device allows, and the splash sets up printers only when none is known.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

	/**
	 * Application context, used for the package manager, system services and default preferences.
	 */
	private Context app;

	@Before
	public void newProcess() {
		app = RuntimeEnvironment.getApplication();
		AppStart.newProcess();
	}

	@Test
	public void licenceKeySentToMainIsRefused() throws Exception {
		// The intent names only the package, so the package manager resolves it by its action and
		// its text/license type. The resolved class is then set explicitly, so AppStart.start
		// launches exactly that activity.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/license").setPackage(app.getPackageName())
				.putExtra(Intent.EXTRA_TEXT, "not-a-licence").putExtra("return", true);
		// delivered where the manifest routes it
		ActivityInfo target = app.getPackageManager().resolveActivity(send, 0).activityInfo;
		assertEquals(ActivityMain.class.getName(), target.name);
		send.setClassName(target.packageName, target.name);
		// The server object is closed once the activity has finished and its result code has been
		// read. Premium is checked afterwards, both in memory and in the preference keyed by
		// "premium" plus the package name.
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			ActivityMain main = AppStart.start(send);
			AppStart.waitUntilFinishing(main);
			assertEquals(2989, shadowOf(main).getResultCode());
		}
		assertFalse(PrintHand.isPremium());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("premium" + app.getPackageName(), false));
	}

	@Test
	public void playLicensingRefusalLeavesAppUnactivated() throws Exception {
		// A one-element array lets the anonymous stub record the call, because a local variable
		// used inside it must be effectively final.
		final boolean[] asked = new boolean[1];
		ComponentName licensing = new ComponentName("com.android.vending", "com.android.vending.licensing.LicensingService");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// Registering the service and an intent filter for the licensing interface lets an
		// implicit bind resolve, and the shadow application then hands back the stub below for
		// that component.
		packages.addServiceIfNotPresent(licensing);
		packages.addIntentFilterForService(licensing, new IntentFilter("com.android.vending.licensing.ILicensingService"));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(licensing, new LicensingService.Stub() {
			@Override
			public void checkLicense(long nonce, String packageName, LicenseResultListener listener) throws RemoteException {
				asked[0] = true;
				// Answers synchronously inside checkLicense, with null signed data and a null
				// signature.
				listener.onLicenseResult(1, null, null); // not licensed
			}

			@Override
			public IBinder asBinder() {
				// The stub serves as its own binder, as generated AIDL stubs do.
				return this;
			}
		});

		ActivityMain main = AppStart.start(AppStart.launcherIntent());

		assertTrue("the splash did not ask the licensing service", asked[0]);
		assertFalse(PrintHand.isPremium());
		// splashResult is an Integer, so the cast unboxes it. The refusal must still let the
		// splash end with RESULT_CANCELED and leave the Files source shown.
		assertEquals(Activity.RESULT_CANCELED, (int) AppStart.splashResult);
		assertTrue(AppStart.sourceButtons(main).contains("Files"));
	}

	@Test
	public void sourcesTheAdministratorRestrictsHaveNoButton() throws Exception {
		Bundle restrictions = new Bundle();
		// Setting sourceImages and sourceWeb to true must hide the Gallery and Web Pages buttons,
		// while Files stays.
		restrictions.putBoolean("sourceImages", true);
		restrictions.putBoolean("sourceWeb", true);
		AppStart.restrict(restrictions);
		AppStart.start(AppStart.launcherIntent());

		// the dashboard applies the restrictions it receives on the following start
		List<String> sources = AppStart.sourceButtons(AppStart.start(AppStart.launcherIntent()));

		assertTrue(sources.contains("Files"));
		assertFalse(sources.contains("Gallery"));
		assertFalse(sources.contains("Web Pages"));
	}

	@Test
	public void onWifiSplashDiscoversAndOffersNoSetupWhenNoPrinterAnswers() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes a connected Wi-Fi network the active one. No printer is set up in this test, so
		// discovery has nothing to find, and the splash must end with 96 and no welcome dialog.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		ActivityMain main = AppStart.start(AppStart.launcherIntent());

		assertEquals(96, (int) AppStart.splashResult);
		assertNull(AppStart.welcomeDialog(main));
	}

	@Test
	public void dontAskAgainSuppressesWelcomeDialog() throws Exception {
		// commit() writes synchronously, so the flag is stored before the start reads it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DontAskSetupPrinter", true).commit();

		ActivityMain main = AppStart.start(AppStart.launcherIntent());

		assertEquals(Activity.RESULT_CANCELED, (int) AppStart.splashResult);
		assertNull(AppStart.welcomeDialog(main));
	}

	@Test
	public void relaunchWithPrinterSetUpSkipsSplash() throws Exception {
		// The first start runs the splash. Selecting the PDF printer afterwards gives the manager
		// a current printer, so the second start must leave splashResult null and show no welcome
		// dialog.
		AppStart.start(AppStart.launcherIntent());
		PrintHand.printersManager.selectPdfPrinter();

		ActivityMain main = AppStart.start(AppStart.launcherIntent());

		assertNull(AppStart.splashResult);
		assertNotNull(PrintHand.printersManager.getCurrentPrinter());
		assertNull(AppStart.welcomeDialog(main));
		assertTrue(AppStart.sourceButtons(main).contains("Files"));
	}
}
