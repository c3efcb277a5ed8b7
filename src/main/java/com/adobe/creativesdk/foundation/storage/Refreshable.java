package com.adobe.creativesdk.foundation.storage;

/**
 * Implemented by callbacks that can be told to reload their resource.
 */
public interface Refreshable {

    /*Refresh the resource*/
    void refresh();
}
