package preview;

import android.app.Application;

import com.torrofen.printservice.ErrorHandler;

import mail.GmailThread;

/**
 * A Gmail thread, laid out as a mail thread.
 */
public class GmailPreview extends HtmlPreview {

	public GmailPreview(Application application, GmailThread thread, ErrorHandler errors) {
		super(application, EmailPreview.toHtml(application, thread.getDocument().getMessages()), null, errors);
	}
}
