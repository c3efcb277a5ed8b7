package com.torrofen.printhand.mail;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.ParameterList;

/**
 * One part of a message: the message itself, a multipart holding other parts, or a leaf such as
 * a text or an attachment. The type, disposition, content id and size come from the message's
 * structure, so reading them downloads nothing; the content comes from getBody.
 */
public class MailPart {

	final Part part;
	/** The multipart this part is in, and its index there; null for the message itself. */
	final MailPart parent;
	final int index;
	MessageBody body;
	private List<MailPart> parts;

	MailPart(Part part, MailPart parent, int index) {
		this.part = part;
		this.parent = parent;
		this.index = index;
		// A part of a message reads its content from the server until Folder.fetchPart keeps it
		// in a file.
		if (parent != null) {
			this.body = new ServerBody(part);
		}
	}

	/**
	 * The content: a file once the part was fetched (see MailSetup), before that the content on
	 * the server, which needs the message's folder open. A message has none until its structure
	 * or body is fetched.
	 */
	public MessageBody getBody() {
		return body;
	}

	/**
	 * The Content-Type header, e.g. "image/png; name=photo.png".
	 */
	public String getContentType() throws MessagingException {
		try {
			String contentType = part.getContentType();
			return contentType != null ? contentType : "text/plain";
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The base type in lower case, e.g. "image/png".
	 */
	public String getMimeType() throws MessagingException {
		String contentType = getContentType();
		try {
			return new ContentType(contentType).getBaseType().toLowerCase();
		} catch (jakarta.mail.MessagingException e) {
			// An unreadable header still names its type before the first ';'.
			int semicolon = contentType.indexOf(';');
			return (semicolon == -1 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
		}
	}

	/**
	 * The Content-Disposition: its type and the file name, e.g. "attachment; filename=a.pdf";
	 * null when the part has none.
	 */
	public String getDisposition() throws MessagingException {
		try {
			String disposition = part.getDisposition();
			if (disposition == null) {
				return null;
			}
			String fileName = part.getFileName();
			if (fileName == null) {
				return disposition;
			}
			ParameterList parameters = new ParameterList();
			parameters.set("filename", fileName);
			return disposition + parameters.toString();
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The Content-ID without its angle brackets, as "cid:" links name it; null when there is none.
	 */
	public String getContentId() throws MessagingException {
		try {
			String contentId = part instanceof MimePart ? ((MimePart) part).getContentID() : null;
			if (contentId == null) {
				return null;
			}
			contentId = contentId.trim();
			if (contentId.startsWith("<") && contentId.endsWith(">")) {
				contentId = contentId.substring(1, contentId.length() - 1);
			}
			return contentId;
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The size of the content as sent, in bytes; -1 when unknown.
	 */
	public int getSize() throws MessagingException {
		try {
			return part.getSize();
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The parts of a multipart, in order; none for any other part.
	 */
	public List<MailPart> getParts() throws MessagingException {
		if (parts == null) {
			List<MailPart> list = new ArrayList<MailPart>();
			try {
				if (part.isMimeType("multipart/*")) {
					Multipart multipart = (Multipart) part.getContent();
					for (int i = 0; i < multipart.getCount(); i++) {
						list.add(new MailPart(multipart.getBodyPart(i), this, i));
					}
				}
			} catch (jakarta.mail.MessagingException e) {
				throw new MessagingException(e);
			} catch (IOException e) {
				throw new MessagingException(e);
			}
			parts = list;
		}
		return parts;
	}

	/**
	 * The content of a part as the server holds it, read when asked for.
	 */
	static class ServerBody implements MessageBody {

		private final Part part;

		ServerBody(Part part) {
			this.part = part;
		}

		@Override
		public InputStream getInputStream() throws MessagingException {
			try {
				return part.getInputStream();
			} catch (jakarta.mail.MessagingException e) {
				throw new MessagingException(e);
			} catch (IOException e) {
				throw new MessagingException(e);
			}
		}
	}
}
