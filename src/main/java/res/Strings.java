package res;

import com.happy2print.premium.R;

/**
 * The app's strings, under the names the Gmail picker uses.
 */
public final class Strings {
	public static final int cancel = R.string.cancel;
	public static final int errorMessage = R.string.error_title;
	public static final int gmailClientId = R.string.gmail_client_id;
	public static final int gmailSuggestionsAuthority = R.string.gmail_search_authority;
	public static final int gmailTitle = R.string.btn_gmail;
	public static final int labelAllMail = R.string.label_all;
	public static final int labelDraft = R.string.label_draft;
	public static final int labelForums = R.string.label_forums;
	public static final int labelImportant = R.string.label_important;
	public static final int labelInbox = R.string.label_inbox;
	public static final int labelPersonal = R.string.label_personal;
	public static final int labelPromotions = R.string.label_promotions;
	public static final int labelSent = R.string.label_sent;
	public static final int labelSocial = R.string.label_social;
	public static final int labelSpam = R.string.label_spam;
	public static final int labelStarred = R.string.label_starred;
	public static final int labelTrash = R.string.label_trash;
	public static final int labelUnread = R.string.label_unread;
	public static final int labelUpdates = R.string.label_updates;
	public static final int logoutConfirm = R.string.logout;
	public static final int logoutMessage = R.string.reset_message;
	public static final int logoutTitle = R.string.logout;
	public static final int me = R.string.gmail_me;
	public static final int redirectScheme = R.string.gmail_redirect_scheme;
	public static final int retry = R.string.retry;

	private Strings() {
	}
}
