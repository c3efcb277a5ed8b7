// Stand-in for the Adobe Creative SDK, which no registry serves: which page of a folder to load.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

public enum AdobeStoragePagingMode {
    AdobeStorageFirstPage,
    AdobeStorageNextPageReplace
}
