/*
 * Shows a print preview of a Gmail thread given as the intent's data URI. Parsing runs on the
 * executor after onCreate shows a progress entry, and handler then posts the result to
 * showPreview. showPreview removes that entry, fills title and subtitle, and sets a GmailPreview.
 * launch starts the screen with the message URI as intent data.
 */
package com.torrofen.printhand.ui;

import com.happy2print.premium.R;

import mail.GmailThread;

import preview.GmailPreview;

import common.PreviewActivity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ActivityPreviewGmail extends PreviewActivity {

    public ActivityPreviewGmail() {
        super("gmail", "DEFAULT");
    }

    private void showPreview(String loadingId, GmailThread gmailThread) {
        removeProgress(loadingId);
        // Only each message's sender is collected, not every address. The HashSet removes repeat
        // senders but loses message order. A sender with an empty name appears as the plain email,
        // otherwise as "Name <email>".
        Set<String> senders = new HashSet<>();
        for (GmailThread.GmailMessage gmailMessage : gmailThread.getMessages()) {
            senders.add(gmailMessage.getSender().getName().isEmpty() ? gmailMessage.getSender().getEmail() :
                    gmailMessage.getSender().getName() + " <" + gmailMessage.getSender().getEmail() + ">");
        }
        String subtitle = TextUtils.join(", ", senders);
        // An empty thread leaves title and subtitle unchanged. Otherwise the first message
        // supplies the subject and the date, year and time shown after the senders.
        if (!gmailThread.getMessages().isEmpty()) {
            title = gmailThread.getMessages().get(0).getSubject();
            this.subtitle = subtitle + ", " + DateUtils.formatDateTime(this, gmailThread.getMessages().get(0).getDateMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }
        setPreview(new GmailPreview(getApplication(), gmailThread, getPrintContext()));
    }

    /**
     * Called on the executor thread. Only the posted showPreview changes the views.
     */
    private void loadEmail(String loadingId) {
        Uri uri = getIntent().getData();
        GmailThread gmailThread = GmailThread.PARSER.parse(uri);
        handler.post(() -> showPreview(loadingId, gmailThread));
    }

    public static void launch(Context context, String historyItemId, Uri messageUri) {
        context.startActivity(createIntent(context, ActivityPreviewGmail.class, historyItemId).setData(messageUri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon = R.drawable.icon_gmail;
        // The random id ties removeProgress to this one load's indicator.
        String loadingId = UUID.randomUUID().toString();
        addProgress(loadingId, getString(R.string.label_loading));
        executor.execute(() -> loadEmail(loadingId));
    }

}
