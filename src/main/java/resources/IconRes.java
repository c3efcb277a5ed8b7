package resources;

import com.happy2print.premium.R;

/**
 * The app's drawables, under the names the preview screens use.
 */
public final class IconRes {
	public static final int ICON_PREVIEW = R.drawable.icon_files;
	public static final int ICON_HTML = R.drawable.icon_web;
	public static final int ICON_EMAIL = R.drawable.icon_all_emails;
	public static final int ICON_GMAIL = R.drawable.icon_gmail;

	private IconRes() {
	}
}
