/*
 * Exposes four string resource ids from the app's R class under ErrorIds, so error messages can be
 * referenced without importing that R directly.
 */
package com.torrofen.errors;

import com.happy2print.premium.R;

public final class ErrorResources {
	public static final class ErrorIds {
		public static final int error_archive_end = R.string.error_archive_end;
		public static final int error_cant_make_directory = R.string.error_cant_make_directory;
		public static final int error_data_transfer = R.string.error_data_transfer;
		public static final int error_server_unavailable = R.string.error_server_unavailable;
	}
}
