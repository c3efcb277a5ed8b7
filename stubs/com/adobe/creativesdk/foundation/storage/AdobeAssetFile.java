// Stand-in for the Adobe Creative SDK, which no registry serves: a file asset, downloaded from the storage service
// (StorageService).
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.internal.storage.model.services.StorageService;
import com.adobe.creativesdk.foundation.internal.storage.model.util.ModelDateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Builds a file asset from a storage file resource and its parent folder, parsing its created and
 * modified times. Downloads run on a new thread, which also makes every callback. Each download
 * clears the volatile cancelled flag, and cancelDownloadRequest sets it. The flag is checked after
 * each read and before that buffer is written. A response other than 200 or any exception goes to
 * onError through StorageService.failure; with a file size of 0, progress reads 100.
 */
public class AdobeAssetFile extends AdobeAssetEntity {

    protected long fileSize;
    private transient volatile boolean cancelled;

    protected AdobeAssetFile(StorageFileResource file, StorageFolderResource parent) {
        this.GUID = file.guid;
        this.href = file.href;
        this.etag = file.etag;
        this.name = file.name;
        this.mCloud = file.getCloud();
        this.parentHref = parent.href;
        this.creationDate = ModelDateUtils.parseDate(file.created);
        this.modificationDate = ModelDateUtils.parseDate(file.modified);
        this.fileSize = file.size;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Writes the file's content to the file destination names, on a thread of its own; the
     * callback hears there the progress in percent, then the end.
     */
    public void downloadAssetFile(final URI destination, final IAdobeGenericRequestCallback<Boolean, AdobeAssetException> callback) {
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = getStorage().open(href, null);
                    if (connection.getResponseCode() != 200) {
                        callback.onError(StorageService.failure(connection.getResponseCode(), null));
                        return;
                    }
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(new File(destination))) {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        for (int length; (length = in.read(buffer)) != -1; ) {
                            if (cancelled) {
                                callback.onCancellation();
                                return;
                            }
                            out.write(buffer, 0, length);
                            done += length;
                            callback.onProgress(fileSize > 0 ? done * 100.0 / fileSize : 100);
                        }
                    }
                    callback.onCompletion(true);
                } catch (Exception e) {
                    callback.onError(StorageService.failure(0, e));
                }
            }
        }, "AdobeDownload").start();
    }

    /**
     * A download running stops before its next part.
     */
    public void cancelDownloadRequest() {
        cancelled = true;
    }
}
