package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.happy2print.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.dialog.PrintPagesDialog;
import com.torrofen.printservice.TestEngine;
import com.torrofen.printservice.testprinter.StandInPrinter;
import com.torrofen.standin.FacebookStandIn;
import com.torrofen.standin.SignInStandIn;
import com.torrofen.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the cloud source tests share: the stand-in servers' certificate, which only the tests
 * trust, the host settings that point the services at the stand-ins, and the user's steps from
 * the dashboard to the stand-in printer.
 */
final class CloudStandIns implements Closeable {

	/**
	 * The stand-in servers' TLS context.
	 */
	final SSLContext tls;
	private final SSLSocketFactory previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final Map<String, String> hosts = new HashMap<String, String>();

	/**
	 * The stand-in printer, taking RAW jobs.
	 */
	final StandInPrinter printer;
	private final List<StandInServer> servers = new ArrayList<StandInServer>();

	/**
	 * From here on, HTTPS connections trust the stand-ins' certificate (and no other); the
	 * stand-in printer writes what it receives to output.
	 */
	CloudStandIns(File output) throws Exception {
		printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, output);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = CloudStandIns.class.getResourceAsStream("/standin-tls.p12")) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/**
	 * Points the host setting of each named host at the server, which runs until close.
	 */
	<T extends StandInServer> T point(T server, String... names) {
		servers.add(server);
		for (String name : names) {
			host(name, server.getAddress());
		}
		return server;
	}

	/**
	 * Sets the host setting of the named host until close.
	 */
	void host(String name, String value) {
		String previous = System.setProperty("host." + name, value);
		if (!hosts.containsKey(name)) {
			hosts.put(name, previous);
		}
	}

	/**
	 * Starts the app's Facebook SDK on the stand-in and signed out, as a new install has it. The
	 * app gives the SDK its domain from the host setting facebook.com as it starts. The SDK keeps
	 * its state in plain statics, which Robolectric does not reset: a token that an earlier
	 * sign-in in this JVM left current makes the LoginButton sign out instead of in, and the SDK
	 * keeps the domain of whatever start came last.
	 */
	void startFacebook(FacebookStandIn facebook) {
		String domain = "standin@" + facebook.getAddress();
		host("facebook.com", domain);
		Application app = RuntimeEnvironment.getApplication();
		// Android grants the manifest's INTERNET permission at install, Robolectric doesn't
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		app.onCreate();
		LoginManager.getInstance().logOut();
		assertEquals(domain, FacebookSdk.getFacebookDomain());
	}

	/**
	 * Checks that the SDK's sign-in went through: its current token is one the sign-in stand-in
	 * gave.
	 */
	static void signedInToFacebook(SignInStandIn signIn) {
		AccessToken token = AccessToken.getCurrentAccessToken();
		assertTrue("the Facebook SDK holds no token of the stand-in's: " + token, token != null && signIn.isValid(token.getToken()));
	}

	@Override
	public void close() throws IOException {
		printer.close();
		for (StandInServer server : servers) {
			server.close();
		}
		for (Map.Entry<String, String> host : hosts.entrySet()) {
			if (host.getValue() == null) {
				System.clearProperty("host." + host.getKey());
			} else {
				System.setProperty("host." + host.getKey(), host.getValue());
			}
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
	}

	/**
	 * Starts the app from the launcher with the stand-in printer as the current printer, and taps
	 * the dashboard button of the source type; returns the screen that opens.
	 */
	Activity openSource(String type) throws Exception {
		AppStart.newProcess();
		TestEngine.setUp(PrintHand.printersManager, TestEngine.zebraPrinter(printer.getPort()), "Zebra (CPCL)");
		ActivityMain main = AppStart.start(AppStart.launcherIntent());
		main.findViewById(R.id.btn_holder).findViewWithTag(type).performClick();
		return next(main);
	}

	/**
	 * Builds the activity that activity started last and lets it show.
	 */
	static Activity next(Activity activity) throws Exception {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(activity.getClass().getSimpleName() + " started nothing", intent);
		return build(intent);
	}

	private static Activity build(Intent intent) throws Exception {
		return controller(intent).get();
	}

	private static ActivityController<? extends Activity> controller(Intent intent) throws Exception {
		return controller(intent, null);
	}

	/**
	 * Builds and shows the activity of intent, which caller (if any) started for a result.
	 */
	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> controller(Intent intent, Activity caller) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		if (caller != null) {
			shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		}
		controller.setup();
		AppStart.idle();
		return controller;
	}

	/**
	 * Where the user signs in.
	 */
	enum Page {
		/** Nowhere: the sign-in screen decides by itself. */
		NONE,
		/** On a web page in the sign-in screen's WebView. */
		WEB_VIEW,
		/** On a web page in a dialog over the sign-in screen. */
		DIALOG,
		/** On a web page in the browser, which a screen of the service's SDK opens and which sends the browser back to that screen. */
		BROWSER
	}

	/**
	 * Taps the host's sign-in button, lets the user agree on the page, and returns the sign-in
	 * screen's result to the host once it finishes.
	 */
	static void signIn(Activity host, int button, Page page) throws Exception {
		host.findViewById(button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertNotNull("no sign-in screen", request);
		ActivityController<? extends Activity> signIn = controller(request.intent, host);
		if (page == Page.WEB_VIEW) {
			WebView web = (WebView) signIn.get().findViewById(R.id.cloudapi_web_oauth);
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(shadowOf(web).getLastLoadedUrl()));
		} else if (page == Page.DIALOG) {
			WebView web = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			// The page's host, built as a URI's, holds the domain setting's "@" and ":" encoded,
			// where a browser would stop: asked with them as they are set.
			Uri dialog = Uri.parse(shadowOf(web).getLastLoadedUrl());
			String address = dialog.buildUpon().encodedAuthority(dialog.getAuthority()).build().toString();
			shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect(address));
		} else if (page == Page.BROWSER) {
			ActivityController<? extends Activity> sdk = controller(shadowOf(signIn.get()).getNextStartedActivity());
			Intent browser = shadowOf(sdk.get()).getNextStartedActivity();
			sdk.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect(browser.getDataString()))));
			AppStart.waitUntilFinishing(sdk.get());
			signIn.pause().resume();
		}
		AppStart.waitUntilFinishing(signIn.get());
		shadowOf(host).receiveResult(request.intent, shadowOf(signIn.get()).getResultCode(), shadowOf(signIn.get()).getResultIntent());
		AppStart.idle();
	}

	/**
	 * The first WebView in the view tree, or null.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = webView(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	/**
	 * Asks for the page as a browser does, and returns where the page sends the browser on to.
	 */
	private static String redirect(String page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	/**
	 * Waits until the screen's file list shows count rows, and returns it.
	 */
	static ListView fileList(final Activity screen, final int count) throws Exception {
		waitFor("a list of " + count, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) screen.findViewById(android.R.id.list);
				return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/**
	 * The texts of the list's rows.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(String.valueOf(AppStart.texts(adapter.getView(i, null, list))));
		}
		return rows;
	}

	/**
	 * Taps the list's row, waits for the preview it opens and prints all of its pages from there;
	 * returns when the stand-in printer has the job.
	 */
	void printRow(Activity screen, ListView list, int row) throws Exception {
		print(openRow(screen, list, row));
	}

	/**
	 * Taps the list's row and returns the screen it opens.
	 */
	static Activity openRow(Activity screen, ListView list, int row) throws Exception {
		final ShadowActivity shadow = shadowOf(screen);
		shadow.clearNextStartedActivities();
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		final Intent[] started = new Intent[1];
		waitFor("a screen for the row", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				started[0] = shadow.getNextStartedActivity();
				return started[0] != null;
			}
		});
		return build(started[0]);
	}

	/**
	 * Prints all pages of the preview to the stand-in printer, as a paying user; returns when the
	 * printer has the job.
	 */
	void print(Activity preview) throws Exception {
		PrintHand.setPremium(true);
		preview.findViewById(R.id.button_print).performClick();
		AppStart.idle();
		PrintPagesDialog dialog = (PrintPagesDialog) ((android.support.v4.app.FragmentActivity) preview).getSupportFragmentManager().findFragmentByTag("dialog");
		assertNotNull("no print dialog", dialog);
		((RadioButton) dialog.getDialog().findViewById(R.id.print_all)).setChecked(true);
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the job at the printer", new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return printer.waitForJobs(1, 10);
			}
		});
	}

	/**
	 * Runs the main looper until the condition holds, for at most 30 seconds.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			AppStart.idle();
			Thread.sleep(20);
		}
	}
}
