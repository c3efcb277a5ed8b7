// Stand-in for the Adobe Creative SDK, which no registry serves: a folder asset made from a storage listing.
package com.adobe.creativesdk.foundation.internal.storage;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageOrderByProperty;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageOrderRelation;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;

import java.net.URI;

public class AdobeAssetFolderInternal extends AdobeAssetFolder {

    public AdobeAssetFolderInternal(StorageFolderResource folder, StorageFolderResource parent) {
        super(folder, parent);
    }

    public AdobeAssetFolderInternal(StorageFolderResource folder, AdobeStorageOrderByProperty sortProperty,
                                    AdobeStorageOrderRelation direction, URI parentHref) {
        super(folder, sortProperty, direction, parentHref);
    }
}
