// Stand-in for the Adobe Creative SDK, which no registry serves: a file asset. The storage service cannot be reached from
// this build, so a download fails as unauthorized.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.internal.storage.model.util.ModelDateUtils;

import java.net.URI;

public class AdobeAssetFile extends AdobeAssetEntity {

    protected long fileSize;

    protected AdobeAssetFile(StorageFileResource file, StorageFolderResource parent) {
        this.GUID = file.guid;
        this.href = file.href;
        this.etag = file.etag;
        this.name = file.name;
        this.mCloud = file.getCloud();
        this.parentHref = parent.href;
        this.creationDate = ModelDateUtils.parseDate(file.created);
        this.modificationDate = ModelDateUtils.parseDate(file.modified);
    }

    public long getFileSize() {
        return fileSize;
    }

    public void downloadAssetFile(URI destination, IAdobeGenericRequestCallback<Boolean, AdobeAssetException> callback) {
        callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorUnauthorized));
    }

    /**
     * Downloads fail at once, so there is never one to cancel.
     */
    public void cancelDownloadRequest() {
    }
}
