/*
 * Shows one mail message in a WebView, builds its header, body and attachment list as HTML,
 * downloads an attachment when its link is tapped, and hands the page off for printing.
 * onActivityCreated starts a background thread that opens the folder, fetches the message and the
 * parts it needs, and stores the message in a field. buildConversationHtml then turns that message
 * into markup, and loadHtml posts the markup to the UI thread. Attachment links point at the cache
 * directory with query parameters. The WebViewClient intercepts them, streams the numbered
 * attachment to that file, and opens a matching preview activity.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.AddressFormatter;
import com.torrofen.printhand.mail.FetchProfile;
import com.torrofen.printhand.mail.Flag;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailAccount;
import com.torrofen.printhand.mail.MailPart;
import com.torrofen.printhand.mail.MailSetup;
import com.torrofen.printhand.mail.Message;
import com.torrofen.printhand.mail.MessageBody;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.mail.store.MailStore;
import com.torrofen.printhand.mail.store.Pop3Store;
import com.torrofen.printhand.mail.util.MessageParts;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ConversationFragment extends Fragment {

    /**
     * Shared by every instance and used from load threads, so formatting is synchronized on it.
     * DateFormatSymbols for Locale.US keeps month names and AM/PM in English whatever the device
     * locale is.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", new DateFormatSymbols(
            Locale.US));

    /**
     * A file URL for the cache directory. Attachment links start with it, and the click handler
     * uses that prefix to tell them apart from ordinary links.
     */
    private String baseUrl;

    private WebView webView;
    private View rootView;

    /**
     * Holds the thread that is loading the message or an attachment, and is set back to null when
     * that thread finishes.
     */
    private Thread loadThread;

    BaseActivity activity;

    private MailAccount account;
    /**
     * Written by the load thread in onActivityCreated and read later by the attachment download
     * thread, so a link only works once the message has loaded.
     */
    private Message message;
    /**
     * Counts how many zoom-out steps the print button took, so onResume can zoom back in by the
     * same number.
     */
    private int zoomOutCount = 0;

    /**
     * Stores only title, from and date. onActivityCreated also reads folder, mess_uid and account,
     * and the print button reads type, so the caller must add those to the arguments as well.
     */
    public static ConversationFragment newInstance(String title, String from, String date) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("from", from);
        args.putString("date", date);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the container check, so baseUrl exists even when no view is created.
        baseUrl = "file://" + StorageUtils.getCacheDir(PrintHand.getContext(), false, true);

        // When there is no container, no view is built and the WebView and buttons stay unset.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        activity = (BaseActivity) getActivity();

        webView = (WebView) rootView.findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {

            // Always returns true, so the WebView never navigates by itself. Cache-prefixed URLs
            // start an attachment download, and any other URL is passed to an external viewer.
            // Parse errors, such as a missing att_id, and a missing handler activity are reported
            // and swallowed.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                try {
                    // Only links produced by buildConversationHtml carry this prefix, together
                    // with the att_id, content_type and size parameters.
                    if (url.startsWith(baseUrl)) {
                        final Uri uri = Uri.parse(url);
                        final int attId = Integer.parseInt(uri.getQueryParameter("att_id"));
                        final String contentType = uri.getQueryParameter("content_type");
                        // A missing or non-numeric size becomes 0, which turns off the percentage
                        // updates in the copy loop.
                        final int size = parseSize(uri.getQueryParameter("size"));
                        // The query is dropped to get the target file. For an attachment named a
                        // b.pdf, the link holds a%20b.pdf and getPath decodes it back to the real
                        // name a b.pdf.
                        final Uri fileUri = Uri.parse(url.substring(0, url.indexOf("?")));

                        activity.showProgressMessage(getResources().getString(R.string.label_loading));
                        
                        loadThread = new Thread() {
                            @Override
                            public void run() {
                                Folder folder = null;
                                try {
                                    // A separate read-only connection is opened, because the
                                    // loading thread closed its folder in its finally block.
                                    folder = account.getStore().getFolder(getArguments().getString("folder"));
                                    folder.open(Folder.OpenMode.READ_ONLY);

                                    List<MailPart> parts = MessageParts.getAttachments(message);
                                    // attId is the position in the list from
                                    // MessageParts.getAttachments, the same list used to number
                                    // the links. The order must stay the same between building the
                                    // page and the click.
                                    folder.fetchPart(message, parts.get(attId), null);

                                    File outFile = new File(fileUri.getPath());
                                    // The canonical path check runs before any byte is written, so
                                    // a decoded name such as ../x cannot put the file outside the
                                    // cache directory.
                                    if (!isInsideStorage(outFile)) {
                                        throw new IOException("Attachment path is outside of storage folder: " + outFile);
                                    }
                                    InputStream in = parts.get(attId).getBody().getInputStream();
                                    FileOutputStream out = null;
                                    try {
                                    out = new FileOutputStream(outFile);
                                    byte[] buffer = new byte[4 * 1024];
                                    int total = 0;
                                    int progress = 0;
                                    while (true) {
                                        int n = in.read(buffer);
                                        if (n == -1) {
                                            break;
                                        }
                                        out.write(buffer, 0, n);
                                        total += n;
                                        if (size > 0) {
                                            // The multiply is done in long, so it cannot overflow
                                            // for large files. For example, 4096 bytes of a
                                            // 10000-byte size gives 409600 / 10000 = 40%. The UI
                                            // is posted to only when the whole percent changes.
                                            final int percent = (int) ((total * 100L) / size);
                                            if (percent != progress) {
                                                // The progress view must be updated on the UI
                                                // thread, but this loop runs on the download thread.
                                                activity.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        activity.setProgressPercent(percent);
                                                    }
                                                });
                                                progress = percent;
                                            }
                                        }
                                    }
                                    } finally {
                                        // The nested finally closes the input stream even if
                                        // closing the output stream throws.
                                        try {
                                            if (out != null) {
                                                out.close();
                                            }
                                        } finally {
                                            in.close();
                                        }
                                    }

                                    // The target viewer is chosen by MIME type. Images and HTML go
                                    // to their own activities. A .pdf file name goes to the PDF
                                    // preview only when that setting is on, and everything else
                                    // goes to the generic file preview.
                                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                    if (contentType.startsWith("image/")) {
                                        viewIntent.setClass(activity, ActivityPreviewImages.class);
                                    } else if (contentType.startsWith("text/html")) {
                                        viewIntent.setClass(activity, ActivityDetails.class);
                                    } else if (SettingsDefaults.isPdfPreviewEnabled() && fileUri.toString().toLowerCase().endsWith(".pdf")) {
                                        viewIntent.setClass(activity, ActivityPreviewFilesPDF.class);
                                    } else {
                                        viewIntent.setClass(activity, ActivityPreviewFiles.class);
                                    }

                                    viewIntent.setDataAndType(fileUri, contentType);
                                    // Read permission is granted so the viewer can open the cached
                                    // file through the URI.
                                    viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(viewIntent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (folder != null) {
                                        folder.close();
                                    }
                                }

                                // Runs after both success and failure, because the catch only
                                // logs, so the progress dialog is always dismissed.
                                loadThread = null;
                                activity.dismissProgress();
                            }
                        };
                        loadThread.start();
                    } else {
                        // Ordinary links in the mail body open in whatever browsable app handles
                        // them.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.addCategory(Intent.CATEGORY_BROWSABLE);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    CrashReporter.report(e);
                }

                return true;
            }

        });

        rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // zoomOut returns false once no further step is possible, so this zooms all the
                // way out. The count is kept so onResume can undo it.
                while (webView.zoomOut()) {
                    zoomOutCount++;
                }

                Picture p = webView.capturePicture();
                String url = webView.getUrl();
                
                // A null or zero-size capture means nothing has been rendered yet, so an error is
                // shown instead of an empty preview.
                if (p == null || p.getWidth() == 0 || p.getHeight() == 0) {
                    activity.showErrorRes(R.string.error_cant_load_webpage);
                    return;
                }

                try {
                    // The picture is passed through a static setter rather than through the
                    // intent. The extras carry only the URL and the header text.
                    ActivityPreviewWebPages.setPreviewPicture(p);

                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ActivityPreviewWebPages.class);
                    intent.putExtra("path", url);
                    intent.putExtra("title", getArguments().getString("title"));
                    intent.putExtra("from", getArguments().getString("from"));
                    intent.putExtra("date", getArguments().getString("date"));
                    intent.putExtra("type", getArguments().getString("type"));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        
        // setting webView properties
        webView.setHorizontalScrollBarEnabled(true);
        // JavaScript is needed for the attachment links, which navigate through an onclick
        // handler, and for the bundled script.js.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);
        
        // setting text
        webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading)
                + "</b></body></html>", "text/html", "UTF-8", null);
        
        return rootView;
    }

    /**
     * Reads the folder name, message UID and account from the arguments, then fetches on a
     * background thread. After the fetch, the message field is set and the WebView gets either the
     * built page or an error page.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (BaseActivity) getActivity();
        Bundle bundle = getArguments();
        final String folderName = bundle.getString("folder");
        final String messageUid = bundle.getString("mess_uid");
        // The account arrives as a Parcelable and is kept in a field so the attachment download
        // thread can reopen its store.
        account = bundle.getParcelable("account");

        activity.showProgressMessage(getString(R.string.label_loading));

        loadThread = new Thread() {
            @Override
            public void run() {
                Folder folder = null;
                try {
                    MailStore store = account.getStore();
                    folder = store.getFolder(folderName);
                    // Opened read-write here, while the attachment download opens the folder
                    // read-only.
                    folder.open(Folder.OpenMode.READ_WRITE);

                    message = folder.getMessage(messageUid);

                    FetchProfile fetchProfile = new FetchProfile();
                    if (folder.supportsFetchingFlags()) {
                        fetchProfile.add(FetchProfile.Item.FLAGS);
                    }

                    boolean isPop = false;
                    // For a POP store, the whole BODY is fetched in one go. For other stores, only
                    // a bounded body and the MIME structure are fetched, and the parts are then
                    // fetched one by one below.
                    if (store instanceof Pop3Store) {
                        isPop = true;
                        fetchProfile.add(FetchProfile.Item.BODY);
                    } else {
                        fetchProfile.add(FetchProfile.Item.BODY_SANE);
                        fetchProfile.add(FetchProfile.Item.STRUCTURE);
                    }
                    folder.fetch(new Message[] { message }, fetchProfile, null);

                    // Every viewable part is fetched, and so is every attachment that has a
                    // Content-ID. Those are the inline ones, which buildConversationHtml maps from
                    // cid: references to local files.
                    if (!isPop) {
                        if (message.getBody() != null) {
                            for (MailPart part : MessageParts.getViewableParts(message)) {
                                folder.fetchPart(message, part, null);
                            }

                            for (MailPart part : MessageParts.getAttachments(message)) {
                                if (part.getContentId() != null) {
                                    folder.fetchPart(message, part, null);
                                }
                            }

                        } else {
                            // If the structured fetch gave no body, the code falls back to
                            // fetching the full body, so there is still something to render.
                            fetchProfile.clear();
                            fetchProfile.add(FetchProfile.Item.BODY);
                            folder.fetch(new Message[] { message }, fetchProfile, null);
                        }
                    }

                    // The HTML is built on this background thread, and only loading it into the
                    // WebView is posted to the UI thread.
                    loadHtml(buildConversationHtml(message));
                } catch (Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                    // getResources needs the fragment to be attached, so the error page is skipped
                    // once the fragment has been removed.
                    if (isAdded()) {
                        loadHtml("<html><body><b>"
                                + getResources().getString(R.string.error_loading_conversation) + " " + e.getMessage()
                                + "</b></body></html>");
                    }
                } finally {
                    // Runs on success and on error, so the progress dialog is dismissed and the
                    // folder connection is released in both cases.
                    activity.dismissProgress();
                    if (folder != null) {
                        folder.close();
                    }
                    loadThread = null;
                }
            }
        };
        loadThread.start();
    }

    /**
     * Undoes the zoom-out that the print button did before it left for the preview.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Zooms in once per counted step, and stops early if the WebView cannot zoom in any
        // further.
        for (; zoomOutCount > 0; zoomOutCount--) {
            if (!webView.zoomIn()) {
                return;
            }
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. A trailing
     * separator is added to the prefix, so for a base of /c, the path /c/a passes but /cx/a does
     * not.
     */
    private boolean isInsideStorage(File file) throws IOException {
        String base = new File(baseUrl.substring("file://".length())).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Returns 0 for null or non-numeric input, because Integer.parseInt throws
     * NumberFormatException in both cases.
     */
    private int parseSize(String size) {
        try {
            return Integer.parseInt(size);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Can be called from any thread, because the WebView is only touched inside the posted
     * Runnable.
     */
    private void loadHtml(final String html) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadDataWithBaseURL("http:\\", html, "text/html", "UTF-8", null);
            }
        });
    }

    /**
     * Builds the full page. It has a subject banner, a header table with the flag star, sender,
     * paperclip and date, then To, Cc and Bcc rows, then the body HTML and a numbered attachment
     * list. Inline cid: references are swapped for local file paths. Returns an empty string if a
     * MessagingException occurs.
     */
    private String buildConversationHtml(Message message) {

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">"
                    + "<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">"
                    + "<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>"
                    + "</head><body>");

            sb.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
            // String.valueOf turns a missing subject into text instead of throwing, and htmlEncode
            // keeps markup in the subject from being parsed.
            sb.append(TextUtils.htmlEncode(String.valueOf(message.getSubject())));
            sb.append("</div>");
            sb.append("<table id=\"mp_" + message.getUid() + "\" border=\"0\" cellspacing=\"0\" "
                    + "cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");

            // top horizontal line
            sb.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");

            // The star image name is built from the FLAGGED flag, giving either star_on.png or
            // star_off.png.
            sb.append("<td><img src=\"file:///android_asset/star_"
                    + (message.isSet(Flag.FLAGGED) ? "on" : "off") + ".png\"></td>");
            sb.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
            sb.append(TextUtils.htmlEncode(AddressFormatter.toDisplayString(message.getFrom())));
            sb.append("</td>");

            // attachments
            List<MailPart> attachments = MessageParts.getAttachments(message);
            if (attachments.size() > 0) {
                sb.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
            }

            sb.append("<td nowrap=\"nowrap\">");
            Date date = message.getSentDate();
            if (date != null) {
                // SimpleDateFormat keeps mutable state while it formats, and this instance is
                // static.
                synchronized (dateFormat) {
                    sb.append(dateFormat.format(date));
                }
            }
            sb.append("</td>");
            sb.append("</tr></table>");

            // second horizontal line
            sb.append("<table id=\"" + message.getUid() + "_hl2\" border=\"0\" cellpadding=\"0\" width=\"100%\">");
            // To uses the display form of the addresses, while Cc and Bcc use the full form. Each
            // row is added only when its encoded string is not empty.
            String str = TextUtils.htmlEncode(AddressFormatter.toDisplayString(message.getRecipients(Message.RecipientType.TO)));
            if (str != null && str.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">To:</td>");
                sb.append("<td>&nbsp;").append(str).append("</td>");
                sb.append("</tr>");
            }
            str = TextUtils.htmlEncode(AddressFormatter.toFullString(message.getRecipients(Message.RecipientType.CC)));
            if (str != null && str.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">Cc:</td>");
                sb.append("<td>&nbsp;").append(str).append("</td>");
                sb.append("</tr>");
            }
            str = TextUtils.htmlEncode(AddressFormatter.toFullString(message.getRecipients(Message.RecipientType.BCC)));
            if (str != null && str.length() > 0) {
                sb.append("<tr>");
                sb.append("<td width=\"30px\" align=\"right\">Bcc:</td>");
                sb.append("<td>&nbsp;").append(str).append("</td>");
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</td>");

            // body
            sb.append("<tr>");
            sb.append("<td class=\"bodyCell\">");
            sb.append("<div id=\"" + message.getUid() + "_msg\" class=\"bodyDiv\">");

            // The viewable HTML is added without encoding, because it is already markup.
            sb.append(MessageParts.getViewableContent(activity, message).html);

            // Maps each Content-ID to a file URL. It is filled while the attachments are listed
            // and applied to the finished string.
            Hashtable<String, String> cidMap = new Hashtable<String, String>();

            if (attachments.size() > 0) {
                // html
                sb.append("<hr>");

                for (int i = 0; i < attachments.size(); i++) {
                    MailPart attachment = attachments.get(i);

                    String contentType = MessageParts.decodeHeader(attachment.getContentType());
                    String disposition = MessageParts.decodeHeader(attachment.getDisposition());

                    // The file name comes from the Content-Type name parameter first, then from
                    // the Content-Disposition filename.
                    String name = MessageParts.getHeaderParameter(contentType, "name");
                    if (name == null) {
                        name = MessageParts.getHeaderParameter(disposition, "filename");
                    }
                    if (name != null) {
                        name = MessageParts.decodeFileName(name, this.message);
                    }
                    // If no name is found, the name becomes noname, plus an extension from the
                    // MIME type when one is known, for example noname.pdf.
                    if (name == null) {
                        String ext = MessageParts.getExtensionByMimeType(contentType);
                        name = "noname" + ((ext != null) ? "." + ext : "");
                    }

                    // The name is passed along with the MIME type, so the type can be worked out
                    // from the file name when the declared type is not enough.
                    String type = MessageParts.resolveMimeType(attachment.getMimeType(), name);

                    // The loop index i becomes att_id, the same index the click handler uses in
                    // the attachment list. The name is URI-encoded so spaces and reserved
                    // characters stay inside the path.
                    Uri uri = Uri.parse(baseUrl + "/" + Uri.encode(name) + "?msg_id=" + message.getUid() + "&att_id=" + i
                            + "&content_type=" + type + "&size=" + attachment.getSize());
                    
                    // hm... find intent for this attachment
                    Intent testAttachmentIntent = new Intent(Intent.ACTION_VIEW);
                    testAttachmentIntent.setDataAndType(uri, type);
                    // The link is made clickable only if an activity from a package whose name
                    // starts with this app's package name can view this type.
                    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(testAttachmentIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    boolean printhandFound = false;
                    for (int j = 0; j < list.size(); j++) {
                        ResolveInfo r = list.get(j);
                        if (r.activityInfo != null && r.activityInfo.packageName.startsWith(activity.getPackageName())) {
                            printhandFound = true;
                            break;
                        }
                    }

                    sb.append("<div class=\"attachmentDiv\">");
                    sb.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
                    sb.append("&nbsp;&nbsp;&nbsp;");
                    if (printhandFound) {
                        // Backslashes and single quotes are escaped for the JavaScript string
                        // literal first, and the result is then HTML-encoded for the attribute
                        // value.
                        sb.append("<a onclick=\"location=\'"
                                + TextUtils.htmlEncode(uri.toString().replace("\\", "\\\\").replace("'", "\\'")) + "\'\">");
                    }

                    String contentId = attachment.getContentId();
                    // The path is recorded only when the attachment has a Content-ID and a body,
                    // which is the same set that was fetched ahead of time for non-POP stores.
                    if (contentId != null) {
                        MessageBody body = attachment.getBody();
                        if (body != null) {
                            String path = "file://" + ((MailSetup) body).getPath();
                            if (path != null) {
                                cidMap.put(contentId, path);
                            }
                        }
                    }

                    sb.append("<b>" + TextUtils.htmlEncode(name) + "</b>");
                    if (printhandFound) {
                        sb.append("</a>");
                    }

                    sb.append("</div>");

                }
            }
            sb.append("</div>");
            sb.append("</td></tr>");
            sb.append("</table>");

            sb.append("</body></html>");

            String result = sb.toString();

            // Every occurrence of cid:<id> is replaced with its file URL, so inline images load
            // from the files fetched earlier.
            if (cidMap.size() > 0 && result.indexOf("cid:") > 0) {
                Enumeration<String> keys = cidMap.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    String value = cidMap.get(key);
                    result = result.replace("cid:" + key, value);
                }
            }

            return result;
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        // On a MessagingException, loadHtml gets an empty string and the WebView shows a blank
        // page.
        return "";
    }

}
