package com.torrofen.printhand.mail;

import jakarta.mail.Address;
import jakarta.mail.internet.InternetAddress;

/**
 * Turns message addresses into text. Lists are joined with ", "; no addresses give "".
 */
public class AddressFormatter {

	/**
	 * The names people go by: the personal name where the address has one, else the e-mail
	 * address, e.g. "Ann Lee, bob@example.com".
	 */
	public static String toDisplayString(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (Address address : addresses) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				if (address instanceof InternetAddress) {
					InternetAddress internetAddress = (InternetAddress) address;
					String personal = internetAddress.getPersonal();
					sb.append(personal != null && personal.trim().length() > 0 ? personal.trim() : internetAddress.getAddress());
				} else {
					sb.append(address.toString());
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Each address in full, e.g. "Ann Lee <ann@example.com>, bob@example.com".
	 */
	public static String toFullString(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (Address address : addresses) {
				if (sb.length() > 0) {
					sb.append(", ");
				}
				if (address instanceof InternetAddress) {
					// toUnicodeString keeps the personal name readable instead of encoded.
					sb.append(((InternetAddress) address).toUnicodeString());
				} else {
					sb.append(address.toString());
				}
			}
		}
		return sb.toString();
	}
}
