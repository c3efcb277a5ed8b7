package com.torrofen.printhand.mail;

import java.io.InputStream;

/**
 * The content of a message or of one of its parts, already decoded from its transfer encoding
 * (base64, quoted-printable).
 */
public interface MessageBody {

	/**
	 * A new stream over the content; the caller closes it.
	 */
	InputStream getInputStream() throws MessagingException;
}
