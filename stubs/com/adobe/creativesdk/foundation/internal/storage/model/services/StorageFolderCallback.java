// Stand-in for the Adobe Creative SDK, which no registry serves: result of a folder page request.
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;

public interface StorageFolderCallback {

    void onError(Object err);

    void onComplete(StorageFolderResource folder);
}
