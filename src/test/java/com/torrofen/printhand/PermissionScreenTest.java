/*
 * Opens ActivityDetails with the extras for a refused permission: type permission_denied, the
 * permissions to ask for, the rationale string and the source type to go on to. The test checks
 * the rationale and the grant button text, taps the button and reads back the request, then grants
 * the permission and delivers the grant, after which the details content must hold a
 * SourceFragment for files.
 */
package com.torrofen.printhand;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;

import com.happy2print.premium.R;
import com.torrofen.printhand.ui.SourceFragment;
import com.torrofen.printhand.ui.phone.ActivityDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details screen of a source whose permission was refused: it explains, asks again, and goes
 * on to the source once the permission is granted.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreenTest {

	@Test
	public void permissionDeniedShowsRationaleThenGoesOnToSource() {
		AppStart.newProcess();
		Application app = RuntimeEnvironment.getApplication();
		String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE };
		Intent intent = new Intent(app, ActivityDetails.class).putExtra("type", "permission_denied")
				.putExtra("permissions", storage).putExtra("rationale", R.string.error_storage_permission)
				.putExtra("source_type", "files");
		ActivityController<ActivityDetails> controller = Robolectric.buildActivity(ActivityDetails.class, intent);
		// Only built, not yet set up, so the rationale flag below is already set when the screen's
		// first lifecycle pass runs.
		ActivityDetails details = controller.get();
		// refused once: Android would show its dialog again
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
		controller.setup();

		// The rationale comes first and the grant button's label second among the texts under the
		// details content.
		List<String> texts = AppStart.texts(details.findViewById(R.id.details_content));
		assertEquals(app.getString(R.string.error_storage_permission), texts.get(0));
		assertEquals(app.getString(R.string.grant_permission), texts.get(1));

		details.findViewById(R.id.permission_button).performClick();
		ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
		assertEquals(storage[0], asked.requestedPermissions[0]);
		// Granted on the application before the callback runs, so a check of the permission made
		// from there finds it granted.
		shadowOf(app).grantPermissions(storage);
		details.onRequestPermissionsResult(asked.requestCode, storage, new int[] { PackageManager.PERMISSION_GRANTED });
		AppStart.idle();

		Fragment shown = details.getSupportFragmentManager().findFragmentById(R.id.details_content);
		assertTrue(String.valueOf(shown), shown instanceof SourceFragment);
		assertEquals("files", shown.getArguments().getString("type"));
	}
}
