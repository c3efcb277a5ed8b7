package com.torrofen.printhand.mail.store;

import jakarta.mail.Store;

/**
 * A POP3 server: one folder, INBOX, whose messages are downloaded whole, even for one part,
 * and carry no flags.
 */
public class Pop3Store extends MailStore {

	public Pop3Store(Store store) {
		super(store);
	}
}
