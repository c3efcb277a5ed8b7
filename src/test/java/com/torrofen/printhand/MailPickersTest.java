package com.torrofen.printhand;

import android.app.Activity;
import android.content.Intent;
import android.app.SearchManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.happy2print.premium.R;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The mail pickers, started through their contracts, against servers on loopback: the user signs
 * in, opens a folder and picks a message, and the contract hands back the exported document.
 */
@RunWith(MailPickersTest.Runner.class)
public class MailPickersTest {

	/**
	 * Robolectric loads com.sun.* (jakarta.mail's providers, such as IMAPStore) outside its sandbox;
	 * jakarta.* has to come from the same place, or IMAPStore is no jakarta.mail.Store. The mail
	 * server runs there too, on the real clock rather than the sandbox's paused one. Robolectric
	 * hands the same sandbox to configurations that differ only in packages: the class named keeps
	 * this one apart.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> test) throws InitializationError {
			super(test);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("jakarta.")
					.doNotAcquirePackage("com.icegreen.").doNotAcquireClass(GreenMail.class.getName()).build();
		}
	}

	private GreenMail mail;
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		mail = new GreenMail(ServerSetup.IMAP.dynamicPort());
		mail.start();
		// The account lookup is refused on loopback, so the user types the server in.
		System.setProperty("host.autoconfig.thunderbird.net", "127.0.0.1:1");
	}

	@After
	public void tearDown() {
		// The picker's loads end with it, before its server goes.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		System.clearProperty("host.autoconfig.thunderbird.net");
		mail.stop();
	}

	@Test
	public void emailGivesTheMessagePicked() throws Exception {
		deliver("INBOX", "Bob <bob@example.test>", "Invoice", "Please find the invoice.", 1700000000000L);
		deliver("INBOX", "Carol <carol@example.test>", "Lunch", "Lunch at noon?", 1700000100000L);
		EmailPickerActivity.EmailPickerContract contract = new EmailPickerActivity.EmailPickerContract();
		Activity picker = signIn(contract, "secret");

		RecyclerView list = open(picker, "Inbox", 3);
		assertEquals("[Back, Bob, Carol]", rows(list, R.id.from).toString());
		list.getChildAt(2).performClick();

		Pickers.waitUntilFinishing(picker);
		EmailPickerActivity.EmailPickerContract.ParseResultValue result = Pickers.result(contract, picker);
		assertEquals("application/json", result.getMimeType());
		JSONArray messages = new JSONObject(Pickers.read(result.getUri())).getJSONArray("messages");
		assertEquals(1, messages.length());
		JSONObject message = messages.getJSONObject(0);
		assertEquals("Lunch", message.getString("subject"));
		assertEquals("Lunch at noon?", message.getString("body"));
		assertEquals("carol@example.test", message.getJSONArray("from").getJSONObject(0).getString("email"));
		assertEquals("ann@example.test", message.getJSONArray("to").getJSONObject(0).getString("email"));
		assertEquals(1700000100000L, message.getLong("timestamp"));
	}

	@Test
	public void emailFolderListsMessageWithoutSubject() throws Exception {
		// A message with no Subject header is listed, and so are the messages after it.
		deliver("INBOX", "Bob <bob@example.test>", null, "No subject here.", 1700000000000L);
		deliver("INBOX", "Carol <carol@example.test>", "Lunch", "Lunch at noon?", 1700000100000L);
		Activity picker = signIn(new EmailPickerActivity.EmailPickerContract(), "secret");

		RecyclerView list = open(picker, "Inbox", 3);
		assertEquals("[Back, Bob, Carol]", rows(list, R.id.from).toString());
		assertEquals("[Back, , Lunch]", rows(list, R.id.subject).toString());
	}

	@Test
	public void emailWrongPasswordShowsTheServersAnswer() throws Exception {
		Activity picker = signIn(new EmailPickerActivity.EmailPickerContract(), "wrong");

		TextView error = picker.findViewById(R.id.errorTextView);
		Pickers.waitFor("the error shown", () -> error.isShown());
		assertTrue(error.getText().toString(), error.getText().toString().contains("LOGIN failed"));
		assertTrue(picker.findViewById(R.id.imapSubmitButton).isShown());
	}

	@Test
	public void emailEmptyFolderShowsOnlyTheWayBack() throws Exception {
		deliver("INBOX", "Bob <bob@example.test>", "Invoice", "Please find the invoice.", 1700000000000L);
		mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("ann@example.test"), "Archive");
		Activity picker = signIn(new EmailPickerActivity.EmailPickerContract(), "secret");

		RecyclerView list = open(picker, "Archive", 1);
		list.getChildAt(0).performClick();
		Pickers.waitFor("the account's folders again", () -> rows(list, R.id.folderName).contains("Inbox"));
	}

	@Test
	public void emailSearchFindsMessagesInAllFolders() throws Exception {
		deliver("INBOX", "Bob <bob@example.test>", "Invoice 12", "Please find the invoice.", 1700000000000L);
		deliver("INBOX", "Carol <carol@example.test>", "Lunch", "Lunch at noon?", 1700000100000L);
		Activity picker = signIn(new EmailPickerActivity.EmailPickerContract(), "secret");
		RecyclerView list = picker.findViewById(R.id.listView);
		Pickers.waitFor("the folders", () -> rows(list, R.id.folderName).contains("Inbox"));

		((EmailPickerActivity) picker).onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "invoice"));

		Pickers.waitFor("one message found", () -> rows(list, R.id.subject).equals(List.of("Invoice 12")));
	}

	private void deliver(String folder, String from, String subject, String text, long sent) throws Exception {
		MimeMessage message = new MimeMessage(Session.getInstance(new java.util.Properties()));
		message.setFrom(new InternetAddress(from));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@example.test"));
		message.setSubject(subject);
		message.setText(text);
		message.setSentDate(new Date(sent));
		message.saveChanges();
		mail.setUser("ann@example.test", "ann@example.test", "secret").deliver(message);
	}

	/** Starts the picker and signs in as the user would: the address, then the server's form. */
	private Activity signIn(EmailPickerActivity.EmailPickerContract contract, String password) throws Exception {
		mail.setUser("ann@example.test", "ann@example.test", "secret");
		controller = Pickers.launch(contract, null);
		Activity picker = (Activity) controller.get();
		TextView address = ((TextInputLayout) picker.findViewById(R.id.emailInputLayout)).getEditText();
		address.setText("ann@example.test");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		Pickers.waitFor("the server form", () -> picker.findViewById(R.id.imapSubmitButton).isShown());
		assertEquals("ann@example.test", field(picker, R.id.imapUsernameLayout).getText().toString());
		field(picker, R.id.imapPasswordLayout).setText(password);
		field(picker, R.id.imapHostLayout).setText("127.0.0.1");
		field(picker, R.id.imapPortLayout).setText(String.valueOf(mail.getImap().getPort()));
		picker.findViewById(R.id.imapSubmitButton).performClick();
		return picker;
	}

	/** Taps the folder among the account's folders and waits for its rows. */
	private static RecyclerView open(Activity picker, String folder, int rows) throws Exception {
		RecyclerView list = picker.findViewById(R.id.listView);
		Pickers.waitFor("the folder " + folder, () -> rows(list, R.id.folderName).contains(folder));
		list.getChildAt(rows(list, R.id.folderName).indexOf(folder)).performClick();
		Pickers.waitFor(rows + " rows in " + folder, () -> list.getChildCount() == rows && !rows(list, R.id.folderName).contains(folder));
		return list;
	}

	private static TextView field(Activity picker, int layout) {
		return ((TextInputLayout) picker.findViewById(layout)).getEditText();
	}

	/** The text of the view with the id in each row, or the row's own text where it has none. */
	private static List<String> rows(RecyclerView list, int id) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = row.findViewById(id) != null ? row.findViewById(id) : row instanceof TextView ? (TextView) row : null;
			rows.add(text == null ? "" : text.getText().toString());
		}
		return rows;
	}
}
