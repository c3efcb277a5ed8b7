/*
 * Accounts are built in three ways: fresh with a random uuid, read back from the preferences by
 * uuid, or unpacked from a Parcel. Saving writes every field under the uuid prefix, and delete
 * removes every key with that prefix. getStore turns the fields into a jakarta.mail session and
 * keeps the logged-in store for later calls, so a Folder can be opened without logging in again.
 */
package com.torrofen.printhand.mail;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;

import java.util.Properties;
import java.util.UUID;

import jakarta.mail.Session;
import jakarta.mail.Store;

/**
 * A mail account read over IMAP or POP3: its server, login and password, kept in the
 * "mail_accounts" preferences under "<uuid>.<field>". It travels between screens as a Parcelable.
 */
public class MailAccount implements Parcelable {

	public static final String PROTOCOL_IMAP = "imap";
	public static final String PROTOCOL_POP3 = "pop3";

	private static final String PREFERENCES = "mail_accounts";
	/**
	 * Thirty seconds in milliseconds, used both as the connection timeout and the read timeout.
	 */
	private static final int TIMEOUT = 30 * 1000;

	private String uuid;
	private String email;
	private String protocol;
	private String host;
	private int port;
	private boolean ssl;
	private String username;
	private String password;

	/**
	 * The open connection is neither saved nor parcelled, so a restored or unpacked account
	 * connects again on its first getStore.
	 */
	private MailStore store;

	/**
	 * A new account with a new uuid; a port of 0 takes the protocol's usual one.
	 */
	public MailAccount(String email, String protocol, String host, int port, boolean ssl, String username, String password) {
		// The uuid is the key prefix for every saved field, so a new uuid keeps this account's
		// keys apart from all others.
		this.uuid = UUID.randomUUID().toString();
		this.email = email;
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.username = username;
		this.password = password;
	}

	/**
	 * The account saved under this uuid.
	 */
	public MailAccount(Context context, String uuid) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		this.uuid = uuid;
		// A field never saved falls back to an empty string, IMAP, port 0 (the usual port) or SSL
		// on.
		email = prefs.getString(uuid + ".email", "");
		protocol = prefs.getString(uuid + ".protocol", PROTOCOL_IMAP);
		host = prefs.getString(uuid + ".host", "");
		port = prefs.getInt(uuid + ".port", 0);
		ssl = prefs.getBoolean(uuid + ".ssl", true);
		username = prefs.getString(uuid + ".username", "");
		password = prefs.getString(uuid + ".password", "");
	}

	private MailAccount(Parcel in) {
		uuid = in.readString();
		email = in.readString();
		protocol = in.readString();
		host = in.readString();
		port = in.readInt();
		// The reads must follow the same order as writeToParcel, field by field; ssl travels as 1
		// or 0.
		ssl = in.readInt() != 0;
		username = in.readString();
		password = in.readString();
	}

	public void save(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		editor.putString(uuid + ".email", email);
		editor.putString(uuid + ".protocol", protocol);
		editor.putString(uuid + ".host", host);
		editor.putInt(uuid + ".port", port);
		editor.putBoolean(uuid + ".ssl", ssl);
		editor.putString(uuid + ".username", username);
		editor.putString(uuid + ".password", password);
		// commit writes the fields before returning, so a constructor called just after reads them
		// back.
		editor.commit();
	}

	public static void delete(Context context, String uuid) {
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// The trailing dot stops a uuid from matching a longer one: for uuid "ab", "ab.email" is
		// removed but "abc.email" is not.
		for (String key : prefs.getAll().keySet()) {
			if (key.startsWith(uuid + ".")) {
				editor.remove(key);
			}
		}
		editor.commit();
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * The name the account is listed under: its e-mail address.
	 */
	public String getDescription() {
		return email;
	}

	/**
	 * The account's server, logged in; the connection is kept for the next call while it lasts.
	 * Without SSL the connection is still made secure where the server offers STARTTLS.
	 */
	public synchronized MailStore getStore() throws MessagingException {
		// A dropped connection is not reused; a new one is made below.
		if (store != null && store.isConnected()) {
			return store;
		}
		boolean pop3 = PROTOCOL_POP3.equals(protocol);
		// For example POP3 with SSL gives "pop3s", so the properties read "mail.pop3s.timeout";
		// IMAP without SSL gives "imap".
		String name = (pop3 ? "pop3" : "imap") + (ssl ? "s" : "");
		Properties props = new Properties();
		props.put("mail." + name + ".connectiontimeout", String.valueOf(TIMEOUT));
		props.put("mail." + name + ".timeout", String.valueOf(TIMEOUT));
		if (!ssl) {
			props.put("mail." + name + ".starttls.enable", "true");
		}
		try {
			Store serverStore = Session.getInstance(props).getStore(name);
			// A port of -1 lets the library choose the protocol's usual port, and an empty
			// username logs in with the e-mail address.
			serverStore.connect(host, port > 0 ? port : -1, username.length() > 0 ? username : email, password);
			// POP3 gets its own store type because Folder checks for it to skip flags and to use
			// sent dates.
			store = pop3 ? new Pop3Store(serverStore) : new MailStore(serverStore);
		} catch (jakarta.mail.MessagingException e) {
			throw new MessagingException(e);
		}
		return store;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uuid);
		dest.writeString(email);
		dest.writeString(protocol);
		dest.writeString(host);
		dest.writeInt(port);
		dest.writeInt(ssl ? 1 : 0);
		dest.writeString(username);
		dest.writeString(password);
	}

	public static final Parcelable.Creator<MailAccount> CREATOR = new Parcelable.Creator<MailAccount>() {
		@Override
		public MailAccount createFromParcel(Parcel in) {
			return new MailAccount(in);
		}

		@Override
		public MailAccount[] newArray(int size) {
			return new MailAccount[size];
		}
	};
}
