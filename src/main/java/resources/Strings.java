package resources;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the permission screen uses.
 */
public final class Strings {
	public static final int grantPermission = R.string.grant_permission;
	public static final int openSettings = R.string.open_settings;

	private Strings() {
	}
}
