package resources;

import com.happy2print.premium.R;

/**
 * The app's view ids, under the names the permission screen uses.
 */
public final class Ids {
	public static final int detailsContainer = R.id.details_content;
	public static final int permissionButton = R.id.permission_button;
	public static final int permissionRationale = R.id.permission_rationale;

	private Ids() {
	}
}
