package com.adobe.creativesdk.foundation.storage;

/**
 * Operations that implement this interface can receive progress callbacks
 */
public interface ProgressListener {

    /**
     * Called with the current progress.
     * @param progress The progress value.
     */
     void onProgress(double progress);
}
