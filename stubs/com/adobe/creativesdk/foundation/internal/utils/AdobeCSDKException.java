// Stand-in for the Adobe Creative SDK, which no registry serves: base of the SDK's exceptions.
package com.adobe.creativesdk.foundation.internal.utils;

import java.util.HashMap;

public class AdobeCSDKException extends Exception {

    private final HashMap<String, Object> data;

    public AdobeCSDKException(HashMap<String, Object> dictionary, Exception e) {
        super(e);
        data = dictionary;
    }

    public HashMap<String, Object> getData() {
        return data;
    }
}
