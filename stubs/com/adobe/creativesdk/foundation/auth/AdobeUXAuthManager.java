// Stand-in for the Adobe Creative SDK, which no registry serves: the Adobe sign-in. The Adobe service cannot be reached
// from this build, so nobody is ever signed in and every login attempt is refused.
package com.adobe.creativesdk.foundation.auth;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager sharedAuthManager = new AdobeUXAuthManager();

    private AdobeAuthException lastLoginError;

    public static AdobeUXAuthManager getSharedAuthManager() {
        return sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return false;
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        lastLoginError = new AdobeAuthException(null, new Exception("Adobe sign-in is not available"));
    }

    public void logout() {
        lastLoginError = null;
    }

    /**
     * The refusal of the last login attempt, handed out once.
     */
    AdobeAuthException takeLoginError() {
        AdobeAuthException error = lastLoginError;
        lastLoginError = null;
        return error;
    }
}
