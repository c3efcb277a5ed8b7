/*
 * Shows one mail conversation in a WebView. A background thread fetches the thread's messages
 * through the shared Gmail instance, buildConversationHtml and appendMessage turn them into one
 * HTML page in which read messages are folded away, and the page is loaded on the UI thread.
 * Attachment links point under fileBaseUrl and carry a message index and an attachment index; the
 * WebViewClient catches them, downloads the file on another thread and opens a preview activity,
 * while other links go to a browsable ACTION_VIEW intent. onCreateView must run before
 * onActivityCreated, because the loader and the link handler use webView and fileBaseUrl set
 * there.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads title, from and date (set by newInstance) and also type, thread_id and labels from its
 * arguments; newInstance does not put the last three in, so the caller must add them.
 */
public class EmailConversationFragment extends Fragment {
	
    /**
     * Assigned in both onCreateView and onActivityCreated; the background threads use it to post
     * work to the UI thread.
     */
    BaseActivity activity;
    
    private Gmail gmail = Gmail.getInstance();
    
    private WebView webView;
    
    String threadId;
    
    private String title;
    
    /**
     * Filled by the loader thread; attachment links index into it by message position, as
     * appendMessage does with threadPosition.
     */
    Gmail.Message2[] messages;
    
    /**
     * Holds whichever loader or download thread was started last; each thread sets it back to null
     * when it ends.
     */
    private Thread loadThread;
    
    /**
     * Used to refresh the auth token after a GmailAuthException; when it is null the resulting
     * NullPointerException is caught and the retry loop stops.
     */
    public static EmailListFragment2 authHelper;
    
    /**
     * SimpleDateFormat is not thread-safe, so appendMessage formats with it only inside a block
     * synchronized on this instance.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
    
    /**
     * Prefix of every attachment link built in appendMessage, and the test that
     * shouldOverrideUrlLoading uses to spot those links.
     */
    private String fileBaseUrl; 
    
    /**
     * Number of successful zoomOut steps taken before printing; onResume undoes that many with
     * zoomIn.
     */
    private int zoomOutCount = 0;
    
