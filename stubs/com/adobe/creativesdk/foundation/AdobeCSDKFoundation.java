// Stand-in for the Adobe Creative SDK, which no registry serves: start of the SDK. The stand-in keeps the app's client
// credentials for the sign-in stand-in.
package com.adobe.creativesdk.foundation;

import android.content.Context;

import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;

public final class AdobeCSDKFoundation {

    private static IAdobeAuthClientCredentials credentials;

    /**
     * The context must implement IAdobeAuthClientCredentials.
     */
    public static void initializeCSDKFoundation(Context context) {
        credentials = (IAdobeAuthClientCredentials) context;
    }

    public static IAdobeAuthClientCredentials getCredentials() {
        return credentials;
    }
}
