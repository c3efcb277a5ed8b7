package com.torrofen.printhand.mail.store;

import java.util.ArrayList;
import java.util.List;

import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MessagingException;

import jakarta.mail.Store;

/**
 * The connected mail server of an account (IMAP here; see Pop3Store), handing out its folders.
 */
public class MailStore {

	protected final Store store;

	public MailStore(Store store) {
		this.store = store;
	}

	public boolean isConnected() {
		return store.isConnected();
	}

	/**
	 * The folder of this full name, e.g. "INBOX"; it is opened with Folder.open.
	 */
	public Folder getFolder(String name) throws MessagingException {
		try {
			return new Folder(this, store.getFolder(name));
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}

	/**
	 * The folders that hold messages: with includeSubfolders every level, else the top level.
	 */
	public Folder[] getFolders(boolean includeSubfolders) throws MessagingException {
		try {
			jakarta.mail.Folder[] found = store.getDefaultFolder().list(includeSubfolders ? "*" : "%");
			List<Folder> folders = new ArrayList<Folder>();
			for (jakarta.mail.Folder folder : found) {
				if ((folder.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) != 0) {
					folders.add(new Folder(this, folder));
				}
			}
			return folders.toArray(new Folder[folders.size()]);
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
	}
}
