/*
 * Searches the device folder tree under homePath for files passing a SearchFilter and lists them
 * with a folder heading on the first match in each folder. reloadList always builds a new items
 * list and adapter, cancels any running scan, and starts a ScanThread. That thread walks folders
 * depth-first and posts each match to messageHandler. The handler adds entries and toggles the
 * scanning indicator on the looper it was created on. Each message carries its sending thread, and
 * only those from the current scanThread are applied.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.ui.widget.TitledFileRowView;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class LocalSearchFragment extends FileBrowserFragment {

	private BaseAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(container == null) {
		    // No containing frame, so there is no view hierarchy to create.
		    return null;
		}

		View v = inflater.inflate(R.layout.list_explorer_search, null);

		// Set here before onActivityCreated starts the scan that reads it; when container is null
		// it is not set.
		homePath = FilesFragment.currentVolume.getPath();

		return v;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Every activity creation starts a fresh scan, with or without saved state.
		reloadList();
	}

	@Override
	protected void reloadList() {
		items = ListFactory.newArrayList();
		listAdapter = new SearchResultAdapter(getActivity(), items);
		setListAdapter(listAdapter);

		// A running scan is stopped before the list is replaced, so its later finds do not land in
		// the new items list; messages it has already queued are ignored by the handler.
		if (scanThread != null && scanThread.isAlive()) {
			scanThread.cancel();
			scanThread = null;
		}
		scanThread = new ScanThread() {

			@Override
			public void run() {
				// Messages 1 and 2 bracket the scan; 2 is still sent after an early return on
				// cancel.
				messageHandler.obtainMessage(1, this).sendToTarget();
				// rootPath is passed as the query text and rootType as the type mode.
				SearchFilter filter = new SearchFilter(rootType, rootPath);
				scanDirectory(new File(homePath), filter, -1);
				messageHandler.obtainMessage(2, this).sendToTarget();
			}
			
			// A negative levelLimit means no depth limit
			public void scanDirectory(File directory, FilenameFilter filter, int levelLimit) {
				// listFiles returns null for a path that is not a readable folder, which ends this
				// branch without posting anything.
				File[] list = directory.listFiles();
				if(list != null) {
					boolean pathSet = false;
					ArrayList<File> folders = ListFactory.newArrayList();
					// Files are posted first and folders collected for later, so a folder's
					// matches stay together under its heading.
					for (int i = 0; i < list.length; i++) {
						if (cancelled) {return;}
						if (!list[i].isDirectory()) {
							String name = list[i].getName();
							if(filter.accept(directory, name)) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = this;
								Bundle bundle = new Bundle();
								// The third value is the heading, given only on the first match,
								// e.g. "/sdcard/Docs" with no trailing slash.
								bundle.putStringArray("file", new String[] {list[i].getPath(), name, pathSet ? null : directory.getPath()});
								msg.setData(bundle);
								messageHandler.sendMessage(msg);
								pathSet = true;
							}
						} else {
							folders.add(list[i]);
						}
					}
					for (File f : folders) {
						if (cancelled) {return;}
						// The limit is lowered for the child call and restored for siblings; -1
						// stays unlimited, and 1 lets children scan only their own files.
						if (levelLimit <= -1 || levelLimit > 0) {
							levelLimit--;
							scanDirectory(f, filter, levelLimit);
							levelLimit++;
						}
					}
				}
			}
		};
		scanThread.start();
	}

	// 0: file found, 1: scan started, 2: scan finished
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Finds posted by a cancelled thread after it was replaced fail this check and are
			// dropped.
			if (msg.obj != scanThread) {
				return;
			}
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				String[] filecontent = bundle.getStringArray("file");
				// Entries are appended in arrival order, which follows the depth-first walk.
				items.add(new FileEntry(filecontent[0], filecontent[1], filecontent[2]));
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				listAdapter.notifyDataSetChanged();
				showScanning(true);
				break;
			case 2:
				listAdapter.notifyDataSetChanged();
				showScanning(false);
				break;
			}
		};
	};

	/**
	 * Keeps a reference to the items list rather than a copy; the handler adds to that list, and
	 * notifyDataSetChanged refreshes the rows.
	 */
	protected static class SearchResultAdapter extends BaseAdapter {

		private Context context;
		private List<FileEntry> items;

		public SearchResultAdapter(Context context, List<FileEntry> items) {
			this.context = context;
			this.items = items;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public boolean isEnabled(int position) {
			// Entries with iconType 1 are shown but cannot be selected.
			return items.get(position).iconType != 1;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry item = items.get(position);
			TitledFileRowView row;
			
	        if (convertView == null) {
				// A recycled row is cast to TitledFileRowView and refilled with this entry's
				// values.
				row = new TitledFileRowView(context, item.title, item.iconType, item.sizeInfo, item.extra);
			} else {
				row = (TitledFileRowView) convertView;
				row.setName(item.title);
				row.setDescription(item.sizeInfo);
				row.setType(item.iconType);
				row.setTitle(item.extra);
			}
			return row;
		}

		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Uses the same name and type rules as the cloud tree's NameFilter; the directory argument is
	 * ignored.
	 */
	static class SearchFilter implements FilenameFilter {
		int mode;
		String query;
		
		public SearchFilter(int typeFilter, String query) {
			mode = typeFilter;
			this.query = query.toLowerCase();
		}
		
		public boolean accept(File dir, String filename) {
			// The query was lowercased once in the constructor; an empty query passes every name
			// to the type check, e.g. "photo.JPG" in mode 1 is accepted.
			if (query.length() != 0 && !filename.toLowerCase().contains(query)) {
				return false;
			} else {
				switch (mode) {
				case 1:
					int dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String type = filename.substring(dot + 1).toLowerCase();
						if ("jpg".equals(type) || "png".equals(type) || "gif".equals(type) || "bmp".equals(type) || "jpe".equals(type) || "jpeg".equals(type)) {
							return true;
						}
					}
					break;
				case 2:
					dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String type = filename.substring(dot + 1).toLowerCase();
						if ("pdf".equals(type) ||
								"doc".equals(type) ||
								"xls".equals(type) ||
								"txt".equals(type) ||
								"ppt".equals(type) ||
								"docx".equals(type) ||
								"xlsx".equals(type) ||
								"pptx".equals(type) || 
								"hwp".equals(type)) {
							return true;
						}
					}
					break;
				default:
					dot = filename.lastIndexOf('.');
					if (dot >= 0) {
						String type = filename.substring(dot + 1).toLowerCase();
						if ("jpg".equals(type) || "png".equals(type) || "gif".equals(type) || "bmp".equals(type) || "jpe".equals(type) || "jpeg".equals(type) ||
								"pdf".equals(type) ||
								"doc".equals(type) ||
								"xls".equals(type) ||
								"txt".equals(type) ||
								"ppt".equals(type) ||
								"docx".equals(type) ||
								"xlsx".equals(type) ||
								"pptx".equals(type) ||
								"hwp".equals(type)) {
							return true;
						}
					}
					break;
				}
				return false;
			}
		}
	}

}
