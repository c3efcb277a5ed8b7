// Stand-in for the Adobe Creative SDK, which no registry serves: a file as the storage service describes it.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

public class StorageFileResource extends StorageResource {

    public String mimeType;
    public long size;
}
