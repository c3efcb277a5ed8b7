/*
 * Lists and downloads Box files through the Box REST API, keeping tokens in the shared preferences
 * under box_access_token and box_refresh_token. Each listing or download runs on its own thread,
 * added to the inherited threads collection before it starts, and results go back to the caller
 * through handler.post. Listing pages through a folder 100 entries at a time and turns each entry
 * into a BoxCloudFile whose path is built from the parent's path. Tokens from authorization arrive
 * through onActivityResult, and refreshAccessToken uses BoxAuthenticator to renew both tokens.
 */
package com.torrofen.cloudapi.box;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.HttpCloudClient;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxCloud extends HttpCloudClient {

    public BoxCloud(AppConfig credentials, Context context) {
        super(credentials, context, "box");
    }

    @Override
    public CloudFile getRoot() {
        // Box addresses the root folder by the id "0"; the path "/" is the base that child paths
        // are appended to.
        return new BoxCloudFile("", "/", CloudFile.Type.FOLDER, "0");
    }

    @Override
    public boolean isAuthorized() {
        // A stored refresh token alone counts as authorized; the access token may be missing or
        // expired.
        return preferences.getString("box_refresh_token", null) != null;
    }

    @Override
    public void logout() {
        preferences.edit().remove("box_refresh_token").remove("box_access_token").commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 14 with RESULT_OK is handled; both tokens are taken from the result
        // extras and stored as given.
        if (requestCode == 14 && resultCode == Activity.RESULT_OK) {
            preferences.edit()
                    .putString("box_access_token", data.getStringExtra("access_token"))
                    .putString("box_refresh_token", data.getStringExtra("refresh_token"))
                    .commit();
        }
    }

    @Override
    public void listFiles(final CloudFile file, final FileCallback callback) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                listItems(file, callback);
                // The thread removes itself once listing ends, whatever its outcome.
                threads.remove(Thread.currentThread());
            }
        });
        // Added before start, so the thread is already registered when run begins and later
        // removes itself.
        threads.add(thread);
        thread.start();
    }

    private void listItems(final CloudFile file, final FileCallback callback) {
        if (!file.isFolder() || !(file instanceof BoxCloudFile)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
                    callback.onResult(Result.ERROR);
                }
            });
            return;
        }
        BoxCloudFile boxFile = (BoxCloudFile) file;
        // offset counts the entries received so far and is the offset of the next page request.
        boolean finished = false;
        int offset = 0;
        // the folder is read in pages until total_count entries have been seen
        while (!finished) {
            // Checked before each page; Thread.interrupted also clears the flag, and the listing
            // ends with CANCEL.
            if (Thread.interrupted()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(Result.CANCEL);
                    }
                });
                return;
            }
            // Requests up to 100 entries, starting at offset, for the folder's Box id.
            String response = executeRequest(
                    String.format(Locale.US, "https://api.box.com/2.0/folders/%1$s/items?limit=100&offset=%2$d",
                    boxFile.getFileId(), offset), callback, 0);
            // A null response ends the loop without this method posting a result.
            finished = response == null;
            // Skips parsing; with finished now true, the loop exits.
            if (response == null) continue;
            try {
                JSONObject root = new JSONObject(response);
                int totalCount = root.getInt("total_count");
                JSONArray entries = root.getJSONArray("entries");
                int count = entries.length();
                // For example, with total_count 250 the pages return 100, 100 and 50 entries.
                // offset becomes 100, 200 and 250, and only the third page reaches total_count and
                // posts OK.
                offset += count;
                for (int i = 0; i < count; i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String type = entry.getString("type");
                    String name = entry.getString("name");
                    String fileId = entry.getString("id");
                    // Any type other than folder is listed as a file.
                    if (type.equals("folder")) {
                        // Folder paths end in a slash so their children can be appended directly:
                        // "/" gives "/Docs/", which gives "/Docs/a.txt".
                        final CloudFile cloudFile = new BoxCloudFile(name, file.getPath() + name + "/", CloudFile.Type.FOLDER, fileId);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFile(cloudFile);
                            }
                        });
                    } else {
                        final CloudFile cloudFile = new BoxCloudFile(name, file.getPath() + name, CloudFile.Type.FILE, fileId);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFile(cloudFile);
                            }
                        });
                    }
                }
                if (offset >= totalCount) {
                    finished = true;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(Result.OK);
                        }
                    });
                }
            } catch (final JSONException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(Error.ERROR, new CloudException(e));
                        callback.onResult(Result.ERROR);
                    }
                });
                finished = true;
            }
        }
    }

    @Override
    public void download(final CloudFile file, final File target, final ProgressCallback callback) {
        Thread dThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Argument checks run on the worker thread, and each early exit removes the thread
                // from threads itself.
                if (!file.isFile()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
                            callback.onResult(Result.ERROR);
                        }
                    });
                    threads.remove(Thread.currentThread());
                    return;
                }
                if (!(file instanceof BoxCloudFile)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
                            callback.onResult(Result.ERROR);
                        }
                    });
                    threads.remove(Thread.currentThread());
                    return;
                }
                // An interrupt that arrived before the download started is reported as CANCEL
                // without any request.
                if (Thread.interrupted()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(Result.CANCEL);
                        }
                    });
                    threads.remove(Thread.currentThread());
                    return;
                }
                try {
                    // The Box file id is URL-encoded into the content URL, and the caller's
                    // callback is handed on to downloadFile.
                    downloadFile(String.format("https://api.box.com/2.0/files/%1$s/content", URLEncoder.encode(((BoxCloudFile) file).getFileId(), "UTF-8")), target, callback, 0, true);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        threads.add(dThread);
        dThread.start();
    }

    @Override
    public String getAccountName() {
        return context.getString(R.string.cloudapi_box);
    }

    @Override
    protected String getAccessToken() {
        return preferences.getString("box_access_token", null);
    }

    @Override
    protected boolean refreshAccessToken() {
        // A new authenticator is built for each refresh using the inherited transport factory. On
        // success both tokens are replaced, since the response carries a new refresh token along
        // with the access token.
        Pair<String, String> tokens = new BoxAuthenticator(context, transport, credentials).refreshToken(getRefreshToken());
        if (tokens != null) {
            preferences.edit()
                    .putString("box_access_token", tokens.first)
                    .putString("box_refresh_token", tokens.second)
                    .commit();
            // True means a fresh access token is stored; false leaves the old tokens in place.
            return true;
        } else {
            return false;
        }
    }

    protected String getRefreshToken() {
        return preferences.getString("box_refresh_token", null);
    }

}
