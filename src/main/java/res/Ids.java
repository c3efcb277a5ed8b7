package res;

import com.happy2print.premium.R;

/**
 * The view and menu item ids, under the names the Gmail picker uses.
 */
public final class Ids {
	public static final int attachmentsFlow = R.id.attachmentFlow;
	public static final int contentLocker = R.id.contentLocker;
	public static final int date = R.id.date;
	public static final int from = R.id.from;
	public static final int labelTitle = R.id.folderName;
	public static final int list = R.id.listView;
	public static final int loginButton = R.id.login;
	public static final int logout = R.id.action_reset;
	public static final int messageCount = R.id.messageCount;
	public static final int progress = R.id.progressView;
	public static final int progressFullSize = R.id.progressFullSizeView;
	public static final int progressLinear = R.id.progressLinearView;
	public static final int recipients = R.id.to;
	public static final int refresh = R.id.refreshView;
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
