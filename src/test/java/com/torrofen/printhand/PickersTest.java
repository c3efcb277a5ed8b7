package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.happy2print.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each picker of content on the device, started through its contract, with what the test puts on
 * the device; the user picks and the contract hands back what was picked.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void clipboardGivesTheCopyPicked() throws Exception {
		((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
				.setPrimaryClip(ClipData.newHtmlText("note", "Milk and bread", "<p>Milk <b>and</b> bread</p>"));
		ClipboardPickerActivity.PickerContract contract = new ClipboardPickerActivity.PickerContract();
		Activity picker = Pickers.start(contract, null);
		RecyclerView list = picker.findViewById(R.id.list_view);
		Pickers.waitFor("the clip's text and markup listed", () -> list.getChildCount() == 2);

		list.getChildAt(1).performClick();

		ClipboardPickerActivity.PickerContract.PickerResult result = Pickers.result(contract, picker);
		assertEquals("text/html", result.getMimeType());
		assertEquals("<p>Milk <b>and</b> bread</p>", Pickers.read(result.getUri()));
	}

	@Test
	public void galleryGivesTheImagesPicked() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		DeviceProvider.register("media")
				.table("external_images_media", "_id INTEGER", "_display_name", "date_modified INTEGER", "bucket_id INTEGER", "bucket_display_name")
				.row("external_images_media", "_id", 11, "_display_name", "dunes.jpg", "date_modified", 1700000000, "bucket_id", 1, "bucket_display_name", "Camera")
				.row("external_images_media", "_id", 12, "_display_name", "beach.jpg", "date_modified", 1700000100, "bucket_id", 1, "bucket_display_name", "Camera")
				.row("external_images_media", "_id", 13, "_display_name", "receipt.png", "date_modified", 1700000200, "bucket_id", 2, "bucket_display_name", "Screenshots");
		GalleryPickerActivity.PickImageContract contract = new GalleryPickerActivity.PickImageContract();
		Activity picker = Pickers.start(contract, null);
		Pickers.waitFor("two albums", () -> ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildCount() == 2);

		((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		Pickers.waitFor("the Camera album: back and two images", () -> ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildCount() == 3);
		RecyclerView images = picker.findViewById(R.id.recycler_view);
		images.getChildAt(1).findViewById(R.id.selection_toggle).performClick();
		images.getChildAt(2).findViewById(R.id.selection_toggle).performClick();
		Pickers.tapMenuItem(picker, R.id.menu_pick_selected);

		ClipData picked = Pickers.result(contract, picker);
		assertEquals(2, picked.getItemCount());
		assertEquals("content://media/external/images/media/12", picked.getItemAt(0).getUri().toString());
		assertEquals("content://media/external/images/media/11", picked.getItemAt(1).getUri().toString());
	}
}
