package mail;

import android.net.Uri;

import com.torrofen.CrashReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bundle.MessageBundle;
import model.EmailDocument;

/**
 * A Gmail thread as the Gmail picker hands it on: the records of its message bundle, taken as the
 * email picker's messages.
 */
public class GmailThread {

	public static final Parser PARSER = new Parser();

	/**
	 * Reads the picker's bundle; one that can't be read is reported and gives an empty thread.
	 */
	public static class Parser {
		public GmailThread parse(Uri uri) {
			List<EmailDocument.Message> messages = new ArrayList<>();
			try {
				for (MessageBundle.Record record : MessageBundle.read(uri).getRecords()) {
					messages.add(new EmailDocument.Message(record.getDate(), addresses(Collections.singletonList(record.getFrom())),
							addresses(record.getToList()), addresses(record.getCcList()), addresses(record.getBccList()),
							record.getSubject(), record.getBody(), record.getAttachments()));
				}
			} catch (Exception e) {
				CrashReporter.report(e);
				messages.clear();
			}
			return new GmailThread(new EmailDocument(messages));
		}

		private static List<EmailDocument.Address> addresses(List<MessageBundle.Address> list) {
			List<EmailDocument.Address> addresses = new ArrayList<>();
			for (MessageBundle.Address address : list) {
				addresses.add(new EmailDocument.Address(address.getEmail(), address.getDisplayName()));
			}
			return addresses;
		}
	}

	private final EmailDocument document;
	private final List<GmailMessage> messages = new ArrayList<>();

	private GmailThread(EmailDocument document) {
		this.document = document;
		for (EmailDocument.Message message : document.getMessages()) {
			messages.add(new GmailMessage(message));
		}
	}

	public EmailDocument getDocument() {
		return document;
	}

	public List<GmailMessage> getMessages() {
		return messages;
	}

	public static class GmailMessage extends EmailThread.EmailMessage {

		private GmailMessage(EmailDocument.Message message) {
			super(message);
		}

		public EmailThread.EmailAddress getSender() {
			return getAddresses().get(0);
		}
	}
}
