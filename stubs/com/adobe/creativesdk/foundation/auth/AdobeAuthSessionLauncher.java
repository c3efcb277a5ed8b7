// Stand-in for the Adobe Creative SDK, which no registry serves: what a sign-in is started from.
package com.adobe.creativesdk.foundation.auth;

import android.app.Activity;

public class AdobeAuthSessionLauncher {

    private final Activity activity;

    private AdobeAuthSessionLauncher(Activity activity) {
        this.activity = activity;
    }

    Activity getActivity() {
        return activity;
    }

    public static class Builder {

        private Activity activity;

        public Builder withActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public AdobeAuthSessionLauncher build() {
            return new AdobeAuthSessionLauncher(activity);
        }
    }
}
