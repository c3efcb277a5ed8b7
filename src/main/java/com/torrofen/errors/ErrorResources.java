package com.torrofen.errors;

public final class ErrorResources {
	/**
	 * These ids are literal constants, so changing resources does not update them.
	 */
	public static final class ErrorIds {
		public static final int error_archive_end = 2131624281;
		public static final int error_cant_make_directory = 2131624288;
		public static final int error_data_transfer = 2131624293;
		public static final int error_server_unavailable = 2131624337;
	}
}
