/*
 * Storage-specific exception that carries an AdobeAssetErrorCode alongside the info dictionary and
 * cause kept by AdobeCSDKException. The one-argument constructor passes null for both the
 * dictionary and the cause.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public final class AdobeAssetException extends AdobeCSDKException {

    public AdobeAssetException(AdobeAssetErrorCode errorCode, HashMap<String, Object> dictionary, Exception e) {
        super(dictionary, e);
        error = errorCode;
    }

    public AdobeAssetException(AdobeAssetErrorCode errorCode){
        this(errorCode, null, null);
    }

    /*error code of the AdobeAssetException*/
    private final AdobeAssetErrorCode error;
    public AdobeAssetErrorCode getErrorCode(){
        return error;
    }
}
