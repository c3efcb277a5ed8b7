/*
 * Represents a remote storage folder and pages through its children. Each loadPage call sends the
 * backing StorageFolderResource to the storage service. On completion it swaps in the returned
 * resource and turns its children into folder, PSD or generic file assets for the listener.
 * pagesLoaded picks between a first-page and a next-page request and feeds hasMore, and
 * resetPaging clears it. Static factories build folders for the root "/files/" or for a given
 * path, on the default cloud or a given one.
 */
package com.adobe.creativesdk.foundation.storage;

import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloud;
import com.adobe.creativesdk.foundation.adobeinternal.cloud.AdobeCloudManager;
import com.adobe.creativesdk.foundation.internal.storage.AdobeAssetFileInternal;
import com.adobe.creativesdk.foundation.internal.storage.AdobeAssetFolderInternal;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageOrderByProperty;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStorageOrderRelation;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStoragePagingMode;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResource;
import com.adobe.creativesdk.foundation.internal.storage.model.services.StorageFolderCallback;
import com.adobe.creativesdk.foundation.internal.storage.model.services.StorageService;
import com.adobe.creativesdk.foundation.internal.storage.model.util.ModelDateUtils;
import com.adobe.creativesdk.foundation.internal.storage.model.util.PathUtils;

import java.net.URI;
import java.util.ArrayList;

public class AdobeAssetFolder extends AdobeAssetEntity {

    /*Total pages in the folder*/
    private int pageCount = 0;

    /**Total items in the folder*/
    private int itemCount = 0;

    /**Page size for the paging*/
    private int pageSize = 0;

    /*Key for sorting of the content*/
    private String sortKey = null;

    /*Key for filtering the content*/
    private String filterKey = null;

    /*Search string for filtering the content*/
    private String searchText = null;

    /*Paging continuation token for fetching the content in web request*/
    private String continuationToken = null;

    /*Next page token*/
    private String nextPageToken = null;

    /*Prev. page token*/
    private String   previousPageToken = null;

    /*Timestamp associated with the last server fetch*/
    private long lastFetchTime = 0l;

    /*Retry count for the folder content fetch*/
    private int retryCount = 0;

    /*To check if the content is cached or not*/
    private long cacheStamp = 0l;

    /*Client timestamp for the folder content load*/
    private long loadStamp = 0l;

    /**
     * Request state for paging; it is replaced by the service's response each time a page
     * completes.
     */
    protected StorageFolderResource resource;
    /**
     * Stays false until a page has arrived; it chooses the paging mode and keeps hasMore true.
     */
    protected boolean pagesLoaded;

    protected AdobeAssetFolder(){
    }

    /**
     * Copies identity fields from the resource and stores the sort order on the resource itself,
     * so every page request it takes part in carries that order.
     */
    protected AdobeAssetFolder(StorageFolderResource res, AdobeStorageOrderByProperty sortProperty, AdobeStorageOrderRelation direction,
                               URI parentHref) {
        this.resource = res;
        this.GUID = res.guid;
        this.href = res.href;
        this.etag = res.etag;
        this.name = res.name;
        this.mCloud = res.getCloud();
        this.parentHref = parentHref;
        this.creationDate = ModelDateUtils.parseDate(res.created);
        this.modificationDate = ModelDateUtils.parseDate(res.modified);
        this.resource.setOrderByProperty(sortProperty);
        this.resource.setOrderRelation(direction);
        this.pagesLoaded = false;
    }

    /**
     * A folder with no loaded page always reports more, even if empty; afterwards the resource's
     * completeness decides.
     */
    public boolean hasMore(){
        return !(this.pagesLoaded) || !resource.isComplete();
    }

