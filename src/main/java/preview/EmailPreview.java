/*
 * Builds one HTML string from a thread's messages and hands it to HtmlPreview to lay out as styled
 * text. The string is never null, so the null base URL is never read. GmailPreview reuses toHtml
 * for its own threads.
 */
package preview;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torrofen.printservice.ErrorHandler;

import java.util.List;

import mail.EmailThread;
import model.EmailDocument;

/**
 * A mail thread: each message's subject, senders and date over its body.
 */
public class EmailPreview extends HtmlPreview {

	public EmailPreview(Application application, EmailThread thread, ErrorHandler errors) {
		super(application, toHtml(application, thread.getDocument().getMessages()), null, errors);
	}

	static String toHtml(Context context, List<EmailDocument.Message> messages) {
		StringBuilder html = new StringBuilder();
		for (EmailDocument.Message message : messages) {
			// Subject and sender text are HTML-escaped, so a name such as "A <b>" shows literally.
			// A null subject gives an empty bold line.
			html.append("<p><b>").append(TextUtils.htmlEncode(message.getSubject() != null ? message.getSubject() : "")).append("</b><br>");
			for (EmailDocument.Address from : message.getFrom()) {
				html.append(TextUtils.htmlEncode(from.getName() + " <" + from.getEmail() + ">")).append("<br>");
			}
			html.append(DateUtils.formatDateTime(context, message.getTimestamp(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
			// The body is appended unescaped, so its own markup is kept.
			html.append("</p>").append(message.getBody());
		}
		return html.toString();
	}
}
