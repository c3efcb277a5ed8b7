// Stand-in for the Adobe Creative SDK, which no registry serves: a folder as the storage service
// describes it, with the page of children loaded last.
package com.adobe.creativesdk.foundation.internal.storage.model.resources;

import com.adobe.creativesdk.foundation.internal.storage.model.util.PathUtils;

import java.net.URI;
import java.util.ArrayList;

public class StorageFolderResource extends StorageResource {

    private AdobeStorageOrderByProperty orderByProperty = AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_NAME;
    private AdobeStorageOrderRelation orderRelation = AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_ASCENDING;
    private int limit;
    private ArrayList<StorageResource> children;
    private int totalCount;
    private int nextStart;
    private boolean complete;

    /**
     * The folder at href, named by the last part of its path.
     */
    public static StorageFolderResource fromHref(URI href) {
        StorageFolderResource folder = new StorageFolderResource();
        folder.href = href;
        folder.name = PathUtils.getFileName(href.getPath());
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

    public int getLimit() {
        return limit;
    }

    /**
     * Keeps a page of children loaded: nextStart is where the next page starts.
     */
    public void setPage(ArrayList<StorageResource> children, int totalCount, int nextStart) {
        this.children = children;
        this.totalCount = totalCount;
        this.nextStart = nextStart;
        complete = nextStart >= totalCount;
    }

    public int getNextStart() {
        return nextStart;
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
