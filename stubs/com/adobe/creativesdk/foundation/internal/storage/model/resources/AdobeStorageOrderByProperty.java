// Stand-in for the Adobe Creative SDK, which no registry serves: order of a folder listing.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

public enum AdobeStorageOrderByProperty {
    ADOBE_STORAGE_ORDER_BY_NAME,
    ADOBE_STORAGE_ORDER_BY_MODIFIED
}
