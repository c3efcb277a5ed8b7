package resources;

import com.happy2print.premium.R;

/**
 * The app's layouts, under the names the permission screen uses.
 */
public final class Layouts {
	public static final int fragmentPermissionRequired = R.layout.fragment_permission_required;

	private Layouts() {
	}
}
