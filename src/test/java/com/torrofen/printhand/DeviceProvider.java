package com.torrofen.printhand;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One of the device's providers (media, contacts, calendar, call log, messages) with the rows a test
 * puts in it. A URI's path names its table ("external/images/media" is external_images_media); the
 * pickers' projections, selections and sort orders run on it as SQL. Two paths are read as the
 * platform's providers read them: a contact's lookup path gives that contact's data rows, and the
 * instances path those that overlap its begin and end.
 */
final class DeviceProvider extends ContentProvider {

	private final SQLiteDatabase db = SQLiteDatabase.create(null);
	private final Set<String> tables = new HashSet<String>();

	static DeviceProvider register(String authority) {
		DeviceProvider provider = new DeviceProvider();
		ShadowContentResolver.registerProviderInternal(authority, provider);
		return provider;
	}

	DeviceProvider table(String name, String... columns) {
		db.execSQL("CREATE TABLE " + name + " (" + String.join(", ", columns) + ")");
		tables.add(name);
		return this;
	}

	/** Puts a row in the table: column names and values, in turn. */
	DeviceProvider row(String table, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			values.put((String) columnsAndValues[i], value == null ? null : value.toString());
		}
		db.insertOrThrow(table, null, values);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		String table = String.join("_", path).replace('-', '_');
		String where = null;
		String[] whereArgs = new String[0];
		if (path.contains("lookup") && path.get(path.size() - 1).equals("data")) {
			table = "data";
			where = "lookup = ?";
			whereArgs = new String[] {path.get(path.indexOf("lookup") + 1)};
		} else if (path.size() == 4 && path.get(0).equals("instances")) {
			table = "instances";
			where = "begin < ? AND end > ?";
			whereArgs = new String[] {path.get(3), path.get(2)};
		}
		if (!tables.contains(table)) {
			return null;
		}
		if (selection != null) {
			where = where == null ? selection : "(" + selection + ") AND " + where;
		}
		String[] args = selectionArgs == null ? whereArgs : concat(selectionArgs, whereArgs);
		return db.query(table, projection, where, args, null, null, sortOrder);
	}

	private static String[] concat(String[] first, String[] second) {
		String[] both = new String[first.length + second.length];
		System.arraycopy(first, 0, both, 0, first.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
