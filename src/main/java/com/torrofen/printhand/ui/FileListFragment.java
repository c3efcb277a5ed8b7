/*
 * Lists one folder of local storage as a file browser the user taps through. loadFiles clears the
 * list, updates the caption, cancels any running ListingThread and starts a new one that reads the
 * folder through FileTypeFilter, sorts the entries, adds a parent entry and posts the result to
 * the UI thread, where it becomes items and a new FileListAdapter. Tapping a readable folder sets
 * currentPath, copies it into FilesFragment.currentPath and lists again, and the cancel checks let
 * only the newest listing reach the screen. The type and name filters are read from FilesFragment
 * when the fragment is created.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ExplorerRowView;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileListFragment extends android.support.v4.app.ListFragment {
	
	protected int typeFilter = FilesFragment.filterIndex;
	protected String nameFilter = FilesFragment.filterText;
	protected String currentPath = "/";
	/**
	 * Listing any folder other than this one adds a ".." entry that points to the parent.
	 */
	protected String rootPath = "/";
	protected ArrayList<FileEntry> items;
	
	public volatile ListingThread loader;
	
	
	/**
	 * Files are not opened here; only folders that can be read change the path, and the click is
	 * still passed on to the base class.
	 */
	public void onListItemClick (ListView l, View v, int position, long id) {
		FileEntry fileEntry = items.get(position);
		
		File item = new File(fileEntry.url);
		
		if (item.isDirectory() && item.canRead()) {
			currentPath = fileEntry.url; 
			FilesFragment.currentPath = currentPath;
			loadFiles();
		}

		super.onListItemClick(l, v, position, id);
	}
	
	
	public String getCurrentPath() {
		return currentPath;
	}


	/**
	 * Orders entries by fileFlag first, lower values before higher, and by title ignoring case
	 * within the same fileFlag.
	 */
	Comparator<FileEntry> fileComparator = new Comparator<FileEntry>() {
		public int compare(FileEntry object1, FileEntry object2) {
			return compareEntries(object1, object2);
        }

		public int compareEntries(FileEntry object1, FileEntry object2) {
			int flag = object1.fileFlag - object2.fileFlag;
			return flag == 0 ? object1.title.compareToIgnoreCase(object2.title) : flag;
        }
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		currentPath = PrintHand.getStartDirectory();
		
	    super.onActivityCreated(savedInstanceState);
	    
	    loadFiles();
	    
	}
	
	protected void loadFiles() {
												
	    // The list is emptied and the adapter removed so the old folder is not shown while the new
	    // one loads.
	    items = ListFactory.newArrayList();

		setListAdapter(null);

		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			TextView deviceView = (TextView) activity.findViewById(R.id.files_caption_device);
			if (deviceView != null) {
				deviceView.setText(FilesFragment.currentVolume.name + " " + currentPath);
			}
		}
		
		// Cancelling only sets a flag that the old thread checks, so it may still be running while
		// the new one starts.
		if (loader != null) {
			loader.cancel();
			loader = null;
		}
		
		loader = new ListingThread() {
			
			@Override
			public void run() {
				File cur = new File(currentPath);
				// Each listing fills its own list. It replaces the fragment's list only when posted.
				final ArrayList<FileEntry> items = new ArrayList<FileEntry>();
				// listFiles returns null when the path is not a folder or cannot be read; then
				// nothing is posted and the list stays empty.
				File[] list = new File(currentPath).listFiles(new FileTypeFilter(typeFilter, nameFilter)); 
				
				if (list != null) {
					for (File file : list) {
						
						if (file.isDirectory()) {
							
							FileEntry fileEntry = new FileEntry(file.getPath(), file.getName(), 0);
							
							items.add(fileEntry);
						} else {
							
							FileEntry fileEntry = new FileEntry(file.getPath(), file.getName(), 1, file.length(), PrintUtils.formatDateTime(file.lastModified(), getActivity()));

							items.add(fileEntry);
						}
						
						
						
						// Checked after each file so that a cancelled listing stops early in a
						// large folder.
						if (cancelled) {
							return;
						}
						
					}
					
					Collections.sort(items, fileComparator);

					// Parent directory entry
					if (!currentPath.equals(rootPath)) {
						// Added after sorting so the parent entry always heads the list.
						items.add(0, new FileEntry(cur.getParent(), "..", 9));
					}
				
					if (cancelled) {
						return;
					}
					
					Activity activity = getActivity();
					if (activity != null && !activity.isFinishing()) {

						
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked again on the UI thread, since a cancel may come between
								// posting and running; this keeps a stale listing from replacing a
								// newer one.
								if (cancelled) {
									return;
								}
								FileListFragment.this.items = items;
								FileListAdapter adapter = new FileListAdapter(getActivity(), items);
								FileListFragment.this.setListAdapter(adapter);
							}
						});

					}
				}
				
			}
			
		};
		
		loader.start();
		
	}

	
	protected class ListingThread extends Thread {
		protected volatile boolean cancelled;
		public void cancel() {
			cancelled = true;
		}
	}
	
	/**
	 * Decides which children reach the listing: readable folders always pass, while readable files
	 * must contain nameFilter (case-sensitive) and, for filterType 1 or 2, end in an image or
	 * document extension; any other filterType keeps every readable file.
	 */
	static class FileTypeFilter implements FileFilter{
		int filterType;
		String nameFilter;
		public FileTypeFilter(int filterType, String nameFilter) {
			this.filterType = filterType;
			this.nameFilter = nameFilter;
		}

		@Override
		public boolean accept(File pathname) {
			if (pathname.isDirectory()) {
				// Readable folders are always listed
				return pathname.canRead();                            
			}
			// check to see if file readable
			if (!pathname.canRead()) {
				return false;
			}
			
			// check to see if we have filter by filename
			// and name match filter
			if (nameFilter.length() != 0 && !pathname.getName().contains(nameFilter)) {
				return false;
			}
			
		    if (filterType == 1) {
				String ext = pathname.getName();
				// The extension after the last dot is lowercased, so "Photo.JPG" passes as jpg,
				// while a name with no dot, such as "README", fails both type filters.
				int pos = ext.lastIndexOf('.');
				
				if (pos >= 0) {
					ext = ext.substring(pos + 1).toLowerCase();
					if ("jpg".equals(ext) 
							|| "png".equals(ext) 
							|| "gif".equals(ext) 
							|| "bmp".equals(ext) 
							|| "jpe".equals(ext) 
							|| "jpeg".equals(ext)) {
						return true;
					}
				}
				return false;
			} else if (filterType == 2) {
				String ext = pathname.getName();
				int pos = ext.lastIndexOf('.');
				
				if (pos >= 0) {
					ext = ext.substring(pos + 1).toLowerCase();
					if ("pdf".equals(ext) 
							|| "doc".equals(ext) 
							|| "xls".equals(ext) 
							|| "txt".equals(ext) 
							|| "ppt".equals(ext) 
							|| "docx".equals(ext)
							|| "xlsx".equals(ext)
							|| "pptx".equals(ext)
							|| "hwp".equals(ext)) {
						return true;
					}
				}
				return false;
			}
		    return true;
		}
	}	
	
    /**
     * Binds FileEntry rows to ExplorerRowView and reuses a recycled row by resetting its name,
     * size text and icon type.
     */
    public static class FileListAdapter extends BaseAdapter {

    	private Context context;
    	private List<FileEntry> items;
    	
        public FileListAdapter(Context context, List<FileEntry> items) {
            this.context = context;
        	this.items = items;
        }
        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
        	// Rows with iconType 1 are disabled, so the list does not deliver clicks for them.
        	return items.get(position).iconType != 1;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	ExplorerRowView rowView = null;
        	
        	FileEntry entry = items.get(position);    	

        	if (convertView == null) {
        		rowView = new ExplorerRowView(context, entry.title, entry.iconType, entry.sizeInfo);
            } else {
             rowView = (ExplorerRowView) convertView;
             rowView.setName(entry.title);
             rowView.setDescription(entry.sizeInfo);
             rowView.setType(entry.iconType);
            }
        	
            return rowView;
        }
        
    }	
	

}
