package com.torrofen.printhand.mail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sun.mail.pop3.POP3Folder;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.UIDFolder;
import jakarta.mail.search.ComparisonTerm;
import jakarta.mail.search.ReceivedDateTerm;
import jakarta.mail.search.SentDateTerm;

/**
 * A folder (IMAP) or the inbox (POP3) of a mail account. Messages are numbered from 1, oldest
 * first, as the server numbers them; between open and close they can be listed and fetched.
 */
public class Folder {

	public enum OpenMode {
		READ_ONLY,
		READ_WRITE
	}

	private final MailStore store;
	private final jakarta.mail.Folder folder;

	public Folder(MailStore store, jakarta.mail.Folder folder) {
		this.store = store;
		this.folder = folder;
	}

	/**
	 * The full name, e.g. "INBOX" or "Work/Invoices", which MailStore.getFolder takes back.
	 */
	public String getName() {
		return folder.getFullName();
	}

	/**
	 * Opens the folder; one already open in another mode is opened again in this one.
	 */
	public void open(OpenMode mode) throws MessagingException {
		int serverMode = mode == OpenMode.READ_WRITE ? jakarta.mail.Folder.READ_WRITE : jakarta.mail.Folder.READ_ONLY;
		try {
			if (folder.isOpen()) {
				if (folder.getMode() == serverMode) {
					return;
				}
				folder.close(false);
			}
			folder.open(serverMode);
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * Closes the folder, keeping deleted messages; a failure only leaves it closed.
	 */
	public void close() {
		try {
			if (folder.isOpen()) {
				folder.close(false);
			}
		} catch (jakarta.mail.MessagingException e) {
			e.printStackTrace();
		}
	}

	public int getMessageCount() throws MessagingException {
		try {
			return folder.getMessageCount();
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * POP3 keeps no flags on the server.
	 */
	public boolean supportsFetchingFlags() {
		return !(store instanceof Pop3Store);
	}

	/**
	 * The messages numbered start to end (from 1, both included) that arrived on or after
	 * earliestDate; a null date or the epoch takes them all. Only their uids are loaded.
	 */
	public Message[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener) throws MessagingException {
		try {
			jakarta.mail.Message[] found = folder.getMessages(start, end);
			if (earliestDate != null && earliestDate.getTime() > 0) {
				// POP3 keeps no received date, so the sent date stands in for it there.
				ComparisonTerm term = store instanceof Pop3Store ? new SentDateTerm(ComparisonTerm.GE, earliestDate)
						: new ReceivedDateTerm(ComparisonTerm.GE, earliestDate);
				found = folder.search(term, found);
			}
			jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
			profile.add(UIDFolder.FetchProfileItem.UID);
			folder.fetch(found, profile);

			Message[] messages = new Message[found.length];
			for (int i = 0; i < found.length; i++) {
				messages[i] = new Message(found[i], getUid(found[i]));
				if (listener != null) {
					listener.messageFinished(messages[i], i, found.length);
				}
			}
			return messages;
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The message with this uid (see Message.getUid).
	 */
	public Message getMessage(String uid) throws MessagingException {
		jakarta.mail.Message message = findMessage(uid);
		if (message == null) {
			throw new MessagingException("No message " + uid + " in " + getName());
		}
		return new Message(message, uid);
	}

	/**
	 * Loads the envelopes of the messages and what the profile names; see FetchProfile.Item.
	 */
	public void fetch(Message[] messages, FetchProfile fetchProfile, MessageRetrievalListener listener) throws MessagingException {
		jakarta.mail.Message[] serverMessages = new jakarta.mail.Message[messages.length];
		for (int i = 0; i < messages.length; i++) {
			serverMessages[i] = messages[i].getServerMessage();
		}
		boolean content = fetchProfile.contains(FetchProfile.Item.BODY_SANE) || fetchProfile.contains(FetchProfile.Item.STRUCTURE)
				|| fetchProfile.contains(FetchProfile.Item.BODY);

		jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
		profile.add(jakarta.mail.FetchProfile.Item.ENVELOPE);
		if (fetchProfile.contains(FetchProfile.Item.FLAGS)) {
			profile.add(jakarta.mail.FetchProfile.Item.FLAGS);
		}
		if (content) {
			profile.add(jakarta.mail.FetchProfile.Item.CONTENT_INFO);
		}
		try {
			folder.fetch(serverMessages, profile);
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}

		for (int i = 0; i < messages.length; i++) {
			Message message = messages[i];
			if (content && message.body == null) {
				message.body = new MailPart.ServerBody(message.part);
			}
			if (fetchProfile.contains(FetchProfile.Item.BODY)) {
				fetchLeaves(message, message);
			}
			if (listener != null) {
				listener.messageFinished(message, i, messages.length);
			}
		}
	}

	/**
	 * Downloads the content of one part of the message into a file (see MailSetup), which
	 * becomes the part's body. The message may come from an earlier opening of the folder.
	 */
	public void fetchPart(Message message, MailPart part, MessageRetrievalListener listener) throws MessagingException {
		jakarta.mail.Message serverMessage = message.getServerMessage();
		Part source = part.part;
		if (serverMessage.getFolder() != folder) {
			// Parts of a message from a closed folder are found again in this one by their place.
			serverMessage = findMessage(message.getUid());
			if (serverMessage == null) {
				throw new MessagingException("No message " + message.getUid() + " in " + getName());
			}
			source = findPart(serverMessage, part);
		}
		try {
			part.body = MailSetup.store(source.getInputStream());
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		} catch (IOException e) {
			throw new MessagingException(e);
		}
		if (listener != null) {
			listener.messageFinished(message, 0, 1);
		}
	}

	private void fetchLeaves(Message message, MailPart part) throws MessagingException {
		List<MailPart> parts = part.getParts();
		if (parts.isEmpty()) {
			fetchPart(message, part, null);
		} else {
			for (MailPart child : new ArrayList<MailPart>(parts)) {
				fetchLeaves(message, child);
			}
		}
	}

	private Part findPart(jakarta.mail.Message serverMessage, MailPart part) throws MessagingException {
		if (part.parent == null) {
			return serverMessage;
		}
		Part parent = findPart(serverMessage, part.parent);
		try {
			return ((Multipart) parent.getContent()).getBodyPart(part.index);
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		} catch (IOException e) {
			throw new MessagingException(e);
		}
	}

	private jakarta.mail.Message findMessage(String uid) throws MessagingException {
		try {
			if (folder instanceof UIDFolder) {
				return ((UIDFolder) folder).getMessageByUID(Long.parseLong(uid));
			}
			// POP3 has no lookup by uid: the uids of all messages are loaded and compared.
			jakarta.mail.Message[] all = folder.getMessages();
			jakarta.mail.FetchProfile profile = new jakarta.mail.FetchProfile();
			profile.add(UIDFolder.FetchProfileItem.UID);
			folder.fetch(all, profile);
			for (jakarta.mail.Message message : all) {
				if (uid.equals(getUid(message))) {
					return message;
				}
			}
			return null;
		} catch (NumberFormatException e) {
			return null;
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	private String getUid(jakarta.mail.Message message) throws jakarta.mail.MessagingException {
		if (folder instanceof UIDFolder) {
			return String.valueOf(((UIDFolder) folder).getUID(message));
		}
		if (folder instanceof POP3Folder) {
			return ((POP3Folder) folder).getUID(message);
		}
		return String.valueOf(message.getMessageNumber());
	}
}
