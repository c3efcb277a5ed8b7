package com.torrofen.printhand;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * Finds the contact name for a phone number or other message address. Answers are kept, so each
 * address is looked up once per resolver; an address no contact has is answered with itself.
 */
public class ContactResolver {

	private Context context;
	private HashMap<String, String> names = new HashMap<String, String>();

	public ContactResolver(Context context) {
		this.context = context;
	}

	public String getContactName(String address) {
		if (address == null || address.length() == 0) {
			return address;
		}
		String name = names.get(address);
		if (name != null) {
			return name;
		}
		name = address;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
			cursor = context.getContentResolver().query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			// Without permission to read contacts the address stands for the name.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		names.put(address, name);
		return name;
	}
}
