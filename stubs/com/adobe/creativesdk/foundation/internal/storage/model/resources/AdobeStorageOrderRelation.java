// Stand-in for the Adobe Creative SDK, which no registry serves: direction of a folder listing.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

public enum AdobeStorageOrderRelation {
    ADOBE_STORAGE_ORDER_ASCENDING,
    ADOBE_STORAGE_ORDER_DESCENDING
}
