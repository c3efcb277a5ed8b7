/*
 * Implements the CloudProvider operations for Adobe Creative Cloud storage on top of the Adobe
 * Creative SDK, which does the network work and calls back asynchronously. listFiles pages through
 * a folder 20 entries at a time, and download writes an asset to a local file; both hand every
 * callback to the caller through handler.post. Two vectors record the folders being listed and the
 * files being downloaded. cancelPending uses them to stop work, and each operation removes its own
 * entry when it ends. The constructor initializes the SDK before any auth manager or asset call
 * here is made.
 */
package com.torrofen.cloudapi.adobe;

import android.content.Context;
import android.content.Intent;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.adobe.creativesdk.foundation.storage.AdobeAssetEntity;
import com.adobe.creativesdk.foundation.storage.AdobeAssetException;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFile;
import com.adobe.creativesdk.foundation.storage.AdobeAssetFolder;
import com.adobe.creativesdk.foundation.storage.AssetListCallback;
import com.adobe.creativesdk.foundation.storage.IAdobeGenericRequestCallback;
import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

public class AdobeCloud2 extends CloudProvider {

	/**
	 * Files with a download in progress, so cancelPending can cancel them; each download removes
	 * its own entry on completion, error or cancellation.
	 */
	private Vector<AdobeAssetFile> downloadingFiles = new Vector<>();

	/**
	 * Folders being listed; a folder missing from here when another page is due means the listing
	 * was cancelled.
	 */
	private Vector<AdobeAssetFolder> listingFolders = new Vector<>();

    public AdobeCloud2(AppConfig credentials, Context context) {
        super(credentials, context, "adobe");
		// Runs in the constructor, so the SDK is set up before any method below calls it.
		initSdk();
    }

	private void initSdk() {			
		AdobeCSDKFoundation.initializeCSDKFoundation(new AdobeAuthConfig(context, credentials));		
	}

	@Override
	public CloudFile getRoot() {
		return new AdobeCloudFile(AdobeAssetFolder.getRootFolder());
	}

	@Override
	public boolean isAuthorized() {
		return AdobeUXAuthManager.getSharedAuthManager().isAuthenticated();
	}

	@Override
	public void logout() {
		AdobeUXAuthManager.getSharedAuthManager().logout();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}

	@Override
	public void listFiles(final CloudFile file, final FileCallback callback) {
		// Non-folders are rejected on the handler with onError followed by onResult(ERROR), the
		// same pair every failure path here uses.
		if (!file.isFolder()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
					callback.onResult(Result.ERROR);
				}
			});
			return;
		}
		// Assumes the CloudFile came from this provider; any other CloudFile subclass would fail
		// the cast.
		final AdobeAssetFolder folder = (AdobeAssetFolder) ((AdobeCloudFile) file).getAsset();
		listingFolders.add(folder);
		// Registers the folder and restarts paging from the first page, so repeated listings of
		// the same folder object start over.
		folder.resetPaging();
		// An empty folder finishes at once with OK and no onFile calls.
		if (!folder.hasMore()) {
			listingFolders.remove(folder);
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(Result.OK);
				}
			});
			return;
		}
		// Requests pages of 20; the same callback object is passed again for each following page,
		// so every page lands in onAssetsLoaded.
		folder.loadPage(20, new AssetListCallback() {

			@Override
			public void onError(AdobeAssetException o) {
				handleError(o);
			}

			@Override
			public void onAssetsLoaded(ArrayList<AdobeAssetEntity> list, int totalCount) {
				for (AdobeAssetEntity entity : list) {
					// Only files and folders are forwarded; other entity types are skipped.
					if (entity instanceof AdobeAssetFile || entity instanceof AdobeAssetFolder) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onFile(new AdobeCloudFile(entity));
							}
						});
					}
				}
				// keep paging until the folder is exhausted or the listing was cancelled
				if (folder.hasMore()) {
					// cancelPending clears listingFolders, so a folder missing here means stop and
					// report CANCEL. A page already in flight still delivers its entries first,
					// and if it was the last page the listing ends with OK rather than CANCEL.
					if (listingFolders.contains(folder)) {
						folder.loadPage(20, this);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onResult(Result.CANCEL);
							}
						});
					}
				} else {
					listingFolders.remove(folder);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(Result.OK);
						}
					});
				}
			}
			
			// Removes the folder so it no longer counts as being listed, then reports the SDK
			// exception wrapped in a CloudException.
			public void handleError(final AdobeAssetException e) {
				listingFolders.remove(folder);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(Error.ERROR, new CloudException(e));
						callback.onResult(Result.ERROR);
					}
				});
			}
			
		});
	}

	@Override
	public void download(final CloudFile file, File target, final ProgressCallback callback) {
        if (!file.isFile()) {
            handler.post(new Runnable() {
	            @Override
	            public void run() {
		            callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
		            callback.onResult(Result.ERROR);
	            }
            });
            return;
        }
		final AdobeAssetFile assetFile = (AdobeAssetFile) ((AdobeCloudFile) file).getAsset();
		// Read once before the download starts; a size of zero switches onProgress to the
		// empty-file branch.
		final long size = assetFile.getFileSize();
		downloadingFiles.add(assetFile);
		assetFile.downloadAssetFile(target.toURI(), new IAdobeGenericRequestCallback<Boolean, AdobeAssetException>() {
			
			// Highest whole progress value reported so far, so onProgress posts only when the
			// integer part grows.
			private int lastProgress = 0;
			
			@Override
			public void onError(AdobeAssetException o) {
				handleError(o);
			}
			
			@Override
			public void onCompletion(Boolean o) {
				handleSuccess(o);
			}
			
			@Override
			public void onCancellation() {
				downloadingFiles.remove(assetFile);				
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(Result.CANCEL);
					}
				});
			}
			
			@Override
			public void onProgress(double progress) {
				if (size != 0) {
					// Truncates the SDK's progress value; for example 12.7 becomes 12, and a later
					// 12.9 is dropped because 12 is not greater than lastProgress.
					final int current = (int) progress;
					if (current > lastProgress) {
						lastProgress = current;
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onProgress(current);
							}
						});
					}
				} else {
					// an empty file has nothing to track, report it as complete
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onProgress(100);
						}
					});
				}
			}
			
			// Reports OK whatever Boolean the SDK passes.
			public void handleSuccess(Boolean success) {
				downloadingFiles.remove(assetFile);				
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(Result.OK);
					}
				});
			}
			
			public void handleError(final AdobeAssetException e) {
				downloadingFiles.remove(assetFile);				
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(Error.ERROR, new CloudException(e));
						callback.onResult(Result.ERROR);
					}
				});
			}					
		});
	}

	@Override
	public void cancelPending() {
		// Iterates over a copy, so entries removed while cancelling, for example by
		// onCancellation, do not upset the loop.
		for (AdobeAssetFile file:downloadingFiles.toArray(new AdobeAssetFile[0])) {
			file.cancelDownloadRequest();
		}		
		// Listings are not stopped directly; clearing the set makes each one report CANCEL when
		// its next page is due.
		listingFolders.clear();		
	}

	@Override
	public String getAccountName() {
		return context.getString(R.string.cloudapi_adobe);
	}	

}
