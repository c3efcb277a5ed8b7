/*
 * Runs each picker of device content against data the test places on the device: a clip on the
 * clipboard, rows in providers for media, contacts, calendar, call log and messages registered
 * through DeviceProvider, and a web view whose archive saving is shadowed. Each test starts the
 * picker through its contract, waits on the main looper for rows to load, picks as a user would by
 * tapping rows, selection controls or menu items, and parses the finished activity's result
 * through the same contract. The exported JSON, file or URI is then checked field by field against
 * the rows put in.
 */
package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.google.android.material.textfield.TextInputLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.happy2print.premium.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each picker of content on the device, started through its contract, with what the test puts on
 * the device; the user picks and the contract hands back what was picked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickersTest {

	/**
	 * The application of the current test, read again before each test.
	 */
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
		// One HTML clip is listed as two rows, its plain text and its markup.
		Pickers.waitFor("the clip's text and markup listed", () -> list.getChildCount() == 2);

		// Row 1 is the markup, so the result must be typed text/html and its file hold the HTML as
		// copied.
		list.getChildAt(1).performClick();

		ClipboardPickerActivity.PickerContract.PickerResult result = Pickers.result(contract, picker);
		assertEquals("text/html", result.getMimeType());
		assertEquals("<p>Milk <b>and</b> bread</p>", Pickers.read(result.getUri()));
	}

	@Test
	public void galleryGivesTheImagesPicked() throws Exception {
		// Granted before start, so the picker goes to its albums rather than to the permission
		// request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// Three images in two buckets: bucket 1, Camera, holds 11 and 12, and bucket 2,
		// Screenshots, holds 13, so the album list has two rows and Camera is row 0.
		DeviceProvider.register("media")
				.table("external_images_media", "_id INTEGER", "_display_name", "date_modified INTEGER", "bucket_id INTEGER", "bucket_display_name")
				.row("external_images_media", "_id", 11, "_display_name", "dunes.jpg", "date_modified", 1700000000, "bucket_id", 1, "bucket_display_name", "Camera")
				.row("external_images_media", "_id", 12, "_display_name", "beach.jpg", "date_modified", 1700000100, "bucket_id", 1, "bucket_display_name", "Camera")
				.row("external_images_media", "_id", 13, "_display_name", "receipt.png", "date_modified", 1700000200, "bucket_id", 2, "bucket_display_name", "Screenshots");
		GalleryPickerActivity.PickImageContract contract = new GalleryPickerActivity.PickImageContract();
		Activity picker = Pickers.start(contract, null);
		Pickers.waitFor("two albums", () -> ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildCount() == 2);

		((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		// Opening Camera gives a back row and its two images, so the images sit at rows 1 and 2.
		Pickers.waitFor("the Camera album: back and two images", () -> ((RecyclerView) picker.findViewById(R.id.recycler_view)).getChildCount() == 3);
		RecyclerView images = picker.findViewById(R.id.recycler_view);
		// Both images are toggled by their selection control, and the pick is made from the action
		// menu rather than by tapping a row.
		images.getChildAt(1).findViewById(R.id.selection_toggle).performClick();
		images.getChildAt(2).findViewById(R.id.selection_toggle).performClick();
		Pickers.tapMenuItem(picker, R.id.menu_pick_selected);

		ClipData picked = Pickers.result(contract, picker);
		assertEquals(2, picked.getItemCount());
		// The URIs come back as 12 then 11, the order of date_modified from newest (1700000100
		// before 1700000000), not of the ids.
		assertEquals("content://media/external/images/media/12", picked.getItemAt(0).getUri().toString());
		assertEquals("content://media/external/images/media/11", picked.getItemAt(1).getUri().toString());
	}

	@Test
	public void contactsGivesTheContactsPicked() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		contacts();
		ContactsPickerActivity.PickContactsContract contract = new ContactsPickerActivity.PickContactsContract();
		Activity picker = Pickers.start(contract, null);
		RecyclerView list = picker.findViewById(R.id.list);
		Pickers.waitFor("three contacts", () -> list.getChildCount() == 3);

		// Rows 0 and 2 are picked and the export holds Ann and Cy, so the rows must run Ann, Bob,
		// Cy, matching the export's FIRST_NAME_ASC, though Cy is registered first.
		list.getChildAt(0).findViewById(R.id.selection).performClick();
		list.getChildAt(2).findViewById(R.id.selection).performClick();
		Pickers.tapMenuItem(picker, R.id.done);
		Pickers.waitUntilFinishing(picker);

		JSONObject export = new JSONObject(Pickers.read(Pickers.result(contract, picker)));
		assertEquals("FIRST_NAME_ASC", export.getString("sortOrder"));
		JSONArray picked = export.getJSONArray("contacts");
		assertEquals(2, picked.length());
		assertEquals("Ann Lee", picked.getJSONObject(0).getString("primaryName"));
		// Ann's data rows become one group per kind; data2 of 2 reads Mobile for the phone and
		// Work for the e-mail address.
		assertEquals("[{\"title\":\"Phone\",\"entries\":[{\"value\":\"555-0100\",\"label\":\"Mobile\"}]},"
				+ "{\"title\":\"E-mail\",\"entries\":[{\"value\":\"ann@example.com\",\"label\":\"Work\"}]}]",
				picked.getJSONObject(0).getJSONArray("groups").toString());
		assertEquals("Cy Young", picked.getJSONObject(1).getString("primaryName"));
		// The alternative name is display_name_alt as registered.
		assertEquals("Young, Cy", picked.getJSONObject(1).getString("alternativeName"));
	}

	@Test
	public void calendarGivesTheEventsOfTheDayPicked() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
		// Local midnight, so the hour offsets below are local clock times of today.
		long today = startOfToday();
		long hour = 3600000;
		// Two events fall today, 9 to 10 and 18 to 19; the third begins 33 hours after midnight,
		// at 9 tomorrow, so today's count reads 2 events.
		DeviceProvider.register("com.android.calendar")
				.table("calendars", "_id INTEGER", "calendar_displayName", "calendar_color INTEGER")
				.table("instances", "calendar_id INTEGER", "begin INTEGER", "end INTEGER", "allDay INTEGER", "displayColor INTEGER",
						"title", "description", "eventLocation", "visible INTEGER")
				.row("calendars", "_id", 1, "calendar_displayName", "Work", "calendar_color", 0x3366CC)
				.row("calendars", "_id", 2, "calendar_displayName", "Home", "calendar_color", 0xCC3333)
				.row("instances", "calendar_id", 1, "begin", today + 9 * hour, "end", today + 10 * hour, "allDay", 0,
						"displayColor", 0x3366CC, "title", "Stand-up", "eventLocation", "Room 4", "visible", 1)
				.row("instances", "calendar_id", 2, "begin", today + 18 * hour, "end", today + 19 * hour, "allDay", 0,
						"displayColor", 0xCC3333, "title", "Dinner", "description", "Bring dessert", "visible", 1)
				.row("instances", "calendar_id", 1, "begin", today + 33 * hour, "end", today + 34 * hour, "allDay", 0,
						"displayColor", 0x3366CC, "title", "Review", "visible", 1);
		CalendarPickerActivity.CalendarPickerContract contract = new CalendarPickerActivity.CalendarPickerContract();
		Activity picker = Pickers.start(contract, null);
		View todayButton = picker.findViewById(R.id.today);
		TextView todayCount = picker.findViewById(R.id.today_count);
		Pickers.waitFor("today's events counted", () -> todayCount.getText().toString().equals("2 events"));
		assertTrue(todayButton.isEnabled());

		// Tapping today picks the whole day and finishes; the export holds one day dated at
		// midnight, with both events in order of their start.
		todayButton.performClick();
		Pickers.waitUntilFinishing(picker);

		JSONArray days = new JSONObject(Pickers.read(Pickers.result(contract, picker))).getJSONArray("days");
		assertEquals(1, days.length());
		assertEquals(today, days.getJSONObject(0).getLong("date"));
		JSONArray events = days.getJSONObject(0).getJSONArray("events");
		assertEquals(2, events.length());
		assertEquals("Stand-up", events.getJSONObject(0).getString("title"));
		assertEquals("Room 4", events.getJSONObject(0).getString("location"));
		// The display color 0x3366CC is exported with its alpha set to opaque, as 0xFF3366CC.
		assertEquals(0xFF3366CC, events.getJSONObject(0).getInt("color"));
		assertEquals(today + 9 * hour, events.getJSONObject(0).getLong("start"));
		assertEquals("Dinner", events.getJSONObject(1).getString("title"));
		assertEquals(today + 19 * hour, events.getJSONObject(1).getLong("end"));
	}

	@Test
	public void callLogGivesTheCallsOfTheDayPicked() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
		// The first two calls fall one and two minutes after midnight; Bob's is an hour before it,
		// so yesterday, which leaves 2 calls for today.
		long today = startOfToday();
		DeviceProvider.register("call_log")
				.table("calls", "name", "number", "numbertype INTEGER", "numberlabel", "type INTEGER", "date INTEGER", "duration INTEGER")
				.row("calls", "name", "Ann Lee", "number", "555-0100", "numbertype", 2, "type", 1, "date", today + 60000, "duration", 95)
				.row("calls", "number", "-2", "type", 3, "date", today + 120000, "duration", 0)
				.row("calls", "name", "Bob Stone", "number", "555-0142", "numbertype", 1, "type", 2, "date", today - 3600000, "duration", 30);
		CallLogPickerActivity.CallLogContract contract = new CallLogPickerActivity.CallLogContract();
		Activity picker = Pickers.start(contract, null);
		View todayButton = picker.findViewById(R.id.today_view);
		TextView todayCount = picker.findViewById(R.id.today_count_text);
		Pickers.waitFor("today's calls counted", () -> todayCount.getText().toString().equals("2 calls"));

		todayButton.performClick();
		Pickers.waitUntilFinishing(picker);

		JSONArray calls = new JSONObject(Pickers.read(Pickers.result(contract, picker))).getJSONArray("calls");
		assertEquals(2, calls.length());
		// Type 1 becomes INCOMING and type 3 MISSED, and numbertype 2 reads Mobile. The whole JSON
		// is compared as a string, so key order counts too.
		assertEquals("{\"type\":\"INCOMING\",\"name\":\"Ann Lee\",\"number\":\"555-0100\",\"numberType\":\"Mobile\","
				+ "\"date\":" + (today + 60000) + ",\"duration\":95}", calls.getJSONObject(0).toString());
		// The call with no name and number -2 is exported with an empty name and number type and
		// the number Unknown.
		assertEquals("{\"type\":\"MISSED\",\"name\":\"\",\"number\":\"Unknown\",\"numberType\":\"\","
				+ "\"date\":" + (today + 120000) + ",\"duration\":0}", calls.getJSONObject(1).toString());
	}

	@Test
	public void messagesGivesTheConversationsPicked() throws Exception {
		// Contacts are registered as well, and Ann's number 555-0100 there matches canonical
		// address 1.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
		contacts();
		// Conversations name their people by ids into canonical_addresses, separated by spaces:
		// thread 7's 1 2 means 555-0100 and 555-0142.
		DeviceProvider.register("mms-sms")
				.table("canonical_addresses", "_id INTEGER", "address")
				.table("conversations", "_id INTEGER", "recipient_ids", "snippet", "message_count INTEGER", "date INTEGER")
				.row("canonical_addresses", "_id", 1, "address", "555-0100")
				.row("canonical_addresses", "_id", 2, "address", "555-0142")
				.row("conversations", "_id", 5, "recipient_ids", "1", "snippet", "See you at six", "message_count", 3, "date", 1700000000000L)
				.row("conversations", "_id", 7, "recipient_ids", "1 2", "snippet", "Who brings the cake?", "message_count", 9, "date", 1700000500000L)
				.row("conversations", "_id", 9, "recipient_ids", "2", "snippet", "Parcel arrived", "message_count", 1, "date", 1700000900000L);
		MessagesPickerActivity.PickerContract contract = new MessagesPickerActivity.PickerContract();
		Activity picker = Pickers.start(contract, null);
		RecyclerView list = picker.findViewById(R.id.list);
		Pickers.waitFor("three conversations", () -> list.getChildCount() == 3);

		// Rows 0 and 2 are picked by their cards and threads 9 and 5 come back without 7, so 7
		// lies between them in the list, as it does by date.
		list.getChildAt(0).findViewById(R.id.card).performClick();
		list.getChildAt(2).findViewById(R.id.card).performClick();
		Pickers.tapMenuItem(picker, R.id.action_select_all);
		Pickers.waitUntilFinishing(picker);

		assertEquals(Uri.parse("content://mms-sms/conversations?thread_id=9&thread_id=5"), Pickers.result(contract, picker));
	}

	/**
	 * ArchivingWebView takes the place of the web view's archive saving, so picking the page
	 * writes a small archive file.
	 */
	@Test
	@Config(shadows = ArchivingWebView.class)
	public void webSiteGivesThePageVisited() throws Exception {
		WebSitePickerActivity.PickWebSiteContract contract = new WebSitePickerActivity.PickWebSiteContract();
		Activity picker = Pickers.start(contract, null);
		WebView page = (WebView) ((android.view.ViewGroup) picker.findViewById(R.id.web_view_container)).getChildAt(0);
		// The start page is reported loaded before an address is typed.
		shadowOf(page).performSuccessfulPageLoadClientCallbacks();
		TextInputLayout address = picker.findViewById(R.id.query_text_input);
		address.getEditText().setText("example.org/menu");
		address.getEditText().onEditorAction(EditorInfo.IME_ACTION_GO);
		assertEquals("https://example.org/menu", shadowOf(page).getLastLoadedUrl());

		Pickers.tapMenuItem(picker, R.id.select);
		Pickers.waitUntilFinishing(picker);

		WebSitePickerActivity.PickWebSiteContract.PickResult result = Pickers.result(contract, picker);
		assertEquals("https://example.org/menu", result.getUrl());
		// The result file is the archive written by the shadow, so it carries the address loaded.
		assertTrue(Pickers.read(result.getUri()).contains("Content-Location: https://example.org/menu"));
	}

	/** The device's web engine saving the page shown as a web archive. */
	@Implements(WebView.class)
	public static class ArchivingWebView extends ShadowWebView {
		@Implementation
		protected void saveWebArchive(String basename, boolean autoname, ValueCallback<String> callback) throws Exception {
			// Writes headers then an empty page to the path given, and reports that path to the
			// callback as the saved file.
			try (FileOutputStream out = new FileOutputStream(basename)) {
				out.write(("MIME-Version: 1.0\r\nContent-Type: text/html\r\nContent-Location: " + getUrl() + "\r\n\r\n<html></html>").getBytes());
			}
			callback.onReceiveValue(basename);
		}
	}

	/**
	 * Local midnight of the current day in the default time zone, in milliseconds; the calendar
	 * and call log tests count offsets from it.
	 */
	static long startOfToday() {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day.getTimeInMillis();
	}

	/** Three contacts: Ann with a phone and an e-mail address, Bob with a note, Cy with a phone. */
	static DeviceProvider contacts() {
		// Cy is registered before Ann and Bob, so a list running Ann, Bob, Cy is sorted by the
		// picker rather than taken in insert order. Bob has no phone number, only a note; data2
		// gives the kind of each phone or address.
		return DeviceProvider.register("com.android.contacts")
				.table("contacts", "lookup", "display_name", "display_name_alt", "has_phone_number INTEGER")
				.table("data", "lookup", "display_name", "mimetype", "data1", "data2", "data3", "data4", "data5", "data6", "data7",
						"data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15")
				.row("contacts", "lookup", "cy", "display_name", "Cy Young", "display_name_alt", "Young, Cy", "has_phone_number", 1)
				.row("contacts", "lookup", "ann", "display_name", "Ann Lee", "display_name_alt", "Lee, Ann", "has_phone_number", 1)
				.row("contacts", "lookup", "bob", "display_name", "Bob Stone", "display_name_alt", "Stone, Bob", "has_phone_number", 0)
				.row("data", "lookup", "ann", "display_name", "Ann Lee", "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "555-0100", "data2", 2)
				.row("data", "lookup", "ann", "display_name", "Ann Lee", "mimetype", "vnd.android.cursor.item/email_v2", "data1", "ann@example.com", "data2", 2)
				.row("data", "lookup", "bob", "display_name", "Bob Stone", "mimetype", "vnd.android.cursor.item/note", "data1", "Met in Rome")
				.row("data", "lookup", "cy", "display_name", "Cy Young", "mimetype", "vnd.android.cursor.item/phone_v2", "data1", "555-0199", "data2", 1);
	}
}
