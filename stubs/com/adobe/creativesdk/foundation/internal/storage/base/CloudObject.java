// Stand-in for the Adobe Creative SDK, which no registry serves: base of everything kept in an Adobe cloud.
package com.adobe.creativesdk.foundation.internal.storage.base;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloud;

import java.io.Serializable;

public class CloudObject implements Serializable {

    protected AdobeCloud mCloud;

    public AdobeCloud getCloud() {
        return mCloud;
    }
}