    /**
     * Sets the page size on the request resource and clears its etag before each request.
     */
    public void loadPage(int spanSize, final AssetListCallback listener) {
        this.getResource().setLimit(spanSize);
        this.getResource().etag = null;

        StorageFolderCallback storageListener = new StorageFolderCallback() {

            @Override
            public void onError(Object err) {
                // The error must be an AdobeAssetException, otherwise the cast throws.
                handleError((AdobeAssetException) err);
            }

            @Override
            public void onComplete(StorageFolderResource folder) {
                // A null result reaches neither callback on the listener.
                if (folder != null) {
                    // Keeping the response makes the next call continue from its paging state, and
                    // pagesLoaded switches that call to next-page mode.
                    resource = folder;
                    pagesLoaded = true;
                    ArrayList<AdobeAssetEntity> retValue = new ArrayList<AdobeAssetEntity>();

                    ArrayList<StorageResource> responses = folder.getChildren();

                    if (responses != null) {
                        for(StorageResource  response: responses){
                            // Child folders get this folder as parent, inheriting its sort order
                            // and href; files whose MIME type is Photoshop become PSD assets, and
                            // children of other resource types are dropped.
                            if ( response instanceof StorageFolderResource){
                                StorageFolderResource subFolderResource = (StorageFolderResource) response;
                                AdobeAssetFolderInternal subFolderAsset = new AdobeAssetFolderInternal(subFolderResource, resource);
                                retValue.add(subFolderAsset);
                            } else if ( response instanceof StorageFileResource ){
                                StorageFileResource fileResource = (StorageFileResource) response;

                                if (fileResource.mimeType.equals(AdobeAssetMimeTypes.MIMETYPE_PHOTOSHOP.getMimeType())) {
                                    AdobeAssetPSDFile psdFile = new AdobeAssetPSDFile(fileResource, resource);
                                    retValue.add(psdFile);
                                } else {
                                    AdobeAssetFileInternal fileAsset = new AdobeAssetFileInternal(fileResource, resource);
                                    retValue.add(fileAsset);
                                }
                            }
                        }
                    }

                    // The total is the folder's overall item count, not the size of this page.
                    listener.onAssetsLoaded(retValue, folder.getTotalCount());
                }
            }

            public void handleError(AdobeAssetException e) {
                // A null error is swallowed without notifying the listener.
                if (e != null) {
                    listener.onError(e);
                }
            }
        };

        // Return if no cloud object
        StorageService storage = getStorage();
        // Without a cloud no request is made and the listener is never called.
        if (storage == null)  return;

        // The first call, or the first after resetPaging, asks for the first page; later calls ask
        // for the next page in replace mode.
        AdobeStoragePagingMode pagingMode = pagesLoaded ? AdobeStoragePagingMode.AdobeStorageNextPageReplace:AdobeStoragePagingMode.AdobeStorageFirstPage;

        storage.loadFolderPage(getResource(), pagingMode, storageListener);
    }


    /**
     * After this, hasMore reports true again and the next loadPage starts over from the first
     * page.
     */
    public void resetPaging() {
        this.pagesLoaded = false;
    }

    /**
     * The root is "/files/" on the default cloud, sorted by name ascending.
     */
    public static AdobeAssetFolder getRootFolder(){
        return createRoot(AdobeCloudManager.getInstance().getDefaultCloud());
    }

    /**
     * Path passed to the API should be in the format {/file/<the-folder-path>/}
     * */
    public static AdobeAssetFolder fromUri(URI folderPath) {
        return fromUriWithCloud(folderPath, AdobeCloudManager.getInstance().getDefaultCloud());
    }

    /**
     * A child folder takes its sort order from the parent resource and records the parent's href
     * as its parent.
     */
    protected AdobeAssetFolder(StorageFolderResource child, StorageFolderResource parent) {
        this(child, parent.getOrderByProperty(), parent.getOrderRelation(), parent.href);
    }

    /**
     * Folders built without a resource get one lazily from href, name, etag, GUID and cloud; later
     * calls reuse it.
     */
    protected StorageFolderResource getResource(){
        if( resource == null ){
            resource = StorageFolderResource.fromHref(href);
            resource.name = name;
            resource.etag = etag;
            resource.guid = GUID;
            resource.setCloud(this.getCloud());
        }
        return resource;
    }


