package util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission checks.
 */
public final class PermissionUtils {

	/**
	 * Whether asking again can still show the system's dialog: after a refusal Android offers a
	 * rationale for a permission, and no longer does once the user chose not to be asked again.
	 */
	public static boolean canRequestPermissions(Fragment fragment, String[] permissions) {
		for (String permission : permissions) {
			if (fragment.shouldShowRequestPermissionRationale(permission)) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	private PermissionUtils() {
	}
}
