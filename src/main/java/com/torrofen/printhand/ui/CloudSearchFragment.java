/*
 * Shows a flat list of cloud files whose names pass a name filter, gathered from a starting folder
 * and the subfolders found under it. loadDirectory sets the caption to the folder's parent path,
 * clears or keeps the shared items list, and binds a new adapter. When authorized, it starts
 * loadCloudFiles with the parent fragment's filter mode and text. The search is breadth-first
 * through a queue: each listing adds matching files and queues folders, and each OK result starts
 * the next queued folder on the same callback.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.LinkedList;
import java.util.Queue;

public class CloudSearchFragment extends CloudBrowserFragment {
	
	/**
	 * Replaced on every loadDirectory; the callback always notifies whichever adapter is current,
	 * and that adapter wraps the items list.
	 */
	private BaseAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(container == null) {
		    // No containing frame, so there is no view hierarchy to create.
		    return null;
		}

		View v = inflater.inflate(R.layout.list_explorer_search, container, false);
		return v;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no saved state the items list is recreated empty; after recreation the existing
		// list is kept.
		loadDirectory(savedInstanceState == null);
	}

	@Override
	protected void loadDirectory(boolean force) {
		CloudFile dir = currentDir.cloudFile;
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			
			TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
			if (caption != null) {
				String path = dir.getPath();
				// Keeps everything up to and including the last slash, e.g. "/docs/a/b" gives
				// "/docs/a/"; a path with no slash gives an empty caption.
				caption.setText(path.substring(0, path.lastIndexOf('/') + 1));
			}
		}
		// Without force the existing items list is kept and only wrapped in a new adapter.
		if (force) {
			items = ListFactory.newArrayList();
		}
		listAdapter = new CloudBrowserFragment.FileListAdapter(activity, items);
		setListAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		if (isAuthorized()) {
			// The parent must be a CloudStorageFragment, or this cast throws.
			CloudStorageFragment parent = (CloudStorageFragment) getParentFragment();
			loadCloudFiles(dir, new CloudTreeFragment.NameFilter(parent.currentFilter, parent.textFilter));
		}
	}
	
	// Lists the folder and then each queued subfolder in turn, adding matching files
	public void loadCloudFiles(CloudFile path, final CloudTreeFragment.NameFilter filter) {
		showScanning(true);
		// Folders waiting to be listed; onFile fills it and onResult drains it one entry per OK
		// result, so listings run one after another.
		final Queue<CloudFile> q = new LinkedList<CloudFile>();
		FileCallback fileCallback = new FileCallback() {
			
			// Only the first match of each listing carries its folder path in extra, giving one
			// heading per folder; reset before each queued listing.
			boolean pathSet = false;

			@Override
			public void onFile(CloudFile cFile) {
				if (!cFile.isFile()) {
					q.add(cFile);
				} else {
					if (filter.matches(cFile.getName())) {
						FileEntry entry = new FileEntry(cFile);
						if (!pathSet) {
							// E.g. "/a/b/report.pdf" gives "/a/b/".
							entry.extra = cFile.getPath().substring(0, cFile.getPath().lastIndexOf('/')+1);
							pathSet = true;
						}
						items.add(entry);
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			
			@Override
			public void onError(com.torrofen.cloudapi.callback.Error error, CloudException e) {
				e.printStackTrace();
				if (isAdded()) {
					activity.showErrorDialog(getResources().getString(R.string.error_cloud_service, provider.getAccountName()), e.getMessage());
				}
				if (e instanceof CloudAuthException) {
					provider.logout();
					((CloudStorageFragment) getParentFragment()).resetToSignedOut();
				}
			}
			
			@Override
			public void onResult(Result r) {
				if (r == Result.OK) {
					if (!q.isEmpty()) {
						pathSet = false;
						// Reuses this callback, so the queue and pathSet carry over to the next
						// folder.
						provider.listFiles(q.poll(), this);
					} else {
						showScanning(false);
					}
				} else {
					// A non-OK result stops the scan, and folders still queued are not listed.
					showScanning(false);
				}
			}
		};
		provider.listFiles(path, fileCallback);
	}

}
