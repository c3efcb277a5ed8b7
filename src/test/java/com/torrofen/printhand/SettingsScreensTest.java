/*
 * Drives the settings screens through Robolectric in a 360 by 740 dp phone configuration, starting
 * each test from a main activity made by AppStart from the launcher intent. openPane clicks a
 * tagged button on the settings dashboard, checks that the started intent names the details
 * activity with the matching type extra, and builds that activity from the intent. The tests check
 * that the action bar leads to settings, that the cloud pane hosts its fragment, and that the
 * dialog pane's switches toggle and are saved to the default shared preferences once the activity
 * stops.
 */
package com.torrofen.printhand;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ListView;

import com.happy2print.premium.R;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivitySettings;
import com.torrofen.printhand.ui.CloudSettingsFragment;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings as a user reaches them: from the main screen's action bar to the settings
 * dashboard and its panes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class SettingsScreensTest {

	/**
	 * Set up fresh before each test; its context is also used to read the default shared
	 * preferences.
	 */
	private ActivityMain main;

	@Before
	public void start() throws Exception {
		AppStart.newProcess();
		main = AppStart.start(AppStart.launcherIntent());
	}

	@Test
	public void mainScreenOffersSettings() {
		// The action bar holds the printer button, then the settings button.
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.actionbar_compat);
		String setUpPrinter = main.getString(R.string.label_setup_printer);
		View settingsButton = null;
		// The loop stops one child short of the end so that i + 1 stays in range. The child after
		// any view whose texts contain the set-up-printer label is taken as the settings button,
		// and a later match replaces an earlier one.
		for (int i = 0; i < bar.getChildCount() - 1; i++) {
			if (AppStart.texts(bar.getChildAt(i)).contains(setUpPrinter)) {
				settingsButton = bar.getChildAt(i + 1);
			}
		}
		assertNotNull("no printer button on the main screen", settingsButton);
		settingsButton.performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivitySettings.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void cloudAccountsPaneOpens() {
		ActivitySettingsDetails details = openPane("cloud").get();
		// The test idles once more after openPane before it looks up the fragment in the details
		// container.
		AppStart.idle();
		assertTrue(details.getSupportFragmentManager().findFragmentById(R.id.details_content) instanceof CloudSettingsFragment);
		assertNotNull(details.findViewById(R.id.details_content).findViewWithTag("facebook"));
	}

	@Test
	public void dialogSwitchesShowAndKeepTheirState() {
		ActivityController<ActivitySettingsDetails> controller = openPane("dialog");
		// The details container's first child is the list of switches, and rows 0 and 1 are
		// reached by index, so a change in their order breaks these checks.
		ListView list = (ListView) ((ViewGroup) controller.get().findViewById(R.id.details_content)).getChildAt(0);
		// "keep screen on" is on by default, "print result dialog" ("don't show") off
		assertTrue(((Checkable) list.getChildAt(0)).isChecked());
		assertFalse(((Checkable) list.getChildAt(1)).isChecked());
		// Each click flips its row: row 0 goes from on to off, and row 1 from off to on.
		list.performItemClick(list.getChildAt(0), 0, 0);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(((Checkable) list.getChildAt(0)).isChecked());
		// Pausing and stopping come before the preference reads. Each getBoolean default is the
		// opposite of the expected value, so a key that was never written also fails.
		controller.pause().stop();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("keep_sreen_on", true));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("dontshowprintsuccess", false));
	}

	/**
	 * Builds a new settings activity on each call. The type string is both the button's tag and
	 * the expected "type" extra, and the returned controller is already set up and idled.
	 */
	private ActivityController<ActivitySettingsDetails> openPane(String type) {
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		settings.findViewById(R.id.btn_holder).findViewWithTag(type).performClick();
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(ActivitySettingsDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getStringExtra("type"));
		ActivityController<ActivitySettingsDetails> controller = Robolectric.buildActivity(ActivitySettingsDetails.class, intent).setup();
		AppStart.idle();
		return controller;
	}
}
