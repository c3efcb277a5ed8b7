/*
 * Browses a remote folder tree as a list of files and folders. refresh starts a DirectoryLoader
 * thread that fills fileList, and UiUpdater then pushes the loaded folder onto folderList and
 * rebinds the list on the UI thread. folderList works as a breadcrumb stack that starts with the
 * root. Up navigation pops it and reloads its new last entry, with the current directory shared
 * through FileBrowserFragment2.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.Comparator;

public class ExplorerFragment extends FileBrowserFragment2 {

	/**
	 * Entries are ordered by ascending fileFlag, and ties are broken by title ignoring case, so
	 * "apple" sorts before "Banana".
	 */
	Comparator<FileEntry> itemComparator = new Comparator() {
		
		@Override
		public int compare(Object o1, Object o2) {
			return compareItems((FileEntry)o1, (FileEntry)o2);
		}

		public int compareItems(FileEntry e1, FileEntry e2) {
			int result = e1.fileFlag - e2.fileFlag;
			if (result == 0) {
				result = e1.title.compareToIgnoreCase(e2.title);
			}
			return result;
		}

	};
		
	public ExplorerFragment() {
		super();
		
		// The root entry titled "/" keeps the stack from ever being empty and starts the caption.
		folderList = ListFactory.newArrayList();
		folderList.add(new FileEntry(rootDir, "/", 0));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (container == null) {
            return null;
        }
		
		loading = isTablet();
		
		View view = inflater.inflate(R.layout.list_explorer, null);

		view.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back acts only on key release away from the root, and it is consumed only when
				// handleUpNavigation returns true.
				return (keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !isAtRoot() ? handleUpNavigation() : false;
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (BaseActivity) getActivity();
				
		// A first creation loads the directory. After a restore, refresh(false) keeps the current
		// fileList and the loader skips loading.
		refresh(savedInstanceState == null);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (BaseActivity) getActivity();
		}
	}
	
	public boolean isAtRoot() {
		return rootDir.equals(currentDir);
	}
	
	@Override
	public boolean handleUpNavigation() {
		// Example: with folderList [/, A, B] at B, B is popped and A is reloaded. UiUpdater then
		// finds A already last and does not push it again. The root entry is never popped.
		if (fileList.size() > 0 && fileList.get(0).title.equals("..")) {
			if (folderList.size() > 1) {
				folderList.remove(folderList.size() - 1);
			}
			currentDirName = folderList.get(folderList.size() - 1).title;
			currentDir = folderList.get(folderList.size() - 1).url;
			refresh(true);
			return true;
		}
		return false;
	}

	@Override
	protected void refresh(boolean forward) {
		// Reload stays disabled until UiUpdater re-enables it once the load has finished.
		CloudStorageDetailsFragment parent = (CloudStorageDetailsFragment) getParentFragment();
		if (parent != null) {
			parent.setReloadEnabled(false);
		}
		if (forward) {
			// Only a forward refresh gets an empty list, so a non-forward one redisplays the old
			// entries.
			fileList = ListFactory.newArrayList();
		}

		setListAdapter((ListAdapter) null);
		setScanningVisible(true);
		// Any loader still running is cancelled before the new one starts.
		if (loader != null && loader.isAlive()) {
			loader.cancel();
			loader = null;
		}
		loader = new DirectoryLoader(this, forward, parent);
		loader.start();
	}
	
}
