// Stand-in for the Adobe Creative SDK, which no registry serves: the clouds the user can reach.
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

public class AdobeCloudManager {

    private static final AdobeCloudManager instance = new AdobeCloudManager();

    private final AdobeCloud defaultCloud = new AdobeCloud();

    public static AdobeCloudManager getInstance() {
        return instance;
    }

    public AdobeCloud getDefaultCloud() {
        return defaultCloud;
    }
}
