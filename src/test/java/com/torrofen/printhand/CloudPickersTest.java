package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.happy2print.premium.R;
import com.torrofen.standin.BoxStandIn;
import com.torrofen.standin.DriveStandIn;
import com.torrofen.standin.DropboxStandIn;
import com.torrofen.standin.FacebookStandIn;
import com.torrofen.standin.GmailStandIn;
import com.torrofen.standin.OneDriveStandIn;
import com.torrofen.standin.SignInStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers that sign in to an online service, started through their contracts: the user signs
 * in on the service's sign-in stand-in, the picker lists what the test gives the service's
 * stand-in, and the contract hands back the item picked. Conscrypt is left out: the JDK's TLS
 * serves the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CloudPickersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private CloudStandIns standIns;
	private File files;

	@Before
	public void setUp() throws Exception {
		standIns = new CloudStandIns(folder.newFile());
		// The pickers' HTTP client trusts the platform's certificates: here the stand-ins' one.
		File trust = folder.newFile("trust.p12");
		try (InputStream in = CloudPickersTest.class.getResourceAsStream("/standin-tls.p12")) {
			Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		files = folder.newFolder("storage");
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		standIns.close();
	}

	@Test
	public void gmailGivesTheMessagePicked() throws Exception {
		for (String subject : new String[] { "Invoice", "Lunch" }) {
			Files.write(new File(files, subject + ".eml").toPath(), ("From: Bob <bob@example.test>\nTo: ann@example.test\nSubject: " + subject
					+ "\n\n" + subject + " at noon?\n").getBytes(StandardCharsets.UTF_8));
		}
		SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com", "oauth2.googleapis.com");
		standIns.point(new GmailStandIn(standIns.tls, signIn, files, "ann@example.test"), "gmail.googleapis.com", "www.googleapis.com");
		GmailPickerActivity.PickFileContract contract = new GmailPickerActivity.PickFileContract();
		ActivityController<? extends Activity> controller = Pickers.launch(contract, null);
		Activity picker = controller.get();

		picker.findViewById(R.id.login).performClick();
		controller.newIntent(browse(picker, null));
		RecyclerView list = picker.findViewById(R.id.list);
		tap(list, "Inbox");
		tap(list, "Lunch");
		// the message, addressed to the account
		tap(list, "ann@example.test");

		Pickers.waitUntilFinishing(picker);
		GmailPickerActivity.PickFileContract.Result result = Pickers.result(contract, picker);
		JSONObject message = new JSONObject(Pickers.read(result.getUri())).getJSONArray("records").getJSONObject(0);
		assertEquals("Lunch", message.getString("subject"));
		assertEquals("Lunch at noon?<br />", message.getString("body"));
		assertEquals("bob@example.test", message.getJSONObject("from").getString("email"));
		assertEquals("ann@example.test", message.getJSONArray("toList").getJSONObject(0).getString("email"));
	}

	@Test
	public void boxGivesTheFilePicked() throws Exception {
		twoFiles();
		SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "www.box.com");
		standIns.point(new BoxStandIn(standIns.tls, signIn, files), "api.box.com");
		BoxPickerActivity.PickerContract contract = new BoxPickerActivity.PickerContract();
		ActivityController<? extends Activity> controller = Pickers.launch(contract, null);

		controller.get().findViewById(R.id.login).performClick();
		// Box sends the browser on to the address registered for the app.
		controller.newIntent(browse(controller.get(), "com.happy2print.premium.box://oauth"));
		pickedIs(contract, controller.get(), R.id.list, "notes.txt", "Milk and bread");
	}

	@Test
	public void googleDriveGivesTheFilePicked() throws Exception {
		twoFiles();
		SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "accounts.google.com", "oauth2.googleapis.com");
		standIns.point(new DriveStandIn(standIns.tls, signIn, files), "www.googleapis.com");
		GoogleDrivePickerActivity.PickerContract contract = new GoogleDrivePickerActivity.PickerContract();
		ActivityController<? extends Activity> controller = Pickers.launch(contract, null);

		controller.get().findViewById(R.id.login_button_view).performClick();
		controller.newIntent(browse(controller.get(), null));
		tap(controller.get().findViewById(R.id.list_view), "My Drive");
		pickedIs(contract, controller.get(), R.id.list_view, "plan.txt", "Monday: print");
	}

	@Test
	public void dropboxGivesTheFilePicked() throws Exception {
		twoFiles();
		SignInStandIn signIn = new SignInStandIn(standIns.tls);
		standIns.point(new DropboxStandIn(standIns.tls, signIn, files), "www.dropbox.com", "api.dropboxapi.com", "content.dropboxapi.com");
		DropboxPickerActivity.PickerContract contract = new DropboxPickerActivity.PickerContract();
		ActivityController<? extends Activity> controller = Pickers.launch(contract, null);

		controller.get().findViewById(R.id.btnDropboxPicker).performClick();
		controller.newIntent(browse(controller.get(), null));
		pickedIs(contract, controller.get(), R.id.lvFiles, "notes.txt", "Milk and bread");
	}

	@Test
	public void oneDriveGivesTheFilePicked() throws Exception {
		twoFiles();
		SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls), "login.live.com");
		standIns.point(new OneDriveStandIn(standIns.tls, signIn, files), "api.onedrive.com");
		OneDrivePickerActivity.PickerContract contract = new OneDrivePickerActivity.PickerContract();
		ActivityController<? extends Activity> controller = Pickers.launch(contract, null);

		controller.get().findViewById(R.id.login).performClick();
		controller.newIntent(browse(controller.get(), null));
		pickedIs(contract, controller.get(), R.id.list, "plan.txt", "Monday: print");
	}

	/**
	 * The SDK's sign-in dialog and graph requests go to the stand-in, whose domain the app gives
	 * the SDK as it starts; an album of two photos, and the one tapped comes back.
	 */
	@Test
	@Config(qualifiers = "w240dp") // as narrow as one thumbnail column, which is the list's column count too
	public void facebookGivesTheImagePicked() throws Exception {
		AndroidHttps.install();
		File album = new File(files, "Holidays");
		byte[] picked = null;
		for (String name : new String[] { "dark.png", "light.png" }) {
			album.mkdir();
			try (FileOutputStream out = new FileOutputStream(new File(album, name))) {
				Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
				bitmap.eraseColor(name.equals("dark.png") ? Color.BLACK : Color.LTGRAY);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			picked = Files.readAllBytes(new File(album, name).toPath());
		}
		SignInStandIn signIn = standIns.point(new SignInStandIn(standIns.tls));
		standIns.startFacebook(standIns.point(new FacebookStandIn(standIns.tls, signIn, files)));
		// The picker keeps the folders it listed for the process (only its sign-out empties them),
		// which a new process starts without.
		Field folders = FacebookPickerActivity.FacebookPickerViewModel.class.getDeclaredField("folderCache");
		folders.setAccessible(true);
		((Map<?, ?>) folders.get(null)).clear();
		FacebookPickerActivity.PickImagesContract contract = new FacebookPickerActivity.PickImagesContract();
		Activity picker = Pickers.launch(contract, null).get();

		CloudStandIns.signIn(picker, R.id.p_login_button, CloudStandIns.Page.DIALOG);
		CloudStandIns.signedInToFacebook(signIn);
		RecyclerView list = picker.findViewById(R.id.p_list);
		tap(list, "Holidays");
		Pickers.waitFor("both photos", () -> row(list, "dark.png") != null && row(list, "light.png") != null);
		// the list display takes the list's rows at once
		picker.onOptionsItemSelected(new RoboMenuItem(R.id.p_as_list));
		AppStart.idle();
		assertEquals(R.layout.p_picker_list_item, list.getChildViewHolder(row(list, "light.png")).getItemViewType());
		// a photo that the service no longer serves fails its pick instead of handing back the error
		Files.delete(new File(album, "dark.png").toPath());
		tap(list, "dark.png");
		LiveData<Integer> progress = new ViewModelProvider((ComponentActivity) picker).get(FacebookPickerActivity.FacebookPickerViewModel.class).getProgressStateLiveData();
		Pickers.waitFor("the failed download reported", () -> progress.getValue() == FacebookPickerActivity.FacebookPickerViewModel.PROGRESS_STATE_ERROR);
		assertFalse(picker.isFinishing());
		tap(list, "light.png");
		Pickers.waitUntilFinishing(picker);
		List<Uri> result = Pickers.result(contract, picker);
		assertEquals(1, result.size());
		assertArrayEquals(picked, Files.readAllBytes(new File(result.get(0).getPath()).toPath()));
	}

	private void twoFiles() throws Exception {
		Files.write(new File(files, "notes.txt").toPath(), "Milk and bread".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(files, "plan.txt").toPath(), "Monday: print".getBytes(StandardCharsets.UTF_8));
	}

	/** Waits for both files to be listed, taps the one named, and checks what the picker hands back through its contract. */
	private static void pickedIs(ActivityResultContract<Void, ?> contract, Activity picker, int list, String name, String content) throws Exception {
		RecyclerView rows = picker.findViewById(list);
		Pickers.waitFor("both files", () -> row(rows, "notes.txt") != null && row(rows, "plan.txt") != null);
		tap(rows, name);
		Pickers.waitUntilFinishing(picker);
		assertNotNull(Pickers.result(contract, picker));
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("text/plain", result.getType());
		assertEquals(content, Pickers.read(result.getData()));
	}

	/**
	 * The browser the picker opened: it loads the sign-in page, which agrees, and hands the address
	 * it is sent on to back to the app. redirect is the address the service has registered for the
	 * app, where the page itself names none.
	 */
	private static Intent browse(Activity picker, String redirect) throws Exception {
		Uri page = shadowOf(picker).getNextStartedActivity().getData();
		if (page.getQueryParameter("redirect_uri") == null) {
			page = page.buildUpon().appendQueryParameter("redirect_uri", redirect).build();
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return new Intent(Intent.ACTION_VIEW, Uri.parse(location));
	}

	/** Waits for the row that shows the text, and taps it. */
	private static void tap(RecyclerView list, String text) throws Exception {
		Pickers.waitFor("a row with " + text, () -> row(list, text) != null);
		row(list, text).performClick();
	}

	private static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppStart.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}
}
