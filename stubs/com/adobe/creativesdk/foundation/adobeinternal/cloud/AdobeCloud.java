// Stand-in for the Adobe Creative SDK, which no registry serves: an Adobe cloud and its services.
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

import com.adobe.creativesdk.foundation.internal.storage.model.services.StorageService;

import java.io.Serializable;

public class AdobeCloud implements Serializable {

    public Object getService(AdobeCloudServiceType type) {
        if (type == AdobeCloudServiceType.AdobeCloudServiceTypeStorage) {
            return new StorageService();
        }
        return null;
    }
}
