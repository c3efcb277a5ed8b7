package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Opens the web billing URL when first resumed. When the user comes back to this activity,
 * the billing continuation is resumed and the activity finishes.
 */
public final class LaunchWebBillingFlowProxyActivity extends Activity {
    /**
     * Single shared instance; the DefaultConstructorMarker constructor only delegates to the
     * private one.
     */
    public static final Launcher launcher = new Launcher(null);
    /**
     * Static, so only one billing flow can be pending: a second launch overwrites the URL and
     * continuation of the first.
     */
    private static String url;
    private static Continuation continuation;

    public static final void setContinuation(Continuation continuation) {
        LaunchWebBillingFlowProxyActivity.continuation = continuation;
    }

    public static final void setUrl(String url) {
        LaunchWebBillingFlowProxyActivity.url = url;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (url != null) {
            // open the URL; the next resume means the user has returned
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            // Cleared so the next resume takes the return branch instead of opening the URL again.
            url = null;
        } else {
            Continuation continuation = LaunchWebBillingFlowProxyActivity.continuation;
            if (continuation != null) {
                // a successful Result<Unit> is passed as the bare value
                continuation.resumeWith(Unit.INSTANCE);
            }
            // Cleared so the continuation is resumed at most once, even if this activity resumes
            // again before finishing.
            LaunchWebBillingFlowProxyActivity.continuation = null;
            finish();
        }
    }


    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(Activity activity, String url, Continuation billingCompletedContinuation) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(url, "url");
            Intrinsics.checkNotNullParameter(billingCompletedContinuation, "billingCompletedContinuation");
            // Both must be set before startActivity so the first onResume finds them.
            LaunchWebBillingFlowProxyActivity.setUrl(url);
            LaunchWebBillingFlowProxyActivity.setContinuation(billingCompletedContinuation);
            Intent intent = new Intent(activity, LaunchWebBillingFlowProxyActivity.class);
            activity.startActivity(intent);
        }

        public Launcher(DefaultConstructorMarker marker) {
            this();
        }
    }
}
