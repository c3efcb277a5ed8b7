package com.torrofen.printhand.mail;

/**
 * A mail server or a message could not be read: the connection, the login, a folder or a part of
 * a message failed. The cause is the mail library's own exception, when there is one.
 */
public class MessagingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Wraps a failure of the mail library, keeping its text.
	 */
	public MessagingException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
