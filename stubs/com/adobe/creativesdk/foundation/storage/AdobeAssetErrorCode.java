// Stand-in for the Adobe Creative SDK, which no registry serves: kinds of storage failure.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetErrorCode {
    AdobeAssetErrorUnauthorized,
    AdobeAssetErrorNetworkFailure
}