    /**
     * Any unmatched value falls back to sorting by name, while a null argument makes the enum
     * switch throw NullPointerException.
     */
    protected static AdobeStorageOrderByProperty toOrderByProperty(AdobeAssetFolderOrderBy orderBy) {
        switch(orderBy) {
            case ADOBE_ASSET_FOLDER_ORDER_BY_NAME:
            {
                return AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_NAME;
            }
            case ADOBE_ASSET_FOLDER_ORDER_BY_MODIFIED:
            {
                return AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_MODIFIED;
            }
        }

        return AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_NAME;
    }

    /**
     * Any unmatched value falls back to ascending order, and a null argument throws as with
     * toOrderByProperty.
     */
    protected static AdobeStorageOrderRelation toOrderRelation(AdobeAssetFolderOrderDirection orderRelation) {
        switch(orderRelation) {
            case ADOBE_ASSET_FOLDER_ORDER_ASCENDING:
            {
                return AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_ASCENDING;
            }
            case ADOBE_ASSET_FOLDER_ORDER_DESCENDING:
            {
                return AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_DESCENDING;
            }
        }

        return AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_ASCENDING;
    }

    protected static AdobeAssetFolder createRoot(AdobeCloud cloud){
        return createFolder(cloud, AdobeStorageOrderByProperty.ADOBE_STORAGE_ORDER_BY_NAME, AdobeStorageOrderRelation.ADOBE_STORAGE_ORDER_ASCENDING);
    }

    /**
     * Always targets "/files/" with no parent href; on any failure the exception is printed and
     * null is returned.
     */
    protected static AdobeAssetFolder createFolder(AdobeCloud cloud, AdobeStorageOrderByProperty sortProperty, AdobeStorageOrderRelation direction){
        StorageFolderResource storageResponse = null;
        AdobeAssetFolderInternal assetFolder = null;
        try {
            storageResponse= StorageFolderResource.fromHref(new URI("/files/"));
            storageResponse.setCloud(cloud);

            assetFolder = new AdobeAssetFolderInternal(storageResponse, sortProperty, direction, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return assetFolder;
    }

    /**
     * Uses name-ascending order.
     */
    protected static AdobeAssetFolder fromUriWithCloud(URI folderPath, AdobeCloud aCloud){
        return fromUriWithOrder(folderPath, aCloud, AdobeAssetFolderOrderBy.ADOBE_ASSET_FOLDER_ORDER_BY_NAME, AdobeAssetFolderOrderDirection.ADOBE_ASSET_FOLDER_ORDER_ASCENDING);
    }


    /**
     * The raw path keeps percent-encoding. For example "/a/b/" is trimmed to "a/b" and becomes
     * "/files/a/b/", and getParentPath of that gives parent "/files/a/". A null URI, or any
     * exception while building, gives null.
     */
    protected static AdobeAssetFolder fromUriWithOrder(URI aPath, AdobeCloud aCloud, AdobeAssetFolderOrderBy aOrderBy, AdobeAssetFolderOrderDirection aOrderDirection){
        if ( aPath == null ) return null;

        String path = aPath.getRawPath();
        if ( path.startsWith("/")){
            path = path.substring(1);
        }

        if ( path.endsWith("/")){
            path = path.substring(0,path.length()-1);
        }

        AdobeAssetFolder resource = null;
        try {
            URI folderHref = new URI(String.format("/files/%s/",path));
            StorageFolderResource resourceObj = StorageFolderResource.fromHref(folderHref);

            URI parentHref = new URI(PathUtils.getParentPath(folderHref.getRawPath()));
            resource = new AdobeAssetFolderInternal(resourceObj, toOrderByProperty(aOrderBy), toOrderRelation(aOrderDirection),parentHref);
            // Set after construction, replacing the cloud the constructor copied from the
            // resource.
            resource.setCloud(aCloud);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return resource;
    }

    /**
     * Only another AdobeAssetFolder can match, and among folders the GUID decides.
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof AdobeAssetFolder )
            return super.equals(obj);

        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