    /**
     * Read from the arguments and passed on only as the "type" extra of the print preview.
     */
    private String type;
    private String[] labels;
    
    
    public static EmailConversationFragment newInstance(String title, String from, String date) {
    	final EmailConversationFragment f = new EmailConversationFragment();
        final Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("from", from);
        args.putString("date", date);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Set before the container check, so it has a value even when no view is returned.
        fileBaseUrl = "file://" + StorageUtils.getCacheDir(PrintHand.getContext(), false, true);
    	// A null container means there is no layout to put the view in, so the fragment shows
    	// nothing.
    	if (container == null) {
			return null;
		}
		
		View v = inflater.inflate(R.layout.fragment_email_conversation, container, false);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
        // The host must be a BaseActivity; any other activity fails this cast.
        activity = (BaseActivity) getActivity();
        
        webView = (WebView) v.findViewById(R.id.web_view);
        
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
        	
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(fileBaseUrl)) {
                    // Before Froyo the attachment link only shows an error and is consumed.
                    if (!DeviceUtils.isFroyoOrLater()) {
                    	activity.showErrorRes(R.string.error_gmail_attachment_android_2_1);
                    	return true;
                    }
                    // Attachment links end in "<message index>-<attachment index>"
                    String[] parts = url.split("/");
                    // Only the last path segment is split on hyphens, so hyphens earlier in the
                    // cache path do no harm; for example ".../2-1" gives ["2","1"] and picks
                    // attachment 1 of message 2.
                    parts = parts[parts.length-1].split("\\-");
                    
                    // Resolved on the UI thread before the download starts, so the thread gets a
                    // final reference.
                    final Gmail.Attachment attachment = messages[Integer.parseInt(parts[0])].attachments.get(Integer.parseInt(parts[1]));
                    
                    // The download thread dismisses this progress message once its loop ends,
                    // whether or not it succeeded.
                    activity.showProgressMessage(getResources().getString(R.string.label_loading));
                    
                    loadThread = new Thread() {
                        @Override
                    	public void run() {
                            boolean success = false;
                            // Up to three tries: an auth error refreshes the token and tries
                            // again, and any other GmailException waits one second first.
                            for (int i = 0; i < 3 && !success; i++) {
                                try {
                                    // Progress callbacks are posted through runOnUiThread before
                                    // they update the activity's progress view.
                                    gmail.downloadAttachment(attachment, new Gmail.ProgressListener() {
    									@Override
    									public void onProgress(final int progress) {
    										activity.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													activity.setProgressPercent(progress);
												}
											});
    									}
									});
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (attachment.mimeType.startsWith("image/")) {
                                        intent.setClass(activity, ActivityPreviewImages.class);
                                    } else if (attachment.mimeType.startsWith("text/html")) {
                                        intent.setClass(activity, ActivityDetails.class);
                                    } else if (SettingsDefaults.isPdfPreviewEnabled() && attachment.filename.toLowerCase().endsWith(".pdf")) {
                                        intent.setClass(activity, ActivityPreviewFilesPDF.class);
                                    } else {
                                        intent.setClass(activity, ActivityPreviewFiles.class);
                                    }
                                    // Points the viewer at the local copy the download wrote, at
                                    // the path Gmail reports.
                                    intent.setData(Uri.parse("file://" + gmail.getAttachmentPath(attachment)));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                    success = true;
                                } catch (Gmail.GmailAuthException e) {
                                    try {
										// After the refresh the loop tries again, so an auth
										// failure uses up one of the three tries.
										authHelper.refreshAuthToken();
									} catch (NullPointerException ex) {
	                       	             ex.printStackTrace();
	                       	             // Without an auth helper there is nothing left to try;
	                       	             // success stays false and the error is shown.
	                       	             break;
	                       			}
                                } catch (Gmail.GmailException e) {
                                    e.printStackTrace();
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException interruptedException) {
                                        interruptedException.printStackTrace();
                                    }
                                }
                            }
                            // Runs after every outcome, so the progress message never stays on
                            // screen.
                            activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.dismissProgress();
								}
							});
                            if (!success) {
                            	activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
                                        activity.showErrorRes(R.string.error_gmail);
									}
								});
                            }
                            loadThread = null;
                        }
                    };
                    loadThread.start();
                } else {
                    // Any link that is not an attachment opens in an outside browsable app.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                    return true;
                }
                // The attachment path also returns true, so the WebView never navigates to the
                // file URL itself.
                return true;
            }
        });
        
        v.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // zoomOut returns false at the minimum scale; every step that worked is counted so
		        // onResume can restore the zoom.
		        while (webView.zoomOut()) {
		            zoomOutCount ++;
		        }
				Picture picture = webView.capturePicture();
				String path = webView.getUrl(); 
                // A missing or empty capture shows an error and starts no preview.
                if (picture == null || picture.getWidth()==0 || picture.getHeight()==0){
                    activity.showErrorRes(R.string.error_cant_load_webpage);
                    return;
                }
                try {
                    // The picture goes to the preview through a static setter, not as an intent
                    // extra.
                    ActivityPreviewWebPages.setPreviewPicture(picture);
                    Intent i = new Intent();
                    i.setClass(getActivity(), ActivityPreviewWebPages.class);
                    i.putExtra("path", path);
                    // title, from and date come from the arguments; type was read in
                    // onActivityCreated.
                    i.putExtra("title", getArguments().getString("title"));
    				i.putExtra("from", getArguments().getString("from"));
    				i.putExtra("date", getArguments().getString("date"));
    				i.putExtra("type", type);
                    startActivity(i);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
			}
		});
        
        webView.setHorizontalScrollBarEnabled(true);
        // The generated page relies on onclick handlers that call uncollapse and toggleHeader,
        // which need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);
        
        // Placeholder page, shown until the loader thread loads the conversation.
        webView.loadDataWithBaseURL(null, "<html><body><b>" + getResources().getString(R.string.label_loading) + "</b></body></html>", "text/html", "UTF-8", null);
		
		return v;
	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        activity = (BaseActivity) getActivity();
        
        // labels is iterated in buildConversationHtml without a null check, so the arguments are
        // expected to carry it as well as thread_id.
        Bundle info = getArguments();
        type = info.getString("type");
        threadId = info.getString("thread_id");
        labels = info.getStringArray("labels");
        title = info.getString("title");
        
        loadThread = new Thread() {
            public void run() {
                boolean success = false;
                // Same retry scheme as the attachment download: three tries, a token refresh on
                // auth errors, a one-second wait on other Gmail errors.
                for (int i = 0; i < 3 && !success; i++) {
                    try {
                        // Assigned before the HTML is built, so attachment links in the page
                        // always index an array that is already set.
                        messages = gmail.getThreadMessages(threadId);
                        final String html = buildConversationHtml();
                        activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
		                        // The WebView is touched only on the UI thread, so the built page
		                        // is posted there.
		                        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
							}
						});
                        success = true;
                    } catch (Gmail.GmailAuthException e) {
                        try {
							authHelper.refreshAuthToken();
						} catch (NullPointerException ex) {
	                         ex.printStackTrace();
	                         break;
	                    }
                    } catch (Gmail.GmailException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException interruptedException) {
                            interruptedException.printStackTrace();
                        }
                    }
                }
                // After three failures, or when there is no auth helper, the host activity
                // finishes with RESULT_CANCELED.
                if (!success) {
                	activity.setResult(Activity.RESULT_CANCELED);
                	activity.finish();
                }
                loadThread = null;
            }
        };
        
        loadThread.start();
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restore the zoom level reduced before printing
        while (zoomOutCount > 0 && webView.zoomIn()) {
            zoomOutCount --;
        }
    }
    
    /**
     * Adds the title and labels before the first message, hides each read message that is not the
     * last and counts it, and at the next unread or last message inserts one placeholder for the
     * hidden run. For [read, read, unread, read, read] messages 0 and 1 are hidden behind
     * "_collapsed0" ("2 read messages", uncollapse 0 to 1), message 2 is shown, and message 3 is
     * hidden behind "_collapsed3" ("1 read message", 3 to 3) before message 4.
     */
    private String buildConversationHtml(){
        StringBuilder html = new StringBuilder();
        int collapsed = 0;
        html.append("<html><head><meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">"); 
        html.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">"); 
        html.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>"); 
        html.append("</head><body>");

        // With no messages l is -1, so the loop does not run and the page has no header.
        int l = messages.length-1;
        for (int i = 0; i <= l; i++) {
        
            if (i == 0){
                html.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
                if (title != null)
                    html.append(TextUtils.htmlEncode(title));
                html.append("<br><div id=\"labels\">");
                for (String label : labels) {
                	html.append("<span class=\"labelsDiv\">");
                    html.append(TextUtils.htmlEncode(label));
                    html.append("</span>&nbsp;");
                }
                html.append("</div></div>");
            }
        
            // The last message is always shown in full, even when it is read.
            if (!messages[i].unread && i != l) {
                appendMessage(html, i, true);
                collapsed ++;
            } else {
            	
                if (collapsed > 0){
                    // The id and the uncollapse range start at the first hidden message, i -
                    // collapsed, and end at i - 1.
                    String collapsedDivId = "_collapsed" + (i - collapsed);
                    html.append("<div id=\"").append(collapsedDivId).append("\">");
                    html.append("<a onClick=\"uncollapse(\'").append(collapsedDivId).append("\', ").append(i - collapsed).append(", ").append(i - 1).append(")\">");
                    // Size class is "1", "2", or "n" for three or more hidden messages.
                    html.append("<div class=\"superCollapsedDiv size").append(collapsed == 1 ? "1" : collapsed == 2 ? "2" : "n").append("\">");
                    html.append("<div class=\"superCollapsedLabel\">").append(collapsed).append(" read message").append(collapsed > 1 ? "s" : "").append("</div>");
                    html.append("</div>");
                    html.append("</a></div>");
                }
                
                appendMessage(html, i, false);
                
                // Resets the count so the next run of read messages gets its own placeholder.
                collapsed = 0;
            }
        }
        html.append("</body></html>");
        return html.toString();
    }
    
    /**
     * Writes one message as a table with id mp_N: a header row (star, sender link that toggles
     * mes_N, paperclip when there are attachments, date), a recipient table mes_N_hl2, a snippet
     * div mes_N_snp shown only when collapsed, and a body div mes_N_msg hidden when collapsed.
     */
    private void appendMessage(StringBuilder html, int threadPosition, boolean collapsed) {
        Gmail.Message2 message = messages[threadPosition];
        html.append("<table id=\"mp_").append(threadPosition).append("\" border=\"0\" ")
                .append(collapsed ? "style=\"display:none\" " : "")
                .append("cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">")
                .append("<tr><td class=\"headerDiv\">")
                .append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>")
                .append("<td><img src=\"file:///android_asset/star_").append(message.starred?"on":"off").append(".png\"></td>")
                .append("<td width=\"100%\" class=\"fromDiv\">&nbsp;")
                .append("<a onclick=\"toggleHeader('mes_").append(threadPosition).append("')\">");
        if (message.from != null) {
            html.append(TextUtils.htmlEncode(message.from));
        }
        html.append("</a></td>");
        
        int attachmentsCount = message.attachments.size();
        if (attachmentsCount > 0) {
            html.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
        }
        Date date = message.date;
        synchronized (dateFormat) {
            html.append("<td nowrap=\"nowrap\">").append(dateFormat.format(date)).append("</td>");
        }
        html.append("</tr></table>")
                .append("<table id=\"mes_").append(threadPosition).append("_hl2\" ").append(collapsed ? "style=\"display:none\" " : "").append("border=\"0\" cellpadding=\"0\" width=\"100%\">");
        // Only the first row of each recipient list gets the "To:" label; later rows leave the
        // label cell blank, and the Cc and Bcc loops work the same way.
        for (int i = 0; i < message.to.length; i++) {
            html.append("<tr>")
                    .append("<td width=\"30px\" align=\"right\">").append(i == 0?"To:":" ").append("</td>")
                    .append("<td>&nbsp;").append(TextUtils.htmlEncode(message.to[i])).append("</td>")
                    .append("</tr>");
        }
         for (int i = 0; i < message.cc.length; i++) {
            html.append("<tr>")
                    .append("<td width=\"30px\" align=\"right\">").append(i == 0?"Cc:":" ").append("</td>")
                    .append("<td>&nbsp;").append(TextUtils.htmlEncode(message.cc[i])).append("</td>")
                    .append("</tr>");
        }
        for (int i = 0; i < message.bcc.length; i++) {
            html.append("<tr>")
                    .append("<td width=\"30px\" align=\"right\">").append(i == 0?"Bcc:":" ").append("</td>")
                    .append("<td>&nbsp;").append(TextUtils.htmlEncode(message.bcc[i])).append("</td>")
                    .append("</tr>");
        }
        html.append("</table>");
        html.append("<div id=\"mes_").append(threadPosition).append("_snp\" class=\"snpDiv\"")
            .append(collapsed ? "" : " style=\"display:none\"")
            .append(">");
        if (message.snippet != null) {
            html.append(TextUtils.htmlEncode(message.snippet));
        }
        html.append("</div>");
        // The body is added as raw HTML, unlike the sender, recipients and snippet, which go
        // through htmlEncode.
        html.append("</td>")
                .append("<tr><td class=\"bodyCell\">")
                .append("<div id=\"mes_").append(threadPosition).append("_msg\" ").append(collapsed ? "style=\"display:none\" " : "")
                .append("class=\"bodyDiv\">")
                .append(message.body);
        
        if (attachmentsCount > 0) {
            html.append("<hr>");
            for (int i = 0; i < message.attachments.size(); i++) {
            	Gmail.Attachment attachment = message.attachments.get(i);
            	// Builds fileBaseUrl + "/<threadPosition>-<i>", the form shouldOverrideUrlLoading
            	// splits; message 2's first attachment gets ".../2-0".
            	Uri uri = Uri.parse(fileBaseUrl + "/" + threadPosition + "-" + i);
            	
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	intent.setDataAndType(uri, attachment.mimeType);
            	
            	boolean canView = false;
            	// The name becomes a link only if some ACTION_VIEW handler for this URI and MIME
            	// type lives in a package whose name starts with this app's package name;
            	// otherwise it is plain bold text.
            	List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            	for (int j = 0; j < list.size(); j++) {
            		ResolveInfo info = list.get(j);
            		if ((info.activityInfo != null) && (info.activityInfo.packageName.startsWith(activity.getPackageName()))) {
            			canView = true;
            			break;
            		}
            	}
            	
                html.append("<div class=\"attachmentDiv\">");
                html.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
                html.append("&nbsp;&nbsp;&nbsp;");
                // Setting location starts the navigation that the WebViewClient catches.
                if (canView) html.append("<a onclick=\"location='").append(uri).append("'\">");
                // String.valueOf turns a null filename into the text "null" instead of throwing.
                html.append("<b>").append(TextUtils.htmlEncode(String.valueOf(attachment.filename))).append("</b>");
                if (canView) html.append("</a>");
                html.append("</div>");
            }
        }
        
        // Closes the body div opened for mes_N_msg and the outer mp_N table.
        html.append("</div>")
                .append("</td>")
                .append("</tr></table>");
    }
    
}
