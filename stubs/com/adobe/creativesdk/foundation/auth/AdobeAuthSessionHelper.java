// Stand-in for the Adobe Creative SDK, which no registry serves: tells an activity the sign-in status when it resumes.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthSessionHelper {

    public enum AdobeAuthStatus {
        AdobeAuthLoggedIn,
        AdobeAuthLoggedOut,
        AdobeAuthLoginAttemptFailed
    }

    public interface IAdobeAuthStatusCallback {

        void call(AdobeAuthStatus status, AdobeAuthException e);
    }

    private final IAdobeAuthStatusCallback callback;

    public AdobeAuthSessionHelper(IAdobeAuthStatusCallback callback) {
        this.callback = callback;
    }

    /**
     * Tells the status, or, while a sign-in runs, tells it once the sign-in ends.
     */
    public void onResume() {
        AdobeUXAuthManager manager = AdobeUXAuthManager.getSharedAuthManager();
        if (!manager.isDone(this)) {
            return;
        }
        if (manager.isAuthenticated()) {
            callback.call(AdobeAuthStatus.AdobeAuthLoggedIn, null);
            return;
        }
        AdobeAuthException error = manager.takeLoginError();
        if (error != null) {
            callback.call(AdobeAuthStatus.AdobeAuthLoginAttemptFailed, error);
        } else {
            callback.call(AdobeAuthStatus.AdobeAuthLoggedOut, null);
        }
    }
}
