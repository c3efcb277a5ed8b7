package com.torrofen.printhand;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivitySplash;
import com.torrofen.printhandutils.settings.SettingsResolver;
import com.torrofen.printservice.PrintersManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does: the launcher intent, then the splash that ActivityMain opens
 * for a result, run until it finishes, and its result handed back to ActivityMain.
 */
final class AppStart {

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
	 * A new process as far as the app's statics go: not initialised, with a fresh engine made as
	 * PrintHand makes it, its discovery kept on loopback.
	 */
	static void newProcess() {
		Application app = RuntimeEnvironment.getApplication();
		PrintHand.serviceLocator = null;
		PrintHand.printersManager = new PrintersManager(app, PrintHand.printingContext, LOOPBACK);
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
	static ActivityController<ActivityMain> start(Intent intent) throws InterruptedException {
		ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class, intent).setup();
		ShadowActivity.IntentForResult forSplash = shadowOf(main.get()).getNextStartedActivityForResult();
		if (forSplash != null && ActivitySplash.class.getName().equals(forSplash.intent.getComponent().getClassName())) {
			ActivitySplash splash = runSplash(forSplash.intent);
			shadowOf(main.get()).receiveResult(forSplash.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
			idle();
		}
		return main;
	}

	/**
	 * Runs the splash until it finishes: its threads post to the main looper, which runs here.
	 */
	static ActivitySplash runSplash(Intent intent) throws InterruptedException {
		ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup();
		long end = System.currentTimeMillis() + 30000;
		while (!splash.get().isFinishing() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertTrue("the splash did not finish", splash.get().isFinishing());
		return splash.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AppStart() {
	}
}
