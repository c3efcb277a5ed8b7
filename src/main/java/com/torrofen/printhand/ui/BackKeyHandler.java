/*
 * Browses a remote folder tree inside a list fragment, keeping a stack of visited folders whose
 * bottom entry is a sentinel with url "root". setLoading cancels any running loader, then starts a
 * CancellableThread that fetches the items of currentDir through loadItems, sorts them and
 * prepends a ".." row when not at root. The UI-thread step then pushes currentDir onto the stack,
 * rebuilds the caption and installs the adapter. Releasing the back key calls canSelect, which
 * pops the stack and reloads the new top. The parent fragment's reload control is disabled while a
 * load runs and re-enabled when the list is shown.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackKeyHandler extends DriveBrowserFragment {

	/**
	 * Host activity, used by the UI-thread step to build the adapter and show errors; it is set in
	 * onActivityCreated and filled again in onResume if still null.
	 */
	BaseActivity activity;
	/**
	 * Set on the loader thread when loadItems throws, and cleared on the UI thread once the
	 * message is shown, so one failure produces one message.
	 */
	boolean errorOccurred = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.list_explorer, null);
		v.setOnKeyListener(new View.OnKeyListener() {
			 @Override
		     public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key release is handled, so one press navigates once; at root, or when
				// canSelect finds no ".." row, false leaves the back key to the activity.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
			        if (!isRoot()) {
			        	return canSelect();
			        }
				}
				return false;
			}
		});
		
		return v;
	}

	/**
	 * Seeds the stack with the sentinel entry (url "root", title "/"), so the stack is never empty
	 * and canSelect never pops below it.
	 */
	public BackKeyHandler() {
   		folders = ListFactory.newArrayList();
   		folders.add(new FileEntry("root", "/", 0));
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		// A fresh start fetches the listing; after recreation load is false, so the current files
		// list is shown again without a fetch.
		setLoading(savedInstanceState==null);
	}
	
    @Override
    public void onResume() {
    	super.onResume();
        if (activity == null) {
        	activity = (BaseActivity) getActivity();
        }
    }
	
	public boolean isRoot() {
		return "root".equals(currentDir);
	}

	@Override
	public boolean canSelect() {
		// Going up needs the ".." row that setLoading adds outside root. Example: with stack
		// [root, A, B] showing B, B is popped, currentDir becomes A's url and A is reloaded; the
		// UI step then sees A already on top and does not push it again.
		if (files.size() > 0 && files.get(0).title.equals("..")) {
			if (folders.size() > 1) {
    			folders.remove(folders.size() - 1);
    		}
			currentDirName = folders.get(folders.size() - 1).title;
			currentDir = folders.get(folders.size() - 1).url;
			setLoading(true);
			return true;
    	}
		return false;
	}

	@Override
	protected void setLoading(final boolean load) {
		
    	final CloudStorageFragment2 parentFragment = (CloudStorageFragment2) getParentFragment();
		if (parentFragment!=null) {
			parentFragment.setReloadEnabled(false);
		}
		
    	// Only a real load replaces files with a new list; with load false the existing list is
    	// kept and shown again.
    	if (load) files = ListFactory.newArrayList();
    	setListAdapter(null);
    	// The old loader is cancelled and dropped, so its UI step sees loader != self and discards
    	// its result.
    	if (loader!=null && loader.isAlive()) {
    		loader.cancel();
    		loader = null;
    	}
    	// Without an access token no thread starts, the adapter stays cleared and the reload
    	// control stays disabled.
    	if (accessToken!=null) {
	    	setScanning(true);
	    	// Captures the list object, so the thread fills the list files pointed to when this
	    	// load began, even if a later call replaces files.
	    	final List<FileEntry> list = files;
	    	loader = new CancellableThread() {
				@Override
				public void run() {
					final CancellableThread self = this;
					if (load) {
						try {
							// If loadItems throws, the list stays as it was and the error flag
							// makes the UI step show a message.
							list.addAll(loadItems(currentDir));
			    		} catch (Exception e) { 
			    			CrashReporter.report(e);
			    			e.printStackTrace();
			    			errorOccurred = true;
			    		}
			        	
			        	Collections.sort(list, entryComparator);
			        	// Sorts, then puts ".." first; currentDir is pushed on the UI thread unless
			        	// it is already on top.
			        	if (!"root".equals(currentDir)) {
							// The ".." row carries currentDir as its url and icon type 9.
							list.add(0, new FileEntry(currentDir, "..", 9));
			        	}
					}

					// When the fragment is detached or the activity is finishing, the thread ends
					// without touching the UI.
					final Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A newer setLoading has replaced loader, so this stale result is
								// ignored.
								if (loader != self) {
									return;
								}
								// Example: with stack [root, A], opening B sets currentDir to B's
								// url and B is pushed; returning to A finds A on top and pushes
								// nothing.
								if (load && !"root".equals(currentDir) && !folders.get(folders.size() - 1).url.equals(currentDir)) {
									folders.add(new FileEntry(currentDir, currentDirName, 0));
								}
								final View view = activity.findViewById(R.id.files_caption_device) ;
								if (view!=null) {
									// The caption is the chain of visited folder titles
									String caption = "";
									for (int i=0; i<folders.size(); i++) {
										// Titles are joined with no separator; for example "/"
										// followed by "Docs" gives "/Docs".
										caption += folders.get(i).title;
									}
									((TextView)view).setText(caption);
								}
								setListAdapter(new DriveBrowserFragment.FileListAdapter(BackKeyHandler.this.activity, files));
								setScanning(false);
								if (parentFragment!=null) {
									parentFragment.setReloadEnabled(true);
								}
							if(errorOccurred) {
								BackKeyHandler.this.activity.showErrorRes(R.string.error_gdrive);
								errorOccurred = false;
							}
							}
						});
					}
				}
	    	};
	    	loader.start();
    	}
	}

	/**
	 * Orders entries by ascending fileFlag, and case-insensitively by title when the flags are
	 * equal.
	 */
	Comparator<FileEntry> entryComparator = new Comparator() {
		
    	public int compare(Object object1, Object object2) {
    		return this.compareEntries((FileEntry) object1, (FileEntry) object2);
    	}

    	public int compareEntries(FileEntry entry1, FileEntry entry2) {
    		// A negative difference puts entry1 first.
    		int flagDiff = entry1.fileFlag - entry2.fileFlag;
    		
    		if (flagDiff == 0) {
    			return entry1.title.compareToIgnoreCase(entry2.title);
    		}
    		
    		return flagDiff;
    	}

    };
}
