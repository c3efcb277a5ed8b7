package res;

import com.happy2print.premium.R;

/**
 * The app's menus, under the names the Kotlin screens use.
 */
public final class MenuRes {
	public static final int emailPickerSelection = R.menu.email_picker_selection;
	public static final int galleryPicker = R.menu.gallery_picker;
	public static final int gallerySelection = R.menu.gallery_selection;
	public static final int oneDrivePicker = R.menu.ph_picker;
	public static final int v = R.menu.settings_v;
	public static final int windows_shared_printer_picker = R.menu.windows_shared_printer_picker;
}
