/*
 * Base for storage assets: it holds a remote entity's identity and metadata (GUID, href, name,
 * dates, parent href, etag) and the cloud it lives on. getStorage reaches the storage service
 * through that cloud. The default cloud is taken at construction and can be replaced through
 * setCloud or by subclasses. Equality is decided by GUID alone.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloud;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudManager;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudServiceType;
import com.adobe.creativesdk.foundation.internal.storage.base.CloudObject;
import com.adobe.creativesdk.foundation.internal.storage.model.services.StorageService;

import java.net.URI;
import java.util.Date;

public class AdobeAssetEntity extends CloudObject {

    protected String GUID;
    public String getGUID() {
        return GUID;
    }


    protected URI href;
    public URI getHref(){
        return href;
    }

    protected String name;
    public String getName(){
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AdobeAssetEntity)) {
            return false;
        }
        AdobeAssetEntity rhs = (AdobeAssetEntity) obj;

        // An entity without a GUID is equal only to itself, through the reference check above.
        if (GUID != null) // Prefer to Compare the GUIDs if available
            return GUID.equals(rhs.getGUID());
        else
            return false;
    }

    protected Date creationDate;
    protected Date modificationDate;
    protected URI parentHref;
    protected String etag;

    protected AdobeAssetEntity(){
        // Starts on the default cloud; subclass constructors may overwrite mCloud afterwards.
        mCloud = AdobeCloudManager.getInstance().getDefaultCloud();
    }

    protected void setCloud(AdobeCloud cloud) {
        this.mCloud = cloud;
    }

    protected StorageService getStorage(){

        // Gives null when no cloud is set, and callers such as loadPage then return without doing
        // anything.
        return mCloud != null ? (StorageService) mCloud.getService(AdobeCloudServiceType.AdobeCloudServiceTypeStorage) : null;
    }

    @Override
    public int hashCode() {
        assert false : "hashCode not designed";
        return 42;
    }

}
