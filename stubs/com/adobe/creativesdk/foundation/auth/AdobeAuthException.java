// Stand-in for the Adobe Creative SDK, which no registry serves: failure of an Adobe sign-in.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.utils.AdobeCSDKException;

import java.util.HashMap;

public class AdobeAuthException extends AdobeCSDKException {

    public AdobeAuthException(HashMap<String, Object> dictionary, Exception e) {
        super(dictionary, e);
    }
}
