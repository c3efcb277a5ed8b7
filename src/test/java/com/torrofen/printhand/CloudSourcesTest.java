package com.torrofen.printhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evernote.client.android.login.EvernoteLoginFragment;
import com.happy2print.premium.R;
import com.squareup.picasso.PicassoProvider;
import com.sun.net.httpserver.HttpExchange;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printservice.EngineJobsTest;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.standin.AdobeStorageStandIn;
import com.torrofen.standin.BoxStandIn;
import com.torrofen.standin.CloudPrintStandIn;
import com.torrofen.standin.DriveStandIn;
import com.torrofen.standin.DropboxStandIn;
import com.torrofen.standin.FacebookStandIn;
import com.torrofen.standin.GmailStandIn;
import com.torrofen.standin.OneDriveStandIn;
import com.torrofen.standin.SignInStandIn;
import com.torrofen.standin.SugarSyncStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each cloud source from its dashboard button: sign-in on the stand-in sign-in service, the
 * listing of the two files the test gives the storage stand-in, and one of them printed from its
 * preview on the stand-in printer. Conscrypt is left out: the JDK's TLS serves the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class CloudSourcesTest {

	/**
	 * One button id serves both states: assertSignedOut expects it to read label_sign_in once
	 * signed out, so tests click it to start a sign-in even though its id names the logout.
	 */
	private static final int SIGN_IN = R.id.button_cloud_storage_logout;

	/**
	 * Each test gets a new folder; twoImages, the message folders and the files passed to
	 * CloudStandIns all come from it, so nothing carries over from one test to the next.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void boxSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "www.box.com");
			standIns.point(new BoxStandIn(standIns.tls, signIn, twoImages()), "api.box.com");
			Activity screen = standIns.openSource("box");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			listsAndPrints(standIns, screen);
		}
	}

	@Test
	public void oneDriveSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "login.live.com");
			standIns.point(new OneDriveStandIn(standIns.tls, signIn, twoImages()), "api.onedrive.com");
			Activity screen = standIns.openSource("skydrive");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			listsAndPrints(standIns, screen);
		}
	}

	@Test
	public void dropboxSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls));
			standIns.point(new DropboxStandIn(standIns.tls, signIn, twoImages()), "www.dropbox.com", "api.dropboxapi.com",
					"content.dropboxapi.com");
			Activity screen = standIns.openSource("dropbox");
			// Unlike most sources here, Dropbox signs in through Page.BROWSER rather than a
			// WebView.
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.BROWSER);
			listsAndPrints(standIns, screen);
		}
	}

	@Test
	public void googleDriveSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com");
			standIns.point(new DriveStandIn(standIns.tls, signIn, twoImages()), "www.googleapis.com");
			Activity screen = standIns.openSource("google_docs");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			listsAndPrints(standIns, screen);
		}
	}

	/**
	 * Gmail prints a conversation from the picture its WebView draws, which Robolectric's WebView
	 * does not draw: the path runs up to the conversation shown.
	 */
	@Test
	public void gmailSignsInListsAndOpensConversation() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com");
			// The messages get their own folder, apart from the images made by twoImages.
			File messages = folder.newFolder();
			for (String subject : new String[] { "Invoice", "Tickets" }) {
				// The Invoice body reads "Invoice attached.", which is the text the wait below
				// looks for in the conversation's page.
				Files.write(new File(messages, subject + ".eml").toPath(), ("From: Alice <alice@example.com>\nTo: me@example.com\n"
						+ "Date: Mon, 01 Jun 2020 10:00:00 GMT\nSubject: " + subject + "\n\n" + subject + " attached.\n").getBytes("UTF-8"));
			}
			standIns.point(new GmailStandIn(standIns.tls, signIn, messages, "me@example.com"), "www.googleapis.com");
			Activity screen = standIns.openSource("gmail");
			CloudStandIns.signIn(screen, R.id.button_account, CloudStandIns.Page.WEB_VIEW);
			// The expected row count is 2, one row for each message file written above.
			ListView list = CloudStandIns.fileList(screen, 2);
			List<String> rows = CloudStandIns.rows(list);
			// The rows' toString is the failure message, so a wrong order or missing subject shows
			// every row.
			assertTrue(rows.toString(), rows.get(0).contains("Invoice") && rows.get(1).contains("Tickets"));
			final Activity conversation = CloudStandIns.openRow(screen, list, 0);
			CloudStandIns.waitFor("the conversation", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// Robolectric's shadow records the last loadDataWithBaseURL call, so the test
					// checks the HTML handed to the WebView rather than anything drawn.
					ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) conversation.findViewById(R.id.web_view))
							.getLastLoadDataWithBaseURL();
					return page != null && page.data.contains("Invoice attached.");
				}
			});
		}
	}

	/**
	 * The SDK's sign-in dialog and graph requests go to the stand-in; the app points the SDK at its
	 * domain as it starts, so it starts again once the stand-in runs.
	 */
	@Test
	public void facebookSignsInListsAndPrints() throws Exception {
		AndroidHttps.install();
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls));
			File albums = folder.newFolder();
			// renameTo returns false instead of throwing when it fails, so assertTrue is what
			// stops the test if the images folder does not become the Holidays album.
			assertTrue(twoImages().renameTo(new File(albums, "Holidays")));
			// Android creates the image loader's provider as the app starts, Robolectric doesn't
			Robolectric.setupContentProvider(PicassoProvider.class);
			standIns.startFacebook(standIns.point(new FacebookStandIn(standIns.tls, signIn, albums)));
			Activity screen = standIns.openSource("facebook");
			CloudStandIns.signIn(screen, R.id.fb_login_button, CloudStandIns.Page.DIALOG);
			CloudStandIns.signedInToFacebook(signIn);
			screen.findViewById(R.id.btn_holder).findViewWithTag("fb_albums").performClick();
			final Activity albumList = CloudStandIns.next(screen);
			CloudStandIns.waitFor("the album", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					// The tag must be Long.valueOf(1), not the int 1: findViewWithTag compares
					// with equals, and a boxed Integer never equals a Long.
					return albumList.getWindow().getDecorView().findViewWithTag(Long.valueOf(1)) != null;
				}
			});
			// Only one album is expected, named after the folder renamed above.
			assertEquals(Arrays.asList("Holidays"), AppStart.texts(albumList.findViewById(R.id.buckets_holder)));
			albumList.getWindow().getDecorView().findViewWithTag(Long.valueOf(1)).performClick();
			final Activity album = CloudStandIns.next(albumList);
			final GridView photos = (GridView) album.findViewById(R.id.images);
			CloudStandIns.waitFor("the album's photos", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return photos.getAdapter().getCount() == 2;
				}
			});
			// A fresh item view for position 0 is built so performItemClick has a view to report,
			// selecting the grid's first photo.
			photos.performItemClick(photos.getAdapter().getView(0, null, photos), 0, 0);
			// Clearing the started activities makes the wait below see only the preview the print
			// button starts, not an activity started earlier.
			shadowOf(album).clearNextStartedActivities();
			album.findViewById(R.id.button_print_h).performClick();
			CloudStandIns.waitFor("the preview", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return shadowOf(album).peekNextStartedActivity() != null;
				}
			});
			standIns.print(CloudStandIns.next(album));
		}
	}

	/**
	 * The cloud printers list signs in on the stand-in and lists the cloud print service's printer;
	 * once it is set up, a page printed to it reaches the printer behind the service.
	 */
	@Test
	public void cloudPrinterSignsInListsAndPrints() throws Exception {
		// This file is where the printer behind the service writes what it receives; it is read at
		// the end to check that a PDF arrived.
		File received = folder.newFile();
		try (CloudStandIns standIns = new CloudStandIns(received)) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com");
			standIns.point(new CloudPrintStandIn(standIns.tls, signIn, Collections.singletonMap("Office", standIns.printer.getPort())),
					"www.google.com");
			// This test starts the app from the launcher itself instead of through openSource,
			// since the printers list is reached from the welcome dialog.
			AppStart.newProcess();
			ActivityMain main = AppStart.start(AppStart.launcherIntent());
			// Activities started while launching are cleared so that next(main) returns the one
			// the welcome dialog's positive button starts.
			shadowOf(main).clearNextStartedActivities();
			((AlertDialog) AppStart.welcomeDialog(main).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling runs the work the button click posted before the test looks for the started
			// activity.
			AppStart.idle();
			Activity printers = CloudStandIns.next(main);
			printers.findViewById(R.id.printer_dashboard).findViewWithTag("cloud").performClick();
			Activity screen = CloudStandIns.next(printers);
			CloudStandIns.signIn(screen, R.id.button_accounts, CloudStandIns.Page.WEB_VIEW);
			ListView list = CloudStandIns.fileList(screen, 1);
			// Each row is rendered as the list of its texts, here the printer's name and its kind.
			assertEquals(Arrays.asList("[Office, Google Cloud]"), CloudStandIns.rows(list));
			// Picking the printer sets it up as the current printer and finishes the list screen,
			// which the next line waits for.
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			AppStart.waitUntilFinishing(screen);
			Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
			// The listener may report later, so the one-element array carries its Result out and
			// the latch lets the test block for up to 20 seconds.
			final Result[] result = new Result[1];
			final CountDownLatch printed = new CountDownLatch(1);
			Vector<PageRenderer> pages = new Vector<PageRenderer>();
			pages.add(new EngineJobsTest.TopBandPage());
			printer.print("page", pages, 1, new EngineJobsTest.Listener() {
				@Override
				public void finish(Result finished, int success, int total) {
					result[0] = finished;
					printed.countDown();
				}
			});
			assertTrue(printed.await(20, TimeUnit.SECONDS));
			// On failure the message names the result's type and its message text, not only the
			// mismatch.
			assertEquals(result[0].getType() + " " + result[0].getType().getMessage(), Result.OK, result[0]);
			// The print has to reach the printer behind the service as one job, within 5000 of
			// waiting, before the received file is read.
			assertTrue(standIns.printer.waitForJobs(1, 5000));
			// ISO-8859-1 maps each byte to one char, so the first four bytes of the binary file
			// turn into exactly "%PDF" when they are that header.
			assertEquals("%PDF", new String(Files.readAllBytes(received.toPath()), "ISO-8859-1").substring(0, 4));
		}
	}

	@Test
	public void sugarSyncSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls));
			standIns.point(new SugarSyncStandIn(standIns.tls, signIn, twoImages()), "api.sugarsync.com");
			Activity screen = standIns.openSource("sugarsync");
			// the sign-in dialog opens with the source
			signInToSugarSync();
			waitForSugarSyncPlaces(screen);
			((ViewGroup) screen.findViewById(R.id.places_holder)).getChildAt(0).performClick();
			listsAndPrints(standIns, CloudStandIns.next(screen));
		}
	}

	@Test
	public void sugarSyncFetchesThePlacesAgainAfterAFailedFetch() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls));
			final AtomicBoolean failed = new AtomicBoolean();
			standIns.point(new SugarSyncStandIn(standIns.tls, signIn, twoImages()) {
				@Override
				protected void serve(HttpExchange exchange) throws Exception {
					if (exchange.getRequestURI().getPath().equals("/user") && failed.compareAndSet(false, true)) {
						send(exchange, 503, "text/plain", new byte[0]);
					} else {
						super.serve(exchange);
					}
				}
			}, "api.sugarsync.com");
			Activity screen = standIns.openSource("sugarsync");
			final AlertDialog signInDialog = signInToSugarSync();
			// The error is the newest dialog that is neither the sign-in dialog nor a progress
			// dialog and is showing.
			CloudStandIns.waitFor("the failed fetch's error", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
					return shown != signInDialog && !(shown instanceof ProgressDialog) && shown.isShowing();
				}
			});
			// signing out and in again
			screen.findViewById(R.id.button_sugarsync_log).performClick();
			// The second click signs in again and opens a new sign-in dialog.
			screen.findViewById(R.id.button_sugarsync_log).performClick();
			// Idling lets that dialog open, so signInToSugarSync takes it as the latest dialog
			// rather than the old one.
			AppStart.idle();
			signInToSugarSync();
			waitForSugarSyncPlaces(screen);
		}
	}

	/**
	 * Signs in through the sign-in dialog, the last dialog opened.
	 */
	private static AlertDialog signInToSugarSync() {
		// The caller must call this right after the sign-in dialog opens, because any later dialog
		// would be taken instead.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login_edit)).setText("user@example.com");
		((EditText) dialog.findViewById(R.id.password_edit)).setText("secret");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	private static void waitForSugarSyncPlaces(final Activity screen) throws Exception {
		CloudStandIns.waitFor("the places", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ViewGroup places = (ViewGroup) screen.findViewById(R.id.places_holder);
				return places != null && places.getChildCount() > 0;
			}
		});
		// Exactly one place, My SugarSync, must be listed after the fetch.
		assertEquals(Arrays.asList("My SugarSync"), AppStart.texts(screen.findViewById(R.id.places_holder)));
	}

	/**
	 * Evernote's SDK reaches only Evernote's own hosts (its service is SANDBOX or PRODUCTION), so
	 * the path runs up to the SDK's sign-in, whose requests a proxy on loopback refuses.
	 */
	@Test
	public void evernoteSignInReachesTheSdk() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile()); LicenceServerStandIn refusing = new LicenceServerStandIn()) {
			Activity screen = standIns.openSource("evernote");
			screen.findViewById(SIGN_IN).performClick();
			final FragmentManager fragments = ((FragmentActivity) screen).getSupportFragmentManager();
			// The click only schedules the login fragment; executing pending transactions adds it
			// now, so the lookup below can find it.
			fragments.executePendingTransactions();
			assertTrue(fragments.findFragmentByTag(EvernoteLoginFragment.TAG) instanceof EvernoteLoginFragment);
			// The fragment leaves once the refused sign-in ends, and the button must then still
			// offer sign-in.
			CloudStandIns.waitFor("the refused sign-in to end", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return fragments.findFragmentByTag(EvernoteLoginFragment.TAG) == null;
				}
			});
			assertEquals(screen.getString(R.string.label_sign_in), ((Button) screen.findViewById(SIGN_IN)).getText().toString());
		}
	}

	@Test
	public void creativeCloudSignsInListsAndPrints() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "ims-na1.adobelogin.com");
			standIns.point(new AdobeStorageStandIn(standIns.tls, signIn, twoImages()), "cc-api-storage.adobe.io");
			Activity screen = standIns.openSource("adobe");
			// Creative Cloud signs in with Page.NONE, unlike the sources that show a WebView, a
			// browser or a dialog.
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.NONE);
			listsAndPrints(standIns, screen);
		}
	}

	@Test
	public void creativeCloudRefusedSignInLeavesSourceSignedOut() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			// Refusing is turned on before the source opens, so the very first sign-in is refused.
			standIns.point(new SignInStandIn(standIns.tls), "ims-na1.adobelogin.com").setRefusing(true);
			Activity screen = standIns.openSource("adobe");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.NONE);
			assertSignedOut(screen);
		}
	}

	@Test
	public void refusedSignInLeavesSourceSignedOut() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "www.box.com");
			standIns.point(new BoxStandIn(standIns.tls, signIn, twoImages()), "api.box.com");
			signIn.setRefusing(true);
			Activity screen = standIns.openSource("box");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			assertSignedOut(screen);
		}
	}

	@Test
	public void expiredBoxTokenIsRefreshed() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "www.box.com");
			standIns.point(new BoxStandIn(standIns.tls, signIn, twoImages()), "api.box.com");
			Activity screen = standIns.openSource("box");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			reloadsWithNewToken(screen, signIn, "box_access_token");
		}
	}

	@Test
	public void expiredGoogleDriveTokenIsRefreshed() throws Exception {
		try (CloudStandIns standIns = new CloudStandIns(folder.newFile())) {
			SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com");
			standIns.point(new DriveStandIn(standIns.tls, signIn, twoImages()), "www.googleapis.com");
			Activity screen = standIns.openSource("google_docs");
			CloudStandIns.signIn(screen, SIGN_IN, CloudStandIns.Page.WEB_VIEW);
			reloadsWithNewToken(screen, signIn, "google_drive_access_token");
		}
	}

	/**
	 * Once the listed source's token expires, Reload lists again with a new token, which the
	 * source keeps under key.
	 */
	private static void reloadsWithNewToken(Activity screen, SignInStandIn signIn, String key) throws Exception {
		CloudStandIns.fileList(screen, 2);
		// Every source keeps its tokens in the CLOUD preferences, each under its own key.
		SharedPreferences tokens = screen.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		String token = tokens.getString(key, null);
		// Expiring the tokens makes the stored token stale, so Reload can only list again by
		// getting a new one.
		signIn.expireTokens();
		screen.findViewById(R.id.button_cloud_storage_reload).performClick();
		CloudStandIns.fileList(screen, 2);
		assertNotEquals(token, tokens.getString(key, null));
		assertTrue(signIn.isValid(tokens.getString(key, null)));
	}

	/**
	 * The two images are listed; the first prints.
	 */
	private static void listsAndPrints(CloudStandIns standIns, Activity screen) throws Exception {
		ListView list = CloudStandIns.fileList(screen, 2);
		// Rows are rendered as their lists of texts, dark.png first, so printRow with index 0
		// prints dark.png.
		assertEquals(Arrays.asList("[dark.png]", "[light.png]"), CloudStandIns.rows(list));
		standIns.printRow(screen, list, 0);
	}

	private static void assertSignedOut(Activity screen) {
		assertEquals(screen.getString(R.string.label_sign_in), ((Button) screen.findViewById(SIGN_IN)).getText().toString());
		// A null adapter means no listing was ever set on the list, which is what a refused
		// sign-in leaves.
		assertNull(((ListView) screen.findViewById(android.R.id.list)).getAdapter());
	}

	/**
	 * A folder with two PNG images, dark.png and light.png.
	 */
	private File twoImages() throws Exception {
		File files = folder.newFolder();
		for (String name : new String[] { "dark", "light" }) {
			// Both images are 200 by 100; only the fill differs, black for dark and light gray for
			// light, so the two files are never identical.
			Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(name.equals("dark") ? Color.BLACK : Color.LTGRAY);
			try (FileOutputStream out = new FileOutputStream(new File(files, name + ".png"))) {
				// PNG is lossless, so the quality argument of 100 has no effect on the bytes
				// written.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return files;
	}
}
