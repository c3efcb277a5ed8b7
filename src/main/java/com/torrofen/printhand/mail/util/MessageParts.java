package com.torrofen.printhand.mail.util;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.torrofen.printhand.mail.MailPart;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.mail.MessageBody;
import com.torrofen.printhand.mail.MessagingException;
import com.happy2print.premium.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.ParameterList;
import jakarta.mail.internet.ParseException;

/**
 * Reads the parts of a message: which make its text and which are attachments, and the names
 * and types in their headers.
 *
 * The text is every text/plain or text/html part not marked as an attachment; of a
 * multipart/alternative only the richest choice counts (HTML before plain text). All other
 * leaves are attachments, inline images included.
 */
public class MessageParts {

	/**
	 * The text of a message as HTML.
	 */
	public static class ViewableContent {
		public final String html;

		ViewableContent(String html) {
			this.html = html;
		}
	}

	public static List<MailPart> getViewableParts(Message message) throws MessagingException {
		List<MailPart> viewables = new ArrayList<MailPart>();
		collect(message, viewables, null);
		return viewables;
	}

	public static List<MailPart> getAttachments(Message message) throws MessagingException {
		List<MailPart> attachments = new ArrayList<MailPart>();
		collect(message, null, attachments);
		return attachments;
	}

	/**
	 * The text parts as one piece of HTML: HTML parts as they are, plain text escaped with its
	 * line breaks kept, parts divided by a rule. A message without text says so.
	 */
	public static ViewableContent getViewableContent(Context context, Message message) throws MessagingException {
		StringBuilder html = new StringBuilder();
		for (MailPart part : getViewableParts(message)) {
			MessageBody body = part.getBody();
			if (body == null) {
				continue;
			}
			String text = readText(body, getHeaderParameter(part.getContentType(), "charset"));
			if (html.length() > 0) {
				html.append("<hr>");
			}
			if ("text/html".equals(part.getMimeType())) {
				html.append(text);
			} else {
				html.append(TextUtils.htmlEncode(text).replaceAll("\r?\n", "<br>"));
			}
		}
		if (html.length() == 0) {
			html.append(TextUtils.htmlEncode(context.getString(R.string.label_message_no_text)));
		}
		return new ViewableContent(html.toString());
	}

	/**
	 * Decodes the RFC 2047 words of a header, e.g. "=?UTF-8?Q?caf=C3=A9?=" to "café"; a header
	 * that can't be decoded comes back as it is.
	 */
	public static String decodeHeader(String header) {
		if (header == null) {
			return null;
		}
		try {
			return MimeUtility.decodeText(MimeUtility.unfold(header));
		} catch (UnsupportedEncodingException e) {
			return header;
		}
	}

	/**
	 * A parameter of a header such as Content-Type or Content-Disposition, e.g. "name" of
	 * "image/png; name=\"a.png\"" is "a.png"; null when missing.
	 */
	public static String getHeaderParameter(String header, String name) {
		if (header == null) {
			return null;
		}
		int semicolon = header.indexOf(';');
		if (semicolon == -1) {
			return null;
		}
		try {
			return new ParameterList(header.substring(semicolon)).get(name);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Decodes an attachment name: RFC 2047 words, and raw 8-bit text, which is read in the
	 * message's charset.
	 */
	public static String decodeFileName(String name, Message message) throws MessagingException {
		String decoded = decodeHeader(name);
		String charset = getHeaderParameter(message.getContentType(), "charset");
		if (charset == null || !hasRawBytes(decoded)) {
			return decoded;
		}
		try {
			// Header bytes were read one char each, so the ISO-8859-1 bytes are the raw ones.
			return new String(decoded.getBytes("ISO-8859-1"), MimeUtility.javaCharset(charset));
		} catch (UnsupportedEncodingException e) {
			return decoded;
		}
	}

	/**
	 * The usual file extension for a Content-Type, e.g. "pdf" for "application/pdf; name=x";
	 * null when unknown.
	 */
	public static String getExtensionByMimeType(String contentType) {
		if (contentType == null) {
			return null;
		}
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(baseType(contentType));
	}

	/**
	 * The type to open an attachment with: the one it was sent with, or, when that is missing or
	 * only says "bytes", the one its file name's extension stands for.
	 */
	public static String resolveMimeType(String mimeType, String name) {
		String type = mimeType != null ? baseType(mimeType) : "";
		if (type.length() == 0 || "application/octet-stream".equals(type)) {
			int dot = name != null ? name.lastIndexOf('.') : -1;
			if (dot != -1) {
				String byName = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
				if (byName != null) {
					return byName;
				}
			}
			return "application/octet-stream";
		}
		return type;
	}

	private static void collect(MailPart part, List<MailPart> viewables, List<MailPart> attachments) throws MessagingException {
		String mimeType = part.getMimeType();
		if (mimeType.startsWith("multipart/")) {
			List<MailPart> children = part.getParts();
			if ("multipart/alternative".equals(mimeType)) {
				MailPart chosen = null;
				for (MailPart child : children) {
					String childType = child.getMimeType();
					if ("text/html".equals(childType) || childType.startsWith("multipart/")) {
						chosen = child;
					} else if (chosen == null && "text/plain".equals(childType)) {
						chosen = child;
					}
				}
				if (chosen == null && !children.isEmpty()) {
					chosen = children.get(children.size() - 1);
				}
				if (chosen != null) {
					collect(chosen, viewables, attachments);
				}
			} else {
				for (MailPart child : children) {
					collect(child, viewables, attachments);
				}
			}
		} else if (("text/plain".equals(mimeType) || "text/html".equals(mimeType)) && !isAttachment(part)) {
			if (viewables != null) {
				viewables.add(part);
			}
		} else if (attachments != null) {
			attachments.add(part);
		}
	}

	private static boolean isAttachment(MailPart part) throws MessagingException {
		String disposition = part.getDisposition();
		return disposition != null && disposition.trim().toLowerCase().startsWith("attachment");
	}

	private static String readText(MessageBody body, String charset) throws MessagingException {
		InputStream in = body.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Text without a charset is read as UTF-8, which covers the ASCII the standard assumes;
			// an unknown charset as ISO-8859-1, which keeps every byte.
			String javaCharset = charset != null ? MimeUtility.javaCharset(charset) : "UTF-8";
			if (!isSupported(javaCharset)) {
				javaCharset = "ISO-8859-1";
			}
			return out.toString(javaCharset);
		} catch (IOException e) {
			throw new MessagingException(e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static boolean isSupported(String charset) {
		try {
			return Charset.isSupported(charset);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private static boolean hasRawBytes(String text) {
		boolean raw = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 0xff) {
				return false;
			}
			if (c > 0x7f) {
				raw = true;
			}
		}
		return raw;
	}

	private static String baseType(String contentType) {
		int semicolon = contentType.indexOf(';');
		return (semicolon == -1 ? contentType : contentType.substring(0, semicolon)).trim().toLowerCase();
	}
}
