// Stand-in for the Adobe Creative SDK, which no registry serves: a file or folder as the storage service
// describes it.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

import com.adobe.creativesdk.foundation.internal.storage.base.CloudObject;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloud;

import java.net.URI;

public class StorageResource extends CloudObject {

    public String guid;
    public URI href;
    public String etag;
    public String name;
    public String created;
    public String modified;

    public void setCloud(AdobeCloud cloud) {
        mCloud = cloud;
    }
}
