package com.torrofen.printhand;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.happy2print.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhandutils.settings.SettingsResolver;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.TestEngine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher's intent to ActivityMain, which opens the splash
 * for a result; the splash runs until it finishes and its result goes back to ActivityMain.
 */
final class AppStart {

	/**
	 * The splash's result code in the last start, or null when no splash was opened.
	 */
	static Integer splashResult;

	/**
	 * Keeps the engine's network discovery on loopback (no broadcast to other interfaces, no
	 * IPv6 multicast) and short.
	 */
	static final SettingsResolver LOOPBACK = new SettingsResolver() {
		@Override
		public Object resolve(String key, Object value) {
			if ("discover_address".equals(key)) return "127.0.0.1";
			if ("discover_ipv6".equals(key)) return false;
			if ("timeout_discover".equals(key)) return 1500;
			return value;
		}
	};

	/**
	 * A new process as far as the app's statics go (Robolectric keeps them between tests): not
	 * initialised, with an engine made as PrintHand makes it but discovering on loopback only.
	 */
	static void newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		PrintHand.serviceLocator = null;
		PrintHand.printersManager = new PrintersManager(app, PrintHand.printingContext, LOOPBACK);
		// Android hands an app without restrictions an empty bundle; Robolectric's shadow, null.
		restrict(new Bundle());
		// SMB browsing (jcifs) asks for NetBIOS names on loopback only, and briefly.
		jcifs.Config.setProperty("jcifs.netbios.baddr", "127.0.0.1");
		jcifs.Config.setProperty("jcifs.netbios.retryTimeout", "500");
	}

	/**
	 * Sets the restrictions the device administrator gives the app.
	 */
	static void restrict(Bundle restrictions) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);
	}

	/**
	 * Makes the Zebra that the stand-in printer on port plays the current printer, set up as the
	 * app sets up a printer found on the network: its matched driver, through its RAW transport.
	 */
	static void useStandInPrinter(int port) throws InterruptedException {
		assertEquals(Result.OK, TestEngine.setUp(PrintHand.printersManager, TestEngine.zebraPrinter(port), "Zebra (CPCL)"));
	}

	static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertNotNull("no launcher activity", intent);
		return intent;
	}

	/**
	 * Creates ActivityMain with intent and, when it opens the splash, runs the splash until it
	 * finishes and delivers its result.
	 */
	static ActivityMain start(Intent intent) throws InterruptedException {
		ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intent).setup().get();
		splashResult = null;
		ShadowActivity.IntentForResult forSplash = shadowOf(main).getNextStartedActivityForResult();
		if (forSplash != null && ActivitySplash.class.getName().equals(forSplash.intent.getComponent().getClassName())) {
			ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, forSplash.intent).setup().get();
			waitUntilFinishing(splash);
			splashResult = shadowOf(splash).getResultCode();
			shadowOf(main).receiveResult(forSplash.intent, splashResult, shadowOf(splash).getResultIntent());
			idle();
		}
		return main;
	}

	/**
	 * Runs the main looper, to which the activity's threads post, until the activity finishes.
	 */
	static void waitUntilFinishing(android.app.Activity activity) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertTrue(activity.getClass().getSimpleName() + " did not finish", activity.isFinishing());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The labels of the dashboard's source buttons, in order.
	 */
	static List<String> sourceButtons(ActivityMain main) {
		List<String> labels = new ArrayList<String>();
		ViewGroup holder = (ViewGroup) main.findViewById(R.id.btn_holder);
		for (int i = 0; i < holder.getChildCount(); i++) {
			View button = holder.getChildAt(i);
			if (button instanceof DashboardButton && button.getVisibility() == View.VISIBLE) {
				labels.add(texts(button).get(0));
			}
		}
		return labels;
	}

	/**
	 * The welcome dialog ActivityMain offers, or null.
	 */
	static WelcomeDialog welcomeDialog(ActivityMain main) {
		idle();
		Fragment dialog = main.getSupportFragmentManager().findFragmentByTag("dialog");
		return dialog instanceof WelcomeDialog ? (WelcomeDialog) dialog : null;
	}

	/**
	 * The texts of the visible TextViews in view, in layout order.
	 */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		collectTexts(view, texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}

	private AppStart() {
	}
}
