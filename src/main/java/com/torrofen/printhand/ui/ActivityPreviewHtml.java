package com.torrofen.printhand.ui;

import com.happy2print.premium.R;

import preview.HtmlPreview;

import common.PreviewActivity;

import utils.FileUtils;

import com.torrofen.CrashReporter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class ActivityPreviewHtml extends PreviewActivity {

    public ActivityPreviewHtml() {
        super("html", "DEFAULT");
    }

    private void showPreview(String loadingId, Uri uri, String htmlText, String baseUrl) {
        removeProgress(loadingId);
        if (title == null && uri != null) {
            title = FileUtils.getDisplayName(this, uri);
        }
        setPreview(new HtmlPreview(getApplication(), htmlText, baseUrl, getPrintContext()));
    }

    private void loadHtml(String loadingId) {
        Uri uri = getIntent().getData();

        String baseUrl = null;
        if (uri != null) {
            // This is a plain substring test on the path. Any path containing the package name
            // skips the copy.
            if (uri.getPath() != null && uri.getPath().contains(getPackageName())) { // the app's own files are used directly
                baseUrl = uri.toString();
            } else {
                // The timestamp in the name gives each load its own file. Nothing here deletes
                // these files.
                File htmlPreviewFile = new File(getExternalCacheDir(), "html_" + System.currentTimeMillis() + ".html");
                try {
                    // readLine drops line endings and each line is written back with "\n", so CRLF
                    // input becomes LF. The reader uses the default charset.
                    BufferedReader in = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(uri)));
                    try {
                        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(htmlPreviewFile)));
                        try {
                            String line;
                            while ((line = in.readLine()) != null) {
                                out.append(line).append("\n");
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    CrashReporter.report(e);
                }
                baseUrl = "file://" + htmlPreviewFile.getAbsolutePath();
            }
        }

        // EXTRA_HTML_TEXT takes precedence. Styled Spanned text from EXTRA_TEXT goes through
        // Html.toHtml to keep its formatting, and plain text is used as is. If neither extra is
        // present, htmlText stays null, because the URI only provides baseUrl.
        String htmlText = getIntent().getStringExtra(Intent.EXTRA_HTML_TEXT);
        if (htmlText == null) {
            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text instanceof Spanned) {
                htmlText = Html.toHtml((Spanned) text);
            } else if (text != null) {
                htmlText = text.toString();
            }
        }

        // These effectively final copies are needed because the lambda cannot capture reassigned
        // locals.
        final String htmlTextF = htmlText;
        final String baseUrlF = baseUrl;

        handler.post(() -> showPreview(loadingId, uri, htmlTextF, baseUrlF));
    }

    public static void launch(Context context, String historyItemId, Uri uri) {
        // Passes a null title so showPreview takes the name from the URI.
        launchWithTitle(context, historyItemId, null, uri);
    }

    public static void launchWithTitle(Context context, String historyItemId, String title, Uri uri) {
        context.startActivity(createIntent(context, ActivityPreviewHtml.class, historyItemId)
                .setData(uri).putExtra("title", title));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon = R.drawable.icon_web;
        // The title is set before loading starts, so showPreview's null check keeps a
        // caller-supplied title.
        title = getIntent().getStringExtra("title");
        String loadingId = UUID.randomUUID().toString();
        addProgress(loadingId, getString(R.string.label_loading));
        executor.execute(() -> loadHtml(loadingId));
    }

}
