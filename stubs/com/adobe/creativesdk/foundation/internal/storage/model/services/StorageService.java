// Stand-in for the Adobe Creative SDK, which no registry serves: the Adobe storage service, reached at the host setting of
// cc-api-storage.adobe.io (printhandutils.ServiceHosts) with the signed-in user's token. A folder's href, asked for with
// start and limit, answers a page of its children as JSON ({"total": n, "children": [{"type": "folder" or the file's media
// type, "name", "href", "id", "created", "modified", "size"}]}); a file's href answers its content.
package com.adobe.creativesdk.foundation.internal.storage.model.services;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.AdobeStoragePagingMode;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFileResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageFolderResource;
import com.adobe.creativesdk.foundation.internal.storage.model.resources.StorageResource;
import com.adobe.creativesdk.foundation.storage.AdobeAssetErrorCode;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.torrofen.printhandutils.ServiceHosts;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

public class StorageService {

    private static final String HOST = "cc-api-storage.adobe.io";

    /**
     * Loads the first or the next page of the folder's children on a thread of its own; the
     * callback hears there the folder with that page, or the failure.
     */
    public void loadFolderPage(final StorageFolderResource folder, final AdobeStoragePagingMode mode, final StorageFolderCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int start = mode == AdobeStoragePagingMode.AdobeStorageFirstPage ? 0 : folder.getNextStart();
                try {
                    HttpURLConnection connection = open(folder.href, "start=" + start + "&limit=" + folder.getLimit());
                    if (connection.getResponseCode() != 200) {
                        callback.onError(failure(connection.getResponseCode(), null));
                        return;
                    }
                    JSONObject page;
                    try (InputStream in = connection.getInputStream()) {
                        page = new JSONObject(IOUtils.toString(in, "UTF-8"));
                    }
                    JSONArray entries = page.getJSONArray("children");
                    ArrayList<StorageResource> children = new ArrayList<StorageResource>();
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        StorageResource child;
                        if ("folder".equals(entry.getString("type"))) {
                            child = new StorageFolderResource();
                        } else {
                            StorageFileResource file = new StorageFileResource();
                            file.mimeType = entry.getString("type");
                            file.size = entry.getLong("size");
                            child = file;
                        }
                        child.href = folder.href.resolve(entry.getString("href"));
                        child.guid = entry.getString("id");
                        child.name = entry.getString("name");
                        child.created = entry.getString("created");
                        child.modified = entry.getString("modified");
                        child.setCloud(folder.getCloud());
                        children.add(child);
                    }
                    StorageFolderResource loaded = StorageFolderResource.fromHref(folder.href);
                    loaded.guid = folder.guid;
                    loaded.name = folder.name;
                    loaded.setCloud(folder.getCloud());
                    loaded.setOrderByProperty(folder.getOrderByProperty());
                    loaded.setOrderRelation(folder.getOrderRelation());
                    loaded.setLimit(folder.getLimit());
                    loaded.setPage(children, page.getInt("total"), start + children.size());
                    callback.onComplete(loaded);
                } catch (Exception e) {
                    callback.onError(failure(0, e));
                }
            }
        }, "AdobeStorage").start();
    }

    /**
     * A request for the resource at href, with the signed-in user's token.
     */
    public HttpURLConnection open(URI href, String query) throws Exception {
        URL url = new URL("https://" + ServiceHosts.get(HOST) + href.getRawPath() + (query == null ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + AdobeUXAuthManager.getSharedAuthManager().getAccessToken());
        return connection;
    }

    /**
     * The failure of a request the service answered with status (401: not signed in), or that
     * failed with cause.
     */
    public static AdobeAssetException failure(int status, Exception cause) {
        return new AdobeAssetException(status == 401 ? AdobeAssetErrorCode.AdobeAssetErrorUnauthorized
                : AdobeAssetErrorCode.AdobeAssetErrorNetworkFailure, null, cause);
    }
}
