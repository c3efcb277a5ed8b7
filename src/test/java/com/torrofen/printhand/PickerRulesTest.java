/*
 * Checks three rules the pickers share. Leaving without a pick, by the clipboard picker's up
 * button or the web site picker's back press, finishes the activity with a result its contract
 * parses to null. A refused storage permission in the gallery picker hides the progress and shows
 * the permission view, whose button opens this app's details settings. A search on the contacts
 * picker narrows the list to the match and stores the query in the suggestions provider.
 */
package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.happy2print.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the pickers rest on: leaving without a pick gives the caller nothing, a denied permission
 * shows the way to the app's settings, and a search narrows the list and is remembered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerRulesTest {

	@Test
	public void leavingWithoutAPickGivesNothing() throws Exception {
		// The up button of a picker with an empty clipboard
		ClipboardPickerActivity.PickerContract clipboard = new ClipboardPickerActivity.PickerContract();
		// The empty view must be showing before the up button is tapped, so the tap comes after
		// the clipboard has been read.
		Activity picker = Pickers.start(clipboard, null);
		Pickers.waitFor("the empty clipboard shown", () -> picker.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
		ViewGroup toolbar = picker.findViewById(R.id.toolbar);
		// The up button has no id here; it is found as the toolbar's ImageButton child, and every
		// such child is clicked.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				toolbar.getChildAt(i).performClick();
			}
		}
		assertTrue(picker.isFinishing());
		assertNull(Pickers.result(clipboard, picker));

		// Back on the web site picker before any page, which its own back step leaves to the screen
		WebSitePickerActivity.PickWebSiteContract webSite = new WebSitePickerActivity.PickWebSiteContract();
		ComponentActivity sites = (ComponentActivity) Pickers.start(webSite, null);
		// Goes through the dispatcher, so any back callbacks the picker registered run before the
		// activity's default.
		sites.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(sites.isFinishing());
		assertNull(Pickers.result(webSite, sites));
	}

	@Test
	public void deniedPermissionShowsTheWayToSettings() throws Exception {
		Activity picker = Pickers.start(new GalleryPickerActivity.PickImageContract(), null);
		// The gallery asks for storage as it starts, so the request is already recorded once start
		// returns.
		ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

		// The refusal is delivered straight to the callback with the request's own code and
		// permissions, as the system dialog would.
		picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		Pickers.waitFor("the permission screen", () -> picker.findViewById(R.id.permission_view).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, picker.findViewById(R.id.progress).getVisibility());

		picker.findViewById(R.id.permission_button).performClick();
		Intent settings = shadowOf(picker).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + picker.getPackageName(), settings.getDataString());
	}

	@Test
	public void searchNarrowsTheListAndIsRemembered() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		PickersTest.contacts();
		ActivityController<? extends Activity> controller = Pickers.launch(new ContactsPickerActivity.PickContactsContract(), null);
		RecyclerView list = controller.get().findViewById(R.id.list);
		// PickersTest.contacts registers three contacts, so the full list has three rows before
		// the search.
		Pickers.waitFor("three contacts", () -> list.getChildCount() == 3);

		// The search arrives as a new intent on the running picker, as it would from the search
		// widget.
		controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "bo"));
		Pickers.waitFor("the contact found", () -> list.getChildCount() == 1);
		assertEquals("Bob Stone", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

		Uri recent = Uri.parse("content://com.happy2print.premium.contacts.suggestions/suggestions");
		// The first saved query must be bo; the read repeats until it is, within the time waitFor
		// allows.
		Pickers.waitFor("the search remembered", () -> {
			try (Cursor saved = controller.get().getContentResolver().query(recent, new String[] {"query"}, null, null, null)) {
				return saved.moveToFirst() && saved.getString(0).equals("bo");
			}
		});
	}
}
