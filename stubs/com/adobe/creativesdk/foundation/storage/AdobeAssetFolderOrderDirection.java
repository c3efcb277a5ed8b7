// Stand-in for the Adobe Creative SDK, which no registry serves: direction of a folder's assets.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetFolderOrderDirection {
    ADOBE_ASSET_FOLDER_ORDER_ASCENDING,
    ADOBE_ASSET_FOLDER_ORDER_DESCENDING
}
