package com.torrofen.printhand.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * The contacts query of the contacts screen and the loading of its photos.
 *
 * Columns of both projections: 0 the contact id, 1 the name as displayed, 2 the name in the
 * alternative order (family name first; the displayed name again where the provider lacks that
 * column), 3 the photo id.
 */
public class ContactPhotoLoader {

	public static final Uri CONTENT_URI = Contacts.CONTENT_URI;

	public static final String SORT_KEY_PRIMARY = Contacts.SORT_KEY_PRIMARY;
	public static final String SORT_KEY_ALTERNATIVE = Contacts.SORT_KEY_ALTERNATIVE;
	public static final String DISPLAY_ORDER_KEY = Contacts.DISPLAY_NAME_ALTERNATIVE;

	public static final String[] PROJECTION = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME,
		Contacts.DISPLAY_NAME,
		Contacts.PHOTO_ID
	};

	public static final String[] PROJECTION_WITH_DISPLAY_ORDER = new String[] {
		Contacts._ID,
		Contacts.DISPLAY_NAME_PRIMARY,
		Contacts.DISPLAY_NAME_ALTERNATIVE,
		Contacts.PHOTO_ID
	};

	/** Contacts of the groups shown in the address book. */
	public static final String SELECTION_DEFAULT = Contacts.IN_VISIBLE_GROUP + "=1";
	/** The same, with at least one phone number. */
	public static final String SELECTION_WITH_PHONES = SELECTION_DEFAULT + " AND " + Contacts.HAS_PHONE_NUMBER + "=1";

	/**
	 * Whether the contacts provider knows the column; older ones lack the sort keys and the
	 * alternative name.
	 */
	public static boolean isColumnAvailable(Context context, String column) {
		Cursor cursor = null;
		try {
			// No row is wanted: an unknown column fails the query itself.
			cursor = context.getContentResolver().query(CONTENT_URI, new String[] { Contacts._ID, column }, Contacts._ID + "=?", new String[] { "-1" }, null);
			return cursor != null;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The photo stored under this photo id (column 3), decoded with the options (null for the
	 * defaults); null when there is none.
	 */
	public static Bitmap loadBitmap(Context context, long photoId, BitmapFactory.Options options) {
		Cursor cursor = null;
		try {
			Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI, photoId);
			cursor = context.getContentResolver().query(uri, new String[] { Photo.PHOTO }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
				byte[] data = cursor.getBlob(0);
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
