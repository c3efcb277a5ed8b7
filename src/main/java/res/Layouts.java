package res;

import com.happy2print.premium.R;

/**
 * The layouts, under the names the Gmail picker uses.
 */
public final class Layouts {
	public static final int activityGmailPicker = R.layout.ph_activity_file_picker;
	public static final int chipAttachment = R.layout.item_attachment_chip;
	public static final int itemGmailBack = R.layout.item_back;
	public static final int itemGmailLabel = R.layout.item_folder;
	public static final int itemGmailMessage = R.layout.item_message;
	public static final int itemGmailThread = R.layout.item_gmail_thread;

	private Layouts() {
	}
}
