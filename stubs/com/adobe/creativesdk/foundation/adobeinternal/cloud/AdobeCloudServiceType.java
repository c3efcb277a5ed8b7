// Stand-in for the Adobe Creative SDK, which no registry serves: kinds of service a cloud offers.
package com.adobe.creativesdk.foundation.adobeinternal.cloud;

public enum AdobeCloudServiceType {
    AdobeCloudServiceTypeStorage
}
