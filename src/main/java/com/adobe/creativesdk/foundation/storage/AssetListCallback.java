package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.ICallback;

import java.util.ArrayList;

/**
 * Receives one page of assets at a time. The list may be empty, while totalCount covers the whole
 * folder.
 */
public interface AssetListCallback extends ICallback<AdobeAssetException> {

    /**
     * Returns the list of assets when the paging request execution is completed
     *
     * @param assetArray  A list of the loaded assets.
     * @param totalCount The total count of the assets in the folder
     */
    void onAssetsLoaded(ArrayList<AdobeAssetEntity> assetArray, int totalCount);
}
