package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.ICallback;
import com.adobe.creativesdk.foundation.IListener;

/**
 * Callback combining result, error, refresh and progress notifications
 */
public interface AssetOperationCallback<T, ET> extends IListener<T>, ICallback<ET>, Refreshable, ProgressListener {
}
