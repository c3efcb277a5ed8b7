// Stand-in for the Adobe Creative SDK, which no registry serves: a Photoshop file asset.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;

public class AdobeAssetPSDFile extends AdobeAssetFile {

    public AdobeAssetPSDFile(StorageFileResource file, StorageFolderResource parent) {
        super(file, parent);
    }
}
