// Stand-in for the Adobe Creative SDK, which no registry serves: callback of a request that reports progress
// and can be cancelled.
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.ICallback;
import com.adobe.creativesdk.foundation.IListener;

public interface IAdobeGenericRequestCallback<T, E> extends IListener<T>, ICallback<E>, ProgressListener {

    void onCancellation();
}
