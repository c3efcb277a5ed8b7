/*
 * Shows a print preview of an email thread given as the intent's data URI. onCreate registers a
 * progress entry under a random id and parses the thread on the executor. The result is posted
 * through handler to showPreview, which runs off the background thread, clears that progress
 * entry, sets title and subtitle from the messages, and hands an EmailPreview to the base
 * activity.
 */
package com.torrofen.printhand.ui;

import com.happy2print.premium.R;

import mail.EmailThread;

import preview.EmailPreview;

import common.PreviewActivity;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class ActivityPreviewEmail extends PreviewActivity {

    public ActivityPreviewEmail() {
        super("email", "DEFAULT");
    }
    private void showPreview(String loadingId, EmailThread emailThread) {
        removeProgress(loadingId);
        // Collects every address of every message. The HashSet drops repeats, so two messages from
        // "Ann" <a@x> give the single entry "Ann <a@x>", but the order no longer follows the
        // messages. An empty name yields the bare email.
        Set<String> senders = new HashSet<>();
        for (EmailThread.EmailMessage emailMessage : emailThread.getMessages()) {
            for (EmailThread.EmailAddress emailAddress : emailMessage.getAddresses()) {
                senders.add(emailAddress.getName().isEmpty() ? emailAddress.getEmail() :
                        emailAddress.getName() + " <" + emailAddress.getEmail() + ">");
            }
        }
        String subtitle = TextUtils.join(", ", senders);
        // With no messages, title and subtitle keep their previous values and the joined addresses
        // go unused. Otherwise the subtitle is the addresses plus the first message's date, year
        // and time.
        if (!emailThread.getMessages().isEmpty()) {
            title = emailThread.getMessages().get(0).getSubject();
            this.subtitle = subtitle + ", " + DateUtils.formatDateTime(this, emailThread.getMessages().get(0).getDateMillis(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
        }
        setPreview(new EmailPreview(getApplication(), emailThread, getPrintContext()));
    }

    /**
     * Runs on the executor thread. Parsing stays off the UI thread, and view changes happen only
     * in the posted showPreview.
     */
    private void loadEmail(String loadingId) {
        Uri uri = getIntent().getData();
        EmailThread emailThread = EmailThread.PARSER.parse(uri);
        handler.post(() -> showPreview(loadingId, emailThread));
    }

    public static void launch(Context context, String historyItemId, Uri emailUri) {
        context.startActivity(createIntent(context, ActivityPreviewEmail.class, historyItemId).setData(emailUri));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon = R.drawable.icon_all_emails;
        // A random id means removeProgress clears only this load's indicator.
        String loadingId = UUID.randomUUID().toString();
        addProgress(loadingId, getString(R.string.label_loading));
        executor.execute(() -> loadEmail(loadingId));
    }

}
