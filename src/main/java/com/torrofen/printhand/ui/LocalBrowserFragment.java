/*
 * Browses the local filesystem below the volume selected in FilesFragment, reading its static
 * currentVolume and currentPath when the view is created and writing currentPath back when moving
 * up. reloadList clears the list, sets the caption to the volume name and path, cancels any
 * earlier scan, and starts a ScanThread. That thread lists currentPath through EntryFilter, sorts
 * the results, prepends a ".." row pointing at the parent unless at the volume's home path, and
 * hands the list to the UI thread. goUp, also run when the back key is released, moves to the ".."
 * row's directory if it is readable.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocalBrowserFragment extends FileBrowserFragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if (container == null) return null;
        View v = inflater.inflate(R.layout.list_explorer, container, false);
		v.setOnKeyListener(new View.OnKeyListener() {
			 @Override
		     public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
			        if (!isAtRoot()) {
			        	return goUp();
			        }
				}
				return false;
			}
		});
		
		// With no volume selected, the host activity is finished and no view is returned.
		if (FilesFragment.currentVolume == null) {
			getActivity().finish();
			return null;
		}
		
		// homePath is the volume root and sets the upper limit for going up.
		homePath = FilesFragment.currentVolume.getPath();
		currentPath = FilesFragment.currentPath;
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		reloadList();
	}
	
	public boolean isAtRoot() {
		return homePath.equals(currentPath);
	}

	public boolean goUp() {
		// Example: at "/sdcard/Docs" the ".." row holds "/sdcard"; if that is a readable directory
		// it becomes currentPath, is copied back to FilesFragment and reloaded.
		if (items.size() > 0) {
			FileEntry entry = items.get(0);
			if (entry.title.equals("..")) {
				File newPath = new File(entry.url);
				if (newPath.isDirectory() && newPath.canRead()) {
					currentPath = entry.url;
					FilesFragment.currentPath = currentPath;
			    	reloadList();
					return true;
				}
			}
		}
		return false;
	}
	
	@Override
	protected void reloadList() {
    	// Starts from an empty list with no adapter until the scan delivers.
    	items = ListFactory.newArrayList();
    	setListAdapter(null);
		showScanning(true);
		
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final View view = activity.findViewById(R.id.files_caption_device) ;
    		if (view!=null) {
    			((TextView)view).setText(FilesFragment.currentVolume.name+" "+currentPath);
    		}
        }
    	
    	// Cancels the earlier scan so its result cannot replace the new one.
    	if (scanThread!=null && scanThread.isAlive()) {
    		scanThread.cancel();
    		scanThread = null;
    	}
    	
    	scanThread = new ScanThread() {
			@Override
			public void run() {
	    		File uplink = new File(currentPath);
	    		final ArrayList<FileEntry> list = new ArrayList<FileEntry>();
	    		
	    		File folder = new File(currentPath);
	        	// rootType and rootPath set the filter's type and name substring; listFiles
	        	// returns null when the path cannot be listed, and the thread then ends without
	        	// updating the list.
	        	File[] files = folder.listFiles(new EntryFilter(rootType, rootPath));
	        	if (files != null) {
	        		for (File file : files) {
	        			if (file.isDirectory()) {
		        			// Folders get flag 0; files get flag 1 with their size and formatted
		        			// modification time.
		        			list.add(new FileEntry(file.getPath(), file.getName(), 0));
		        		} else {
		        			list.add(new FileEntry(file.getPath(), file.getName(), 1, file.length(), PrintUtils.formatDateTime(file.lastModified(), getActivity())));
		        		}
	        			// Cancellation is checked after each entry, so a long listing stops early.
	        			if (cancelled) return;
		        	}
	        		Collections.sort(list, entryComparator);
                    if (!currentPath.equals(homePath)) {
						// For example "/sdcard/Docs" gets a ".." row whose url is "/sdcard".
						list.add(0, new FileEntry(uplink.getParent(), "..", 9));
					}
	        	} else {
	        		return;
	        	}
	        	if (cancelled) return;
        		final Activity activity = getActivity();
	        	if (activity != null && !activity.isFinishing()) {
		        	activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, since the scan may be cancelled
							// after posting.
							if (cancelled) return;
							items = list;
				        	setListAdapter(new FileListAdapter(getActivity(), items));
				    		showScanning(false);
						}
		        	});
	        	}
	        }
    	};
    	scanThread.start();
	}
	
	/**
	 * Accepts readable directories; readable files must contain nameFilter when it is non-empty
	 * and, for type 1 or 2, have an extension on that type's list; any other type accepts every
	 * readable file.
	 */
	static class EntryFilter implements FileFilter {
		
		int type;
		String nameFilter;
		
		public EntryFilter(int type, String nameFilter) {
			this.type = type;
			this.nameFilter = nameFilter;
		}
		
	    public boolean accept(File file) {
	        if (file.isDirectory()) {
	            return file.canRead();
	        }
	        if (!file.canRead()) {
	        	return false;
	        }
	    	// Case-sensitive substring match; an empty filter skips this test.
	    	if (nameFilter.length()!=0) {
	    		if (!file.getName().contains(nameFilter)) {
					return false;
				}
	    	}
	        // Type 1 accepts images only
	        if (type == 1) {
	            String name = file.getName();
	            // The extension is the text after the last dot, lower-cased, so "Scan.JPG" passes
	            // for type 1; a name with no dot fails types 1 and 2.
	            int pos = name.lastIndexOf('.');
	            if (pos>=0) {
	                String ext = name.substring(pos + 1).toLowerCase();
	                if ("jpg".equals(ext)) {
	                    return true;
	                }
	                if ("png".equals(ext)) {
	                    return true;
	                }
	                if ("gif".equals(ext)) {
	                    return true;
	                }
	                if ("bmp".equals(ext)) {
	                    return true;
	                }
	        		if ("jpe".equals(ext)) {
	        			return true;
	                }
	        		if ("jpeg".equals(ext)) {
	        			return true;
	                }
	            }
	            return false;
	        }
	        // Type 2 accepts documents only
	        if (type == 2) {
	            String name = file.getName();
	            int pos = name.lastIndexOf('.');
	            if (pos>=0) {
	                String ext = name.substring(pos + 1).toLowerCase();
	                if ("pdf".equals(ext)) {
	                    return true;
	                }
	                if ("doc".equals(ext)) {
	                    return true;
	                }
	                if ("xls".equals(ext)) {
	                    return true;
	                }
	                if ("txt".equals(ext)) {
	                    return true;
	                }
	                if ("ppt".equals(ext)) {
	                    return true;
	                }
	                if ("docx".equals(ext)) {
	                    return true;
	                }
	                if ("xlsx".equals(ext)) {
	                    return true;
	                }
	                if ("pptx".equals(ext)) {
	                    return true;
	                }
	                if ("hwp".equals(ext)) {
	                    return true;
	                }
	            }
	            return false;
	        }
	        return true;
	     }
	 }
	
	/**
	 * Orders by ascending fileFlag, putting folders (0) before files (1), then case-insensitively
	 * by title.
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
