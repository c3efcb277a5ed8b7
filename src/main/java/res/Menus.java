package res;

import com.happy2print.premium.R;

/**
 * The menus, under the names the Gmail picker uses.
 */
public final class Menus {
	public static final int gmailPicker = R.menu.menu_email_picker;

	private Menus() {
	}
}
