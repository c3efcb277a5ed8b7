// Stand-in for the Adobe Creative SDK, which no registry serves: order of a folder's assets.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetFolderOrderBy {
    ADOBE_ASSET_FOLDER_ORDER_BY_NAME,
    ADOBE_ASSET_FOLDER_ORDER_BY_MODIFIED
}
