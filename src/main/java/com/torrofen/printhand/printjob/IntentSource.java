/*
 * Turns an incoming print intent into a local file path plus display metadata for a print job.
 * parseIntent must be called first: it dispatches on the action, and each handler resolves the
 * intent's Uri to a path, copying content Uris into the app cache under a derived file name. It
 * also records whether a return was requested. The getters then combine the stored type, path and
 * description with the intent's extras to build a source name, a title and an icon resource.
 */
package com.torrofen.printhand.printjob;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.ContextType;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IntentSource {

    private Context context;
    private Intent intent;

    /**
     * Absolute path of the file to print; null until parseIntent runs, or when the Uri scheme is
     * neither file nor content, or when the cache copy failed.
     */
    private String path;


    private String description;
    private String type;
    private boolean returnRequested;

    public IntentSource(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    public void parseIntent() {
        String action = intent.getAction();

        if (action == null) {
            // Without an action none of the handlers applies, so parsing refuses the intent.
            throw new IllegalArgumentException("action should be specified");
        }

        switch (action) {
            case "com.torrofen.printhand.action.printobject":
                // The presence of this extra, not its contents, selects the cloud branch over the
                // plain print-object branch.
                Parcelable cloudResponseData = intent.getParcelableExtra("one_cloud_data");
                if (cloudResponseData != null) {
                    handleCloudData(intent);
                } else {
                    handlePrintObject(intent);
                }
                break;
            case "android.intent.action.SEND":
                handleSend(intent);
                break;
            case "android.intent.action.VIEW":
                handleView(intent);
                break;
        }
        // Read for every action, including ones the switch ignores, in which case path stays null.
        returnRequested = intent.getBooleanExtra("return", false);
    }

    private void handleCloudData(Intent intent) {
    }

    private void handlePrintObject(Intent intent) {
        // Only the print-object action supplies type and description; for SEND and VIEW both stay
        // null, so getIconRes falls back to iconResIds[1].
        type = intent.getStringExtra("type");
        description = intent.getStringExtra("description");

        Uri uri = intent.getData();
        path = resolvePath(uri);
    }

    private void handleSend(Intent intent) {
        // SEND carries the file in EXTRA_STREAM rather than in the intent data.
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        path = resolvePath(uri);
    }

    private void handleView(Intent intent) {
        Uri uri = intent.getData();
        path = resolvePath(uri);
    }

    private String resolvePath(Uri uri) {
        String preProcessedPath = null;
        // File Uris are used in place; content Uris only offer a stream, so they are copied into
        // the cache to give the rest of the job a real file path.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            preProcessedPath = file.getAbsolutePath();
        } else if ("content".equals(uri.getScheme())) {
            File cachedFile = copyToCache(uri);

            if (cachedFile != null) {
                preProcessedPath = cachedFile.getAbsolutePath();
            }
        }


        return preProcessedPath;
    }

    private File copyToCache(Uri uri) {
        // The name comes from resolveDisplayName, so two inputs that resolve to the same name
        // write to the same cache file.
        File resultFile = new File(StorageUtils.getCacheDir(this.context, false, true), resolveDisplayName(uri));
        try {
            InputStream input = this.context.getContentResolver().openInputStream(uri);
            OutputStream output = new FileOutputStream(resultFile);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            resultFile = null;
        }
        return resultFile;
    }

    private String resolveDisplayName(Uri uri) {
        String displayName = null;
        // First tries the Uri's own last segment, decoded, keeping only its final slash-separated
        // part in case the segment still holds an encoded path.
        String path2 = uri.getLastPathSegment();
        if (path2 != null) {
            String[] split = path2.split("/");
            path2 = split[split.length - 1];
            path2 = null != path2 ? Uri.decode(path2) : null;
            if (path2 != null) {
                // The segment is accepted only when FileEntry.iconTypeForName returns more than 1
                // for it; otherwise the provider is asked for its display name.
                if (FileEntry.iconTypeForName(path2) > 1) {
                    displayName = fileNameOnly(path2);
                }
            }
        }
        if (displayName == null) {
            try {
                Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    // Only DISPLAY_NAME was requested, so column 0 is that column.
                    int displayNameIndex = cursor.getColumnIndex(cursor.getColumnNames()[0]);
                    if (displayNameIndex >= 0) {
                        path2 = cursor.getString(displayNameIndex);
                        if (path2 != null) {
                            displayName = fileNameOnly(path2);
                        }
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
                CrashReporter.report(e);
            }
        }
        if (displayName == null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String extention = mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
            // Last resort: a Uri typed application/pdf gives printhand_temp.pdf, and an unknown
            // type gives printhand_temp.tmp.
            displayName = "printhand_temp." + (extention == null ? "tmp" : extention);
        }

        return displayName;
    }

    private static String fileNameOnly(String name) {
        // Keeps only the last path element, so a/b/c.pdf gives c.pdf; an empty name, . and .. give
        // null so callers try the next source.
        String fileName = new File(name).getName();
        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
            return null;
        }
        return fileName;
    }

    public ContextType getContextType() {
        return ContextType.FILES;
    }

    public String getPath() {
        return path;
    }

    public String getRendererName() {
        return "k2render";
    }

    public String getDescription() {
        return description;
    }

    public String getDataSource() {
        return type;
    }

    /**
     * Depends on the type set by the print-object action; null for other actions and for unknown
     * types.
     */
    public String getSourceName() {
        String sourceName = null;
        if (type != null) {
            switch (type) {
                case "files":
                    if (path != null) {
                        // For files the source is the parent directory, so /sdcard/Docs/a.pdf
                        // gives /sdcard/Docs.
                        int sourceNameIndex = path.lastIndexOf('/');
                        sourceName = path.substring(0, sourceNameIndex);
                    }
                    break;
                case "gallery":
                    sourceName = context.getString(R.string.btn_gallery);
                    break;
                case "google_docs":
                case "box":
                case "dropbox":
                case "sugarsync":
                case "skydrive":
                case "evernote":
                case "adobe":
                    // These cloud sources share one rule: the doc_type extra names the source.
                    String ret = intent.getStringExtra("doc_type");
                    if (ret != null) {
                        sourceName = ret;
                    }
                    break;
            }
        }
        return sourceName;
    }

    public String getTitle() {
        String title = null;
        // An explicit doc_title extra wins; otherwise the title is the path's last element, so
        // /cache/a.pdf gives a.pdf.
        String ret = intent.getStringExtra("doc_title");
        if (ret != null) {
            title = ret;
        } else if (path != null) {
            int titleStartIndex = path.lastIndexOf('/');
            title = path.substring(titleStartIndex + 1);
        }
        return title;

    }

    public int getIconRes() {
        int iconRes;
        // With no type, or with a files or unknown type and no path, the icon is iconResIds[1];
        // files and unknown types that have a path pick the icon by file name.
        if (type != null) {
            switch (type) {
                case "files":
                    if (path != null) {
                        iconRes = FileEntry.iconResIds[FileEntry.iconTypeForName(path)];
                    } else {
                        iconRes = FileEntry.iconResIds[1];
                    }
                    break;
                case "gallery":
                    // Gallery always uses iconResIds[2].
                    iconRes = FileEntry.iconResIds[2];
                    break;
                case "google_docs":
                    iconRes = R.drawable.icon_gdrive;
                    break;
                case "box":
                    iconRes = R.drawable.icon_box;
                    break;
                case "dropbox":
                    iconRes = R.drawable.icon_dropbox;
                    break;
                case "sugarsync":
                    iconRes = R.drawable.icon_sugarsync;
                    break;
                case "skydrive":
                    iconRes = R.drawable.icon_skydrive;
                    break;
                case "evernote":
                    iconRes = R.drawable.icon_evernote;
                    break;
                case "adobe":
                    iconRes = R.drawable.icon_creative;
                    break;
                default:
                    if (path != null) {
                        iconRes = FileEntry.iconResIds[FileEntry.iconTypeForName(path)];
                    } else {
                        iconRes = FileEntry.iconResIds[1];
                    }
                    break;
            }
        } else {
            iconRes = FileEntry.iconResIds[1];
        }
        return iconRes;
    }

    public boolean isReturnRequested() {
        return returnRequested;
    }
}
