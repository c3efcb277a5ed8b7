// Stand-in for the Adobe Creative SDK, which no registry serves: media types of assets the SDK treats apart.
package com.adobe.creativesdk.foundation.storage;

public enum AdobeAssetMimeTypes {
    MIMETYPE_PHOTOSHOP("image/vnd.adobe.photoshop");

    private final String mimeType;

    AdobeAssetMimeTypes(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
