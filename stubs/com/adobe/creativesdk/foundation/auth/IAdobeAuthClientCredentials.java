// Stand-in for the Adobe Creative SDK, which no registry serves: the app's client credentials for Adobe sign-in.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {

    String getClientID();

    String getClientSecret();

    String[] getAdditionalScopesList();

    String getRedirectURI();
}
