package utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Names of the documents the screens open.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * The name the document's provider gives it, else the last segment of its path.
	 */
	public static String getDisplayName(Context context, Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
				return cursor.getString(0);
			}
		}
		return uri.getLastPathSegment();
	}
}
