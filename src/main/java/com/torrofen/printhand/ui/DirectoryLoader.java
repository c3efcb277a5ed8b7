/*
 * Fills the explorer fragment's file list from an XML document for the current directory on a
 * background thread, then posts a UiUpdater to the UI thread to display it. On a forward load
 * below "/contents", each element child of the document root becomes a FileEntry: collection and
 * receivedShare elements become folders, and other elements become files. The list is then sorted,
 * and a ".." entry is put first whenever the current directory is not the root. The current and
 * root directories come from statics on FileBrowserFragment2, and any error is left in fields on
 * the fragment for UiUpdater to show and reset.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.happy2print.premium.R;

import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class DirectoryLoader extends FileBrowserFragment2.CancelableThread {

	final CloudStorageDetailsFragment parentFragment;
	final ExplorerFragment fragment;
	final boolean forward;
	
	DirectoryLoader(ExplorerFragment fragment, boolean forward, CloudStorageDetailsFragment parentFragment) {
		// CancelableThread is an inner class of FileBrowserFragment2, so this qualified super call
		// uses the fragment as its enclosing instance.
		fragment.super();
		this.fragment = fragment;
		this.forward = forward;
		this.parentFragment = parentFragment;
	}

	public void run() {

		if (forward) {
			// At "/contents" nothing is loaded, and the list stays as refresh left it.
			if (!"/contents".equals(FileBrowserFragment2.currentDir)) {
				try {
					Document doc = fragment.loadDocument(FileBrowserFragment2.currentDir);
					if (doc != null) {
						Element root = doc.getDocumentElement();
						NodeList nodes = root.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							Node entry = nodes.item(i);
							if (entry.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							String fileName = "";
							String fileUrl = "";
							int iconId = 0;
							String nodeName = entry.getNodeName();

							boolean isTitle = "collection".equals(nodeName)
									|| "receivedShare".equals(nodeName);

							NodeList params = entry.getChildNodes();
							for (int k = 0; k < params.getLength(); k++) {
								Node param = params.item(k);
								String name = param.getNodeName();
								// A parameter with no child node reads as an empty value.
								Node child = param.getFirstChild();
								String value = child != null ? child.getNodeValue() : "";

								if ("displayName".equals(name)) {
									fileName = value;
								} else if ("ref".equals(name)
										|| "sharedFolder".equals(name)) {
									fileUrl = value;
								} else if ("iconId".equals(name)) {
									// The value is stored plus one so that 0 means no iconId
									// parameter was seen: "0" becomes 1 and passes the check
									// below. A non-numeric value throws and ends the loop in the
									// catch.
									iconId = Integer.valueOf(value) + 1;
								}
							}

							if (isTitle) {
								// A folder URL such as ".../a" becomes ".../a/contents", and one
								// already ending that way is not suffixed twice.
								if (!fileUrl.endsWith("/contents")) {
									fileUrl += "/contents";
								}
								if (iconId > 0) {
									fragment.fileList.add(new FileEntry(fileUrl + "?start=2",
											fileName, 0, iconId));
								} else {
									fragment.fileList.add(new FileEntry(fileUrl, fileName, 0));
								}
							} else {
								fragment.fileList.add(new FileEntry(fileUrl, fileName, fileName));
							}
						}
					}
				} catch (Exception e) {
					// Entries added before the failure stay in the list. The error fields tell
					// UiUpdater what to show, and a null message selects the resource-only form.
					CrashReporter.report(e);
					e.printStackTrace();
					fragment.hasError = true;
					fragment.errorResId = R.string.error_sugarsync;
					fragment.errorMessage = null;
				}

				// The sort also runs after a failure, over whatever entries were added.
				Collections.sort(fragment.fileList, fragment.itemComparator);

				// ".." is inserted after sorting so it stays at index 0, where handleUpNavigation
				// looks for it.
				if (!FileBrowserFragment2.currentDir.equals(FileBrowserFragment2.rootDir)) {
					fragment.fileList.add(0, new FileEntry(FileBrowserFragment2.currentDir,
							"..", 9));
				}
			}
		}

		final Activity activity = fragment.getActivity();
		// With no live activity the list is never bound, and reload stays disabled because only
		// UiUpdater re-enables it.
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		
		activity.runOnUiThread(new UiUpdater(this, activity));
	}

}
