/*
 * Browses a cloud provider one folder at a time on top of CloudBrowserFragment. loadDirectory asks
 * the provider to list currentDir, adds each file to items and, when listing ends, sorts them,
 * prepends ".." outside the root and pushes currentDir onto the folder stack before showing the
 * list. goUp runs from the ".." row or on a back-key release, pops the stack and reloads the new
 * top. Root is detected by comparing FileEntry equality against a fresh entry for the provider's
 * root.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.Collections;
import java.util.Comparator;

public class CloudSearchListFragment extends CloudBrowserFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The stack starts with the root entry, which goUp never removes; saved state restored in
		// onActivityCreated replaces it.
		folders = ListFactory.newArrayList();
		folders.add(new FileEntry(provider.getRoot()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Returns no view when there is no container.
    	if (container == null) return null;
    	
        tablet = isTablet();
        
        View v = inflater.inflate(R.layout.list_explorer, container, false);

		v.setOnKeyListener(new View.OnKeyListener() {
			 @Override
		     public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled; at root, or without a ".." row, false leaves
				// back to the activity.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
			        if (!isAtRoot()) {
			        	return goUp();
			        }
				}
				return false;
			}
		});

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fresh start fetches the listing; after recreation the restored items are shown without
		// a fetch.
		loadDirectory(savedInstanceState==null);
	}
    
    @Override
    public void onResume() {
    	super.onResume();
        if (activity == null) {
        	activity = (BaseActivity) getActivity();
        }
    }
    
	public boolean isAtRoot() {
		return new FileEntry(provider.getRoot()).equals(currentDir);
	}

	@Override
	public boolean goUp() {
		// Example: with stack [root, A, B] showing B, B is popped, currentDir becomes A and A is
		// reloaded; onResult then finds A already on top.
		if (items.size() > 0 && items.get(0).title.equals("..")) {
			if (folders.size() > 1) {
    			folders.remove(folders.size() - 1);
    		}
			currentDir = folders.get(folders.size() - 1);
	    	loadDirectory(true);
			return true;
    	}
		return false;
	}

	@Override
	protected void loadDirectory(boolean load) {
		
    	final CloudStorageFragment parent = ((CloudStorageFragment) getParentFragment());
    	if (parent != null) {
    		parent.setReloadEnabled(false);
    	}
    	
    	if (load) {
	    	// A new list is created before listing, and each onFile callback appends to it.
	    	items = ListFactory.newArrayList();
    	}
    	setListAdapter(null);
    	
    	// When not authorised, only the adapter is cleared and the reload control stays disabled.
    	if (isAuthorized()) {
    		showScanning(true);
    		if (load) {

    	    	provider.listFiles(currentDir.cloudFile, new FileCallback() {

					@Override
					public void onFile(CloudFile file) {
						items.add(new FileEntry(file));
					}

    	    		@Override
					public void onResult(Result result) {
						// Sorting waits until every file has arrived.
						Collections.sort(items, entryComparator);
			        
						if (!currentDir.equals(new FileEntry(provider.getRoot()))) {
							items.add(0, new FileEntry(currentDir.url, "..", 9));
							// Pushes currentDir only when it is not already on top, so reloading a
							// folder does not duplicate it.
							if (!folders.get(folders.size() - 1).equals(currentDir)) {
								folders.add(currentDir);
							}
						}

						showFileList();
					}

					@Override
					public void onError(com.torrofen.cloudapi.callback.Error status, CloudException e) {
						e.printStackTrace();
						// The dialog is shown only while the fragment is attached, since it needs
						// its resources.
						if (isAdded()) {
							activity.showErrorDialog(getResources().getString(R.string.error_cloud_service, provider.getAccountName()), e.getMessage());
						}

						// An auth failure logs the provider out and puts the parent fragment back
						// into the signed-out state.
						if (e instanceof CloudAuthException) {
							provider.logout();
							((CloudStorageFragment) getParentFragment()).resetToSignedOut();
						}
					}

    	    	});
    		} else {
    			showFileList();
    		}
    	}
	}

	/**
	 * Sets the caption to the folder url, installs the adapter and re-enables reload, but only
	 * while the activity is alive.
	 */
	private void showFileList() {
		final CloudStorageFragment parent = ((CloudStorageFragment) getParentFragment());

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			final View view = activity.findViewById(R.id.files_caption_device) ;
			if (view!=null) {
				((TextView)view).setText(currentDir.url);
			}
			setListAdapter(new CloudBrowserFragment.FileListAdapter(getActivity(), items));
			showScanning(false);
			if (parent!=null) {
				parent.setReloadEnabled(true);
			}
		}
	}

	/**
	 * Orders by ascending fileFlag, then case-insensitively by title.
	 */
	Comparator<FileEntry> entryComparator = new Comparator() {
		
    	public int compare(Object object1, Object object2) {
    		return this.compareEntries((FileEntry) object1, (FileEntry) object2);
    	}

    	public int compareEntries(FileEntry entry1, FileEntry entry2) {
    		int flagDiff = entry1.fileFlag - entry2.fileFlag;
    		
    		if (flagDiff == 0) {
    			return entry1.title.compareToIgnoreCase(entry2.title);
    		}
    		
    		return flagDiff;
    	}

    };

}
