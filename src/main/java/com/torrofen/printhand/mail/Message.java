package com.torrofen.printhand.mail;

import java.util.Date;

import jakarta.mail.Address;

/**
 * A message of a mail folder. The envelope getters answer from what Folder.fetch loaded, so a
 * list can call them on the UI thread; what could not be read gives null (or false).
 */
public class Message extends MailPart {

	public enum RecipientType {
		TO(jakarta.mail.Message.RecipientType.TO),
		CC(jakarta.mail.Message.RecipientType.CC),
		BCC(jakarta.mail.Message.RecipientType.BCC);

		final jakarta.mail.Message.RecipientType serverType;

		RecipientType(jakarta.mail.Message.RecipientType serverType) {
			this.serverType = serverType;
		}
	}

	private final String uid;

	Message(jakarta.mail.Message message, String uid) {
		super(message, null, 0);
		this.uid = uid;
	}

	jakarta.mail.Message getServerMessage() {
		return (jakarta.mail.Message) part;
	}

	/**
	 * The id the server keeps for the message in its folder, e.g. "4711" (IMAP) or a POP3 UIDL.
	 */
	public String getUid() {
		return uid;
	}

	public String getSubject() {
		try {
			return getServerMessage().getSubject();
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	public Address[] getFrom() {
		try {
			return getServerMessage().getFrom();
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	public Address[] getRecipients(RecipientType type) {
		try {
			return getServerMessage().getRecipients(type.serverType);
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	public Date getSentDate() {
		try {
			Date date = getServerMessage().getSentDate();
			return date != null ? date : getServerMessage().getReceivedDate();
		} catch (jakarta.mail.MessagingException e) {
			return null;
		}
	}

	public boolean isSet(Flag flag) {
		try {
			return getServerMessage().isSet(flag.serverFlag);
		} catch (jakarta.mail.MessagingException e) {
			return false;
		}
	}

	/**
	 * Whether the message is a mixed multipart, the form mail with attachments takes.
	 */
	public boolean hasAttachments() {
		try {
			return getServerMessage().isMimeType("multipart/mixed");
		} catch (jakarta.mail.MessagingException e) {
			return false;
		}
	}
}
