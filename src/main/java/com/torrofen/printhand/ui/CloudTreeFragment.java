/*
 * Searches a cloud folder tree, read as XML documents, for files whose names pass a NameFilter and
 * lists them with a folder heading on the first match of each folder. refresh binds an adapter to
 * fileList and, when forced, starts a cancelable thread that walks the tree depth-first from
 * rootDir. The thread posts messages to messageHandler, which adds entries and toggles the
 * scanning indicator on the looper it was created on. Each message carries its sending thread, so
 * while a loader is set, messages from any other thread are dropped.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.ui.widget.TitledFileRowView;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

public class CloudTreeFragment extends FileBrowserFragment2 {

	private BaseAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(container == null) {
		    // No containing frame, so there is no view hierarchy to create.
		    return null;
		}

		// Inflated without a parent, so layout params on the XML root are not applied.
		View v = inflater.inflate(R.layout.list_explorer_search, null);
		return v;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		refresh(savedInstanceState == null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (activity == null) {
			activity = (BaseActivity) getActivity();
		}
	}

	@Override
	protected void refresh(boolean force) {
		// This local shadows the activity field; runOnUiThread runs the caption update at once
		// when already on the UI thread.
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
					if (caption != null) {
						caption.setText("/");
					}
				}
			});
		}
		if (force) {
			fileList = ListFactory.newArrayList();
		}
		// Without force the old fileList is kept and only wrapped in a new adapter.
		listAdapter = new ItemListAdapter(activity, fileList);
		setListAdapter(listAdapter);

		// A running loader is always cancelled, but a new one starts only when forced.
		if (loader != null && loader.isAlive()) {
			loader.cancel();
			loader = null;
		}
		if (force) {
			loader = new CancelableThread() {

				@Override
				public void run() {
					// Message 2 is still sent when the scan returned early on cancel.
					messageHandler.obtainMessage(1, this).sendToTarget();
					NameFilter filter = new NameFilter(CloudTreeFragment.this.filter, textFilter);
					scanNodes(rootDir, "/", filter, -1);
					messageHandler.obtainMessage(2, this).sendToTarget();
				}
				
				// A negative levelLimit means no depth limit
				public void scanNodes(String url, String parentPath, NameFilter filter, int levelLimit) {
					try {
						ArrayList<FileEntry> folders = ListFactory.newArrayList();
						
						// Any exception while loading or parsing is caught below and reported; it
						// ends only this folder, and the caller goes on with the next sibling.
						Document doc = loadDocument(url);

						Element root = doc.getDocumentElement();
						
						boolean pathSet = false;

						NodeList nodes = root.getChildNodes();
						for (int i = 0; i < nodes.getLength(); i++) {
							Node node = nodes.item(i);
							NodeList params = node.getChildNodes();
							
							String name = "";
							String ref = "";
							// Items named collection or receivedShare are folders; every other
							// item is treated as a file.
							boolean folder = "collection".equals(node.getNodeName()) || "receivedShare".equals(node.getNodeName());
							int iconType = -1;
							
							for (int j = 0; j < params.getLength(); j++) {
								if (cancelled) {return;}
								Node param = params.item(j);
								String pname = param.getNodeName();
								Node pchild = param.getFirstChild();
								// Field elements with no text child are skipped.
								if (pchild == null) {continue;}
								String pvalue = pchild.getNodeValue();
								if ("displayName".equals(pname)) {
									name = pvalue;
								} else if ("ref".equals(pname) || "sharedFolder".equals(pname)) {
									ref = pvalue;
								} else if ("iconId".equals(pname)) {
									// Stored one higher, so iconType stays -1 when iconId is
									// absent, and iconId 0 gives 1; a non-numeric value throws and
									// ends this folder via the catch.
									iconType = Integer.valueOf(pvalue) + 1;
								}
							}
							
							if (!folder) {
								if (filter.matches(name)) {
									Message msg = new Message();
									msg.what = 0;
									msg.obj = this;
									Bundle bundle = new Bundle();
									// The third value is the heading: parentPath on the first
									// match of this folder, null afterwards.
									bundle.putStringArray("file", new String[] {ref, name, pathSet ? null : parentPath});
									pathSet = true;
									msg.setData(bundle);
									messageHandler.sendMessage(msg);
								}
							} else {
								// E.g. ref "x" becomes "x/contents", and with an iconId present
								// "x/contents?start=2".
								if (!ref.endsWith("/contents")) {
									ref += "/contents";
								}
								if (iconType > 0) {
									ref += "?start=2";
								}
								// The recursion below reads this entry's url and title as the
								// child's address and path, e.g. parent "/" and name "Docs" give
								// "/Docs/".
								folders.add(new FileEntry(ref, parentPath + name + "/", 0));
							}
						}
						// Folders are visited only after all of this folder's files were posted,
						// so each folder's matches stay grouped under its heading.
						for (FileEntry f : folders) {
							if (cancelled) {return;}
							// The limit is lowered for the child call and restored for siblings;
							// -1 becomes -2 and stays unlimited, while 1 lets children scan with
							// 0, and they go no deeper.
							if (levelLimit <= -1 || levelLimit > 0) {
								levelLimit--;
								scanNodes(f.url, f.title, filter, levelLimit);
								levelLimit++;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
				}
			};
			loader.start();
		}
	}

	// 0: file found, 1: scan started, 2: scan finished
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// When loader is null, every message is applied.
			if (loader != null && msg.obj != loader) {
				return;
			}
			switch (msg.what) {
			case 0:
				Bundle bundle = msg.getData();
				String[] filecontent = bundle.getStringArray("file");
				// A null third value means the row shows no heading.
				fileList.add(new FileEntry(filecontent[0], filecontent[1], filecontent[2]));
				listAdapter.notifyDataSetChanged();
				break;
			case 1:
				listAdapter.notifyDataSetChanged();
				setScanningVisible(true);
				break;
			case 2:
				listAdapter.notifyDataSetChanged();
				setScanningVisible(false);
				break;
			}
		};
	};

	/**
	 * Keeps a reference to the list rather than a copy, so entries the handler adds show after
	 * notifyDataSetChanged.
	 */
	protected static class ItemListAdapter extends BaseAdapter {

		private Context context;
		private List<FileEntry> items;

		public ItemListAdapter(Context context, List<FileEntry> items) {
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
				// A recycled row is cast to TitledFileRowView and refilled rather than rebuilt.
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
	 * Accepts a name that contains the query, ignoring case, and has an extension allowed by mode:
	 * 1 images, 2 documents, any other value either.
	 */
	static class NameFilter {
		int mode;
		String query;
		
		public NameFilter(int filter, String query) {
			mode = filter;
			this.query = query.toLowerCase();
		}
		
		public boolean matches(String str) {
			// An empty query lets any name through to the type check. For example, query "rep" in
			// mode 2 accepts "Report.PDF", but rejects "README", which has no dot.
			if (query.length() != 0 && !str.toLowerCase().contains(query)) {
				return false;
			} else {
				switch (mode) {
				case 1:
					int dot = str.lastIndexOf('.');
					if (dot >= 0) {
						String type = str.substring(dot + 1).toLowerCase();
						if ("jpg".equals(type) || "png".equals(type) || "gif".equals(type) || "bmp".equals(type) || "jpe".equals(type) || "jpeg".equals(type)) {
							return true;
						}
					}
					break;
				case 2:
					dot = str.lastIndexOf('.');
					if (dot >= 0) {
						String type = str.substring(dot + 1).toLowerCase();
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
					dot = str.lastIndexOf('.');
					if (dot >= 0) {
						String type = str.substring(dot + 1).toLowerCase();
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
