// Stand-in for the Adobe Creative SDK, which no registry serves: the Adobe storage service. It cannot be
// reached from this build and nobody can sign in to it, so every request fails as unauthorized.
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStoragePagingMode;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.storage.AdobeAssetErrorCode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;

public class StorageService {

    public void loadFolderPage(StorageFolderResource folder, AdobeStoragePagingMode mode, StorageFolderCallback callback) {
        callback.onError(new AdobeAssetException(AdobeAssetErrorCode.AdobeAssetErrorUnauthorized));
    }
}
