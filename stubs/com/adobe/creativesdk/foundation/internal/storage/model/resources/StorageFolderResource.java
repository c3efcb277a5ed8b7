// Stand-in for the Adobe Creative SDK, which no registry serves: a folder as the storage service
// describes it, with the page of children loaded last.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

import java.net.URI;
import java.util.ArrayList;

public class StorageFolderResource extends StorageResource {

    private AdobeStorageOrderByProperty orderByProperty = AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_NAME;
    private AdobeStorageOrderRelation orderRelation = AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_ASCENDING;
    private int limit;
    private ArrayList<StorageResource> children;
    private int totalCount;
    private boolean complete;

    public static StorageFolderResource fromHref(URI href) {
        StorageFolderResource folder = new StorageFolderResource();
        folder.href = href;
        return folder;
    }

    public AdobeStorageOrderByProperty getOrderByProperty() {
        return orderByProperty;
    }

    public void setOrderByProperty(AdobeStorageOrderByProperty orderByProperty) {
        this.orderByProperty = orderByProperty;
    }

    public AdobeStorageOrderRelation getOrderRelation() {
        return orderRelation;
    }

    public void setOrderRelation(AdobeStorageOrderRelation orderRelation) {
        this.orderRelation = orderRelation;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public ArrayList<StorageResource> getChildren() {
        return children;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * True once the last page of children has been loaded.
     */
    public boolean isComplete() {
        return complete;
    }
}
