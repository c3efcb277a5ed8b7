package mail;

import android.net.Uri;

import com.torrofen.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import model.EmailDocument;

/**
 * A mail thread as the email picker hands it on: the messages of its document.
 */
public class EmailThread {

	public static final Parser PARSER = new Parser();

	/**
	 * Reads the picker's document; one that can't be read is reported and gives an empty thread.
	 */
	public static class Parser {
		public EmailThread parse(Uri uri) {
			try {
				return new EmailThread(EmailDocument.read(uri));
			} catch (Exception e) {
				CrashReporter.report(e);
				return new EmailThread(new EmailDocument(Collections.<EmailDocument.Message>emptyList()));
			}
		}
	}

	private final EmailDocument document;
	private final List<EmailMessage> messages = new ArrayList<>();

	private EmailThread(EmailDocument document) {
		this.document = document;
		for (EmailDocument.Message message : document.getMessages()) {
			messages.add(new EmailMessage(message));
		}
	}

	public EmailDocument getDocument() {
		return document;
	}

	public List<EmailMessage> getMessages() {
		return messages;
	}

	public static class EmailMessage {

		private final EmailDocument.Message message;

		EmailMessage(EmailDocument.Message message) {
			this.message = message;
		}

		/**
		 * The senders.
		 */
		public List<EmailAddress> getAddresses() {
			List<EmailAddress> addresses = new ArrayList<>();
			for (EmailDocument.Address address : message.getFrom()) {
				addresses.add(new EmailAddress(address));
			}
			return addresses;
		}

		public String getSubject() {
			return message.getSubject();
		}

		public long getDateMillis() {
			return message.getTimestamp();
		}
	}

	public static class EmailAddress {

		private final EmailDocument.Address address;

		private EmailAddress(EmailDocument.Address address) {
			this.address = address;
		}

		public String getName() {
			return address.getName();
		}

		public String getEmail() {
			return address.getEmail();
		}
	}
}
