/*
 * A base list fragment for browsing files. newInstance picks a subclass by type and stores that
 * type in the arguments. Tapping a readable directory updates currentPath here and in
 * FilesFragment, then calls reloadList; reloadList is empty in this class, so the list only
 * changes where a subclass overrides it. Tapping a file starts a preview activity chosen by icon
 * type, settings and extension. A running scan is tracked through the shared volatile scanThread,
 * and cancelScan only raises a flag that the scan's own run code has to check.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.widget.ExplorerRowView;
import com.happy2print.premium.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserFragment extends ListFragment {
	
	/**
	 * Extensions are lowercase and have no leading dot.
	 */
	public static final String[] imageExtensions = {"jpg", "png", "gif", "bmp", "jpe", "jpeg"};
	public static final String[] documentExtensions = {"pdf", "doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp"};
	
	protected ArrayList<FileEntry> items;
	
	/**
	 * These copy FilesFragment's static values when the instance is constructed, so later changes
	 * to those statics do not reach an existing fragment.
	 */
	protected int rootType = FilesFragment.filterIndex;
	protected String rootPath = FilesFragment.filterText;
	protected String currentPath = "/";
	protected String homePath = "/";
		
	protected class ScanThread extends Thread {
		
		/**
		 * Cancellation flag, set by cancel().
		 */
		protected volatile boolean cancelled;
		
		/**
		 * This only sets the flag and does not interrupt or stop the thread.
		 */
		public void cancel() {
			cancelled = true;
		}
		
	}
	
	/**
	 * current scan thread
	 */
	public volatile ScanThread scanThread;
	
	public static FileBrowserFragment newInstance(int type) {
		FileBrowserFragment fragment;
		// Only type 1 gives the search fragment; any other value, including 0 or a negative
		// number, gives the local browser.
		if(type != 1){
			fragment = new LocalBrowserFragment();
		} else {
			fragment = new LocalSearchFragment();
		}		
		
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
	}	
	
	/**
	 * cancel Scanning
	 */
	public void cancelScan() {
		// scanThread is null before any scan starts; the isAlive check leaves finished or
		// never-started threads untouched.
		if ((scanThread != null) && scanThread.isAlive()) {
			scanThread.cancel();
		}		
	}	
	
	/**
	 * show/hide scanning text
	 * 
	 * @param visible
	 */
	protected void showScanning(final boolean visible) {
		Activity activity = getActivity();
		// getActivity is null once the fragment is detached, and a finishing activity is skipped
		// so its views are not touched.
		if ((activity != null) && (!activity.isFinishing())) {
			View progressFrame = activity.findViewById(R.id.scanning);
			if (progressFrame != null) {
				progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	protected void reloadList() {
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
			// The position indexes items directly, so items must stay in the same order as the
			// adapter's list.
			FileEntry fe = items.get(position);

			// directory action
			File f = new File(fe.url);
			// Directories are detected from the filesystem, not from the entry's iconType.
			if (f.isDirectory()) {
				
				// An unreadable directory is ignored, but the return below still applies, so it is
				// never opened as a file.
				if (f.canRead()) {
					currentPath = fe.url;
					FilesFragment.currentPath = currentPath;
					reloadList();
				}
				return;
			}
			
			// file action
			Intent intent = new Intent();
			BaseActivity activity = (BaseActivity) getActivity();
			// iconType 2 goes to the image preview with no progress message; every other type goes
			// to a document preview.
			if (fe.iconType == 2) {
				intent.setClass(activity, ActivityPreviewImages.class);
			} else {
				if (PrintHand.usePreviewV2) {
					intent.setAction("com.torrofen.printhand.action.printobject");
					intent.setData(Uri.fromFile(new File(fe.url)));
					intent.setClass(activity, ActivityPreviewV2.class);
				} else {
					intent.setClass(activity, ActivityPreviewFiles.class);
				}
				
				boolean useLegacySurface = SettingsDefaults.isPdfPreviewEnabled();
				// This override runs after the V2/legacy choice, so with the setting on a PDF
				// always goes to ActivityPreviewFilesPDF, even with usePreviewV2 set. The match
				// ignores case, so "A.PDF" counts.
				if (useLegacySurface && fe.url.toLowerCase().endsWith(".pdf")) {
					intent.setClass(activity, ActivityPreviewFilesPDF.class);
				}
				
				activity.showProgressMessage(getResources().getString(R.string.label_processing));
			}
			intent.putExtra("path", fe.url);
			intent.putExtra("type", "files");
			startActivity(intent);
			activity.onFileOpened();
	}
	
	// =========================================================================
	// Classes
	// =========================================================================
	
	protected static class FileListAdapter extends BaseAdapter {
		
		private List<FileEntry> items;
		private Context context;
		
		public FileListAdapter(Context ctx, List<FileEntry> list) {
			context = ctx;
			items = list;
		}
		
		public int getCount() {
			return items.size();
		}

		public Object getItem(int pos) {
			return items.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public boolean isEnabled(int position) {
			FileEntry fileEntry = items.get(position);
			// Rows with iconType 1 are disabled, so they cannot be clicked.
			return fileEntry.iconType != 1;
		}

		public View getView(int pos, View convertView, ViewGroup parent) {
			FileEntry fileEntry = items.get(pos);
			
			ExplorerRowView v;
			
			// A recycled row is reused through its setters; the cast holds because this adapter
			// only creates ExplorerRowView rows.
			if (convertView == null) {
				v = new ExplorerRowView(context, fileEntry.title, fileEntry.iconType, fileEntry.sizeInfo);
			} else {
				v = (ExplorerRowView) convertView;
				v.setName(fileEntry.title);
				v.setDescription(fileEntry.sizeInfo);
				v.setType(fileEntry.iconType);
			}
			return v;
		}
		
	}

}
