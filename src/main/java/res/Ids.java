package res;

import com.happy2print.premium.R;

/**
 * The view and menu item ids, under the names the Gmail picker uses.
 */
public final class Ids {
	public static final int attachmentsFlow = R.id.attachmentFlow;
	public static final int contentLocker = R.id.content_locker;
	public static final int date = R.id.date;
	public static final int from = R.id.from;
	public static final int labelTitle = R.id.folderName;
	public static final int list = R.id.list;
	public static final int loginButton = R.id.login;
	public static final int logout = R.id.action_reset;
	public static final int messageCount = R.id.messageCount;
	public static final int progress = R.id.progress;
	public static final int progressFullSize = R.id.progress_full_size;
	public static final int progressLinear = R.id.progress_linear;
	public static final int recipients = R.id.to;
	public static final int refresh = R.id.refresh;
	public static final int search = R.id.searchMenuItem;
	public static final int select = R.id.selectButton;
	public static final int selectCheck = R.id.selectionMark;
	public static final int selectView = R.id.selectionOverlay;
	public static final int sender = R.id.from;
	public static final int snippet = R.id.snippet;
	public static final int subject = R.id.subject;
	public static final int toolbar = R.id.toolbar;

	private Ids() {
	}
}
