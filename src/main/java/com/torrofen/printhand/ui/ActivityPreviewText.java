/*
 * Previews plain text taken from the intent's data URI, from EXTRA_TEXT, or from both. loadText
 * runs on the executor: it reads the URI line by line, appends the extra text, and posts the
 * result to showPreview on the handler. showPreview takes the title from the URI, builds a
 * TextPreview with the margin preset from the settings, and installs it.
 */
package com.torrofen.printhand.ui;

import com.happy2print.premium.R;

import preview.Preview;
import preview.TextPreview;

import common.PreviewActivity;

import utils.FileUtils;

import com.torrofen.CrashReporter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.torrofen.printhand.PrintHand;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

public class ActivityPreviewText extends PreviewActivity {

    public ActivityPreviewText() {
        super("text", "DEFAULT");
    }

    private void showPreview(String loadingId, Uri uri, StringBuilder text) {
        removeProgress(loadingId);
        // With a URI, the display name always replaces the title. Without one, the title keeps
        // whatever value it already had.
        if (uri != null) {
            title = FileUtils.getDisplayName(this, uri);
        }
        Preview previewHandler = new TextPreview(text.toString(), getPrintContext());

        // apply the margin preset from the settings
        String marginPreset = ((PrintHand)(getApplication())).getSettings().getMarginPreset();
        // Uses the same mapping as the test preview. Unknown presets fall through to margin_zero,
        // so "1_2" gives margin_half and "x" gives margin_zero.
        switch (marginPreset) {
            default:
            case "0":
                previewHandler.getOptions().setMarginPreset("margin_zero");
                break;
            case "1_4":
                previewHandler.getOptions().setMarginPreset("margin_quarter");
                break;
            case "1_3":
                previewHandler.getOptions().setMarginPreset("margin_third");
                break;
            case "1_2":
                previewHandler.getOptions().setMarginPreset("margin_half");
                break;
        }

        setPreview(previewHandler);
    }

    private void loadText(String loadingId) {
        // The builder is handed to the UI thread only after all appends, and nothing changes it
        // after the post.
        StringBuilder text = new StringBuilder();
        Uri uri = getIntent().getData();
        if (uri != null) {
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                // openInputStream may return null, and then the URI adds no text.
                if (in != null) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(in));
                    try {
                        String line;
                        // Each line gets "\n" back, so CRLF becomes LF and a file without a final
                        // newline gains one.
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                            text.append("\n");
                        }
                    } finally {
                        br.close();
                    }
                }
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }

        // The extra text is appended right after the file text with no separator. For example,
        // file "a\n" plus extra "b" gives "a\nb". If both are absent, the preview is empty.
        CharSequence textExtra = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (textExtra != null) {
            text.append(textExtra);
        }

        handler.post(() -> showPreview(loadingId, uri, text));
    }

    public static void launch(Context context, String historyItemId, Uri fileUri) {
        // A null text means the intent carries no EXTRA_TEXT, so only the file is shown.
        launchWithText(context, historyItemId, fileUri, null);
    }

    public static void launchWithText(Context context, String historyItemId, Uri fileUri, CharSequence text) {
        context.startActivity(createIntent(context, ActivityPreviewText.class, historyItemId)
                .setData(fileUri).putExtra(Intent.EXTRA_TEXT, text));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        icon = R.drawable.icon_files;
        // The random id lets removeProgress clear only this load's indicator.
        String loadingId = UUID.randomUUID().toString();
        addProgress(loadingId, getString(R.string.label_loading));
        executor.execute(() -> loadText(loadingId));
    }

}
