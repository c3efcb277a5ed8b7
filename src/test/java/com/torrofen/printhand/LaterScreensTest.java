/*
 * Tests the settings, purchase and scan screens, and the page preview fragment. Each screen is
 * started through its own static launcher from a plain caller activity; `open` then builds the
 * activity from the intent that the launcher recorded. Rows and dialogs are found by their shown
 * texts, and `Pickers.waitFor` polls for each change on screen. A `LicenceServerStandIn` stays
 * open only around the steps that reach the network, so every licence or download request in that
 * window is refused. The preview test feeds two recorded pages straight into the fragment's
 * `RenderingViewModel`.
 */
package com.torrofen.printhand;

import android.arch.lifecycle.ViewModelProviders;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;

import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.services.LibraryManager;
import com.torrofen.rendering.ui.fragment.ActivityPreviewFragment;
import com.torrofen.rendering.viewmodel.RenderingViewModel;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.happy2print.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The later version's settings, purchase and scan screens, started through their launchers, and
 * its page preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LaterScreensTest {

	/** Starts the screen as its launcher does, from the activity given. */
	private static <T extends Activity> T open(Activity from, Class<T> screen) {
		// Takes the intent the launcher started from the caller's shadow and checks that it names
		// the expected class, so a launcher that opens another screen fails here rather than
		// building the wrong activity.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Only shown text views count, so hidden views such as an error line stay out of the lists
		// compared below; texts come depth-first, a parent's before its children's.
		if (view instanceof android.widget.TextView && view.isShown()) {
			texts.add(((android.widget.TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	@Test
	public void purchaseOffersWhatItCanAndRefusesAWrongActivationCode() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PurchaseActivity.start(caller, "settings");
		PurchaseActivity purchase = open(caller, PurchaseActivity.class);
		RecyclerView plans = purchase.findViewById(R.id.in_app_content_list);
		// The list is only checked once it is shown and holds four row views.
		Pickers.waitFor("the plans", () -> plans.isShown() && plans.getChildCount() == 4);
		// no store here: the other plans, behind their button, and the activation code
		assertEquals("[Upgrade to Premium, What Premium gives, Show other plans, Restore with an activation code, Upgrade to Premium, "
				+ "By buying you agree to the terms and the privacy policy., Terms of use, Privacy policy, Help]", texts(plans).toString());

		// The action button of the third row view is the one that brings up the activation code
		// field, which the next wait checks for.
		plans.getChildAt(2).findViewById(R.id.item_action_button).performClick();
		TextInputLayout code = purchase.findViewById(R.id.check_code_input);
		Pickers.waitFor("the code field", code::isShown);
		code.getEditText().setText("wrong-code");
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			code.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
			Pickers.waitFor("the code refused", () -> purchase.findViewById(R.id.check_code_error).isShown());
		}
		assertFalse(PrintHand.isPremium());
	}

	@Test
	public void settingsLibrariesSayWhenAPackCantBeHad() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = openSettings();
		tapRow(settings, app.getString(R.string.U5));
		String renderer = app.getString(R.string.r8);
		Pickers.waitFor("the renderer's pack", () -> row(settings, renderer) != null);
		try (LicenceServerStandIn server = new LicenceServerStandIn()) {
			row(settings, renderer).findViewById(R.id.f1).performClick();
			Pickers.waitFor("the download refused", () -> new LibraryManager(app).hasError("lib_k2render"));
		}
		Pickers.waitFor("the download offered again", () -> row(settings, renderer).findViewById(R.id.f1).isEnabled());
		assertFalse(new LibraryManager(app).isInstalled("lib_k2render"));
	}

	@Test
	public void scanWithNoScannerLibraryShowsItsEmptyState() throws Exception {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		ScanActivity.launch(caller);
		ScanActivity scan = open(caller, ScanActivity.class);
		assertTrue(scan.findViewById(R.id.not_installed).isShown());
		assertFalse(scan.findViewById(R.id.scan_button).isShown());

		// no pack of the SANE library can be had here
		scan.findViewById(R.id.install).performClick();
		Pickers.waitFor("the install failed", () -> scan.findViewById(R.id.install_failed).isShown());
	}

	/** Taps the shown row of the list that holds the text. */
	private static void tapRow(Activity screen, String text) throws InterruptedException {
		// The row may not exist until the list has loaded, so it is awaited first; after the
		// click, `AppStart.idle` runs before returning.
		Pickers.waitFor("the row " + text, () -> row(screen, text) != null);
		row(screen, text).performClick();
		AppStart.idle();
	}

	private static View row(Activity screen, String text) {
		RecyclerView list = screen.findViewById(R.id.v1);
		// The list is null until the screen has inflated it, and then only the row views laid out
		// so far are searched; a row matches when one of its shown texts equals the text exactly.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static SettingsActivity openSettings() {
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		SettingsActivity.launch(caller, false);
		return open(caller, SettingsActivity.class);
	}

	/** A new process reads the settings from their file; gives the print defaults' Ea row. */
	private List<String> printDefaultEaAfterRestart(Context app) throws Exception {
		// Clearing the static `settingsManager` by reflection makes the next settings screen read
		// `printhand_settings.xml` again, as a new process would; the result is the Ea row's shown
		// texts, e.g. `[Ea, 20000]`.
		Field kept = PrintHand.class.getDeclaredField("settingsManager");
		kept.setAccessible(true);
		kept.set(null, null);
		SettingsActivity settings = openSettings();
		tapRow(settings, app.getString(R.string.y0));
		Pickers.waitFor("the row Ea", () -> row(settings, app.getString(R.string.Ea)) != null);
		return texts(row(settings, app.getString(R.string.Ea)));
	}

	@Test
	public void settingsKeepAChangedPrintDefaultAcrossARestart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = openSettings();
		tapRow(settings, app.getString(R.string.y0));
		tapRow(settings, app.getString(R.string.Ea));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.r0)).setText("20000");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("[Ea, 20000]", printDefaultEaAfterRestart(app).toString());
	}

	@Test
	public void settingsKeepAStoredPrintDefaultAfterAPaperNoLongerOffered() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// the settings file holds a paper the setting does not offer, then a changed print default
		Files.write(new File(app.getFilesDir(), "printhand_settings.xml").toPath(), ("<parameters>"
				+ "<parameter key=\"I2\" type=\"STRING_ENUM\" value=\"Legal\"/>"
				+ "<parameter key=\"Ea\" type=\"INTEGER\" value=\"20000\"/></parameters>").getBytes(StandardCharsets.UTF_8));
		assertEquals("[Ea, 20000]", printDefaultEaAfterRestart(app).toString());
	}

	@Test
	public void settingsOpenTheDriversThePurchaseAndTheAdvancedPane() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		SettingsActivity settings = openSettings();
		tapRow(settings, app.getString(R.string.h6));
		Intent advanced = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivitySettingsDetails.class.getName(), advanced.getComponent().getClassName());
		assertEquals("advanced", advanced.getStringExtra("type"));

		tapRow(settings, app.getString(R.string.r0));
		tapRow(settings, app.getString(R.string.s9));
		assertEquals(DriversActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tapRow(settings, app.getString(R.string.q7));
		open(settings, PurchaseActivity.class);
	}

	@Test
	public void previewListsThePagesRendered() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		ActivityPreviewFragment preview = new ActivityPreviewFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preview).commitNow();

		List<RenderedPage> pages = new ArrayList<>();
		// Each of the two pages records a 100 by 140 picture in its own colour: 0xff000000 for the
		// first and 0xff000001 for the second.
		for (int i = 0; i < 2; i++) {
			final Picture picture = new Picture();
			picture.beginRecording(100, 140).drawColor(0xff000000 + i);
			picture.endRecording();
			pages.add(new RenderedPage() {
				public Picture getPicture() {
					return picture;
				}

				public Bitmap getBitmap(Rect area) {
					return null;
				}
			});
		}
		// Setting the pages' value directly is what the fragment's list observes; nothing is
		// rendered.
		ViewModelProviders.of(preview).get(RenderingViewModel.class).getPages().setValue(pages);

		android.support.v7.widget.RecyclerView list = preview.getView().findViewById(com.torrofen.printhand.rendering.R.id.list_preview);
		// A `RecyclerView` only creates row views during layout, so it is measured and laid out at
		// 480 by 800 before its two rows are counted.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
	}
}
