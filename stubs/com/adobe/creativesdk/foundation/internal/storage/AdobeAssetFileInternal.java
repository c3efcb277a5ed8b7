// Stand-in for the Adobe Creative SDK, which no registry serves: a file asset made from a storage listing.
package com.adobe.creativesdk.foundation.internal.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;

public class AdobeAssetFileInternal extends AdobeAssetFile {

    public AdobeAssetFileInternal(StorageFileResource file, StorageFolderResource parent) {
        super(file, parent);
    }
}
