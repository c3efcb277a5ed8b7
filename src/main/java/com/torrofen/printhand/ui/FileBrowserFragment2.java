/*
 * Serves as the shared base for list fragments that browse SugarSync folders, and downloads a
 * chosen file to the app cache before opening it in a preview activity. create() stores the
 * folder's "/contents" link in static fields shared by every instance, and returns an
 * ExplorerFragment or CloudTreeFragment depending on type. A row click either calls
 * handleUpNavigation, enters a folder through refresh(true), or calls openItem, which downloads on
 * its own thread. loadDocument, openItem and setStatusError all write the hasError, errorResId and
 * errorMessage fields. openItem reads those fields on the UI thread, shows them, and resets them.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.dialog.SugarSyncLoginDialog;
import com.torrofen.printhand.ui.widget.ExplorerRowView;
import com.torrofen.printhandutils.ServiceHosts;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;

/**
 * Base fragment for browsing SugarSync folders and opening their files.
 */
public class FileBrowserFragment2 extends ListFragment {

	/**
	 * Static, so all instances and any recreated fragment see the same folder; create() and state
	 * restore overwrite it.
	 */
	protected static String currentDir = "";
	protected static String rootDir = "";

	/**
	 * Extensions are lowercase and carry no leading dot.
	 */
	public static final String[] imageExtensions = { "jpg", "png",
			"gif", "bmp", "jpe", "jpeg" };

	public static final String[] documentExtensions = { "pdf",
			"doc", "xls", "txt", "ppt", "docx", "xlsx", "pptx", "hwp" };

	protected BaseActivity activity;

	/**
	 * onListItemClick indexes this list by row position, so its order must match the adapter's
	 * rows.
	 */
	protected ArrayList<FileEntry> fileList;
	protected ArrayList<FileEntry> folderList;

	protected boolean loading;

	/**
	 * Volatile because cancelLoading may read it from a thread other than the one that assigned
	 * it.
	 */
	public volatile CancelableThread loader;

	/**
	 * Starts from the static values in CloudStorageDetailsFragment at construction, and is
	 * replaced by the saved value after recreation.
	 */
	protected int filter = CloudStorageDetailsFragment.filterType;
	protected String textFilter = CloudStorageDetailsFragment.textFilter;

	protected String currentDirName = "/";

	// states
	boolean hasError = false;
	/**
	 * Error state written from loader and downloader threads and read on the UI thread; 0 means no
	 * message has been chosen.
	 */
	int errorResId = 0;
	String errorMessage = null;
	
	/**
	 * Builds the fragment and sets the shared folder fields. For example, a link ending in
	 * ".../folderA" gives currentDir ".../folderA/contents", while a link already ending in
	 * "/contents" is used unchanged as both current and root folder.
	 */
	public static FileBrowserFragment2 create(int type, String link, boolean isTablet) {
		FileBrowserFragment2 f;
		if(link != null && link.endsWith("/contents")) {
			currentDir = link;
			rootDir = link;			
		} else {
			currentDir = link + "/contents";
			rootDir = currentDir;
		}
		
		// Type 1 selects the tree view and every other value selects the explorer view; the
		// arguments keep the link exactly as it was passed.
		if(type != 1) {
			f = new ExplorerFragment();
		} else {
			f = new CloudTreeFragment();
		}
		
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("link", link);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restoring also overwrites the static currentDir and rootDir, so the last restored
		// fragment decides them for all instances.
		if (savedInstanceState != null && savedInstanceState != null) {
			fileList = savedInstanceState.getParcelableArrayList("file_list");
			folderList = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			rootDir = savedInstanceState.getString("m_root");
			currentDirName = savedInstanceState.getString("current_dir_name");
			filter = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onActivityCreated, or the lists and filters come
		// back null or 0 after recreation.
		outState.putParcelableArrayList("file_list", fileList);
		outState.putParcelableArrayList("folders_list", folderList);
		outState.putString("current_dir", currentDir);
		outState.putString("m_root", rootDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filter);
		outState.putString("m_text_filter", textFilter);
	}

	/**
	 * Cancels currently running refresh thread.
	 */
	public void cancelLoading() {
		// Only raises the thread's cancelled flag; the loader stops only where its own run body
		// checks that flag.
		if (loader != null && loader.isAlive()) {
			loader.cancel();
		}
	}
	
	/**
	 * Does nothing once the fragment is detached or the activity is finishing; the view is looked
	 * up in the activity's layout, not the fragment's.
	 */
	protected void setScanningVisible(final boolean visible) {				
		final Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		
		View view = activity.findViewById(R.id.scanning);
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Checks if we are running on tablet or not from the bundle arguments.
	 * @return <code>true</code> if this fragment is being used for tablet ui.
	 */
	protected boolean isTablet() {
		// Reads the flag that create() stored in the arguments.
		return getArguments().getBoolean("is_tablet");
	}
	
	/*****************************************
	 * Navigation Handling
	 *****************************************/
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// iconType 9 marks the "up" row and 0 a folder; any other value is treated as a file and
		// downloaded.
		FileEntry fe = fileList.get(position);
		// 9: "up" entry, 0: folder
		if (fe.iconType == 9) {
			handleUpNavigation();
		} else {
			if (fe.iconType == 0) {
				// Entering a folder makes its URL the current directory, appends "/" to its title
				// for display, and asks refresh to reload from the start.
				currentDir = fe.url;
				currentDirName = fe.title + "/";
				refresh(true);
			} else {
				openItem(fe);
			}
		}
	}
	
	/********************************
	 * XML parsing
	 ********************************/
	
	public Document loadDocument(String urlStr) {
		// Blocking GET that returns the parsed XML on a 2xx reply and null otherwise, so it must
		// run off the main thread. A missing token, an error status, or a network failure sets the
		// shared error fields, but a parse failure is only reported to CrashReporter.
		Document document = null;
		HttpsURLConnection urlConnection = null;
        try {
            // The cast fails for a non-HTTPS URL, and that exception lands in the generic catch
            // below.
            URL itemURL = new URL(ServiceHosts.url(urlStr));
            urlConnection = (HttpsURLConnection) itemURL.openConnection();
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestMethod("GET");
            // Setup authorization
            SugarSyncLoginDialog.TokenManager tokenManager = new SugarSyncLoginDialog.TokenManager(activity);
            String auth = tokenManager.getAccessToken();
            // Copies the token manager's error into this fragment's state, then clears it on the
            // manager.
            if(tokenManager.hasError) {
            	hasError = tokenManager.hasError;
            	errorResId = tokenManager.errorRes;
            	errorMessage = tokenManager.errorMessage;
            	tokenManager.hasError = false;
            	tokenManager.errorRes = 0;
            	tokenManager.errorMessage = null;
            }
            // Without a token no request is sent; finally still disconnects, and any token error
            // copied above is left for the caller to show.
            if(auth == null) {
            	return null;
            }
            urlConnection.setRequestProperty("Authorization", auth);
            
            // The request is actually sent here, when the response code is read.
            int statusCode = urlConnection.getResponseCode();
	        if (statusCode >= 200 && statusCode <= 299) {
	            InputStream in = new BufferedInputStream(
	            		urlConnection.getInputStream());
	            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
	            // Reject DOCTYPE declarations where the parser supports it
	            try {
	            	// Parsers without this feature throw ParserConfigurationException, which is
	            	// ignored so that parsing still proceeds with the factory defaults.
	            	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	            } catch (ParserConfigurationException e) {
	            }
	            DocumentBuilder db = dbf.newDocumentBuilder();  
	            document = db.parse(in);
	        } else {
	        	// 4xx and 5xx replies set an error; other non-2xx codes, such as redirects, leave
	        	// no error and return null.
	        	setStatusError(urlConnection, statusCode);
	        }
        } catch(IOException e) {
        	e.printStackTrace();
        	hasError = true;
        	// Timeouts and connection failures are IOExceptions, so they all surface as the same
        	// network error.
        	errorResId = R.string.error_authorization_network;
        	errorMessage = null;
        } catch (Exception e) {
        	e.printStackTrace();
			CrashReporter.report(e);
        }
        finally {
        	if(urlConnection != null) {
        		urlConnection.disconnect();
        	}
        }
        return document;
	}
	
	/**
	 * Downloads the file in a background thread and opens its preview.
	 */
	private void openItem(final FileEntry fe) {
		final BaseActivity host = (BaseActivity) getActivity();
		host.showCancelableProgressMode(getResources().getString(R.string.label_loading), 2);
		Thread downloader = new Thread() {
			public void run() {
				if (!host.jobCancelled) {
					File file = null;
					HttpsURLConnection urlConnection = null;
					try {
						// The cached copy is named after the entry title; resolveDownloadFile
						// throws if the title points outside the cache dir, and that IOException
						// reaches the outer catch, which reports it without setting hasError.
						file = resolveDownloadFile(StorageUtils.getCacheDir(PrintHand.getContext(), false, true), fe.title);
			            URL itemURL = new URL(ServiceHosts.url(fe.url + "/data"));
			            urlConnection = (HttpsURLConnection) itemURL.openConnection();
			            urlConnection.setConnectTimeout(30000);
			            urlConnection.setReadTimeout(30000);
			            urlConnection.setDoInput(true);
			            urlConnection.setUseCaches(false);
			            urlConnection.setAllowUserInteraction(false);
			            urlConnection.setRequestMethod("GET");
			            // Setup authorization			            
			            SugarSyncLoginDialog.TokenManager tokenManager = new SugarSyncLoginDialog.TokenManager(activity);
			            String auth = tokenManager.getAccessToken();
			            urlConnection.setRequestProperty("Authorization", auth);
		                if(tokenManager.hasError) {
		                	hasError = tokenManager.hasError;
		                	errorResId = tokenManager.errorRes;
		                	errorMessage = tokenManager.errorMessage;
		                	tokenManager.hasError = false;
		                	tokenManager.errorRes = 0;
		                	tokenManager.errorMessage = null;
		                }
						// Opening the stream creates or truncates the cache file before the status
						// is known, so an error reply still leaves an empty file behind.
						BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file));
			            try {
				            int statusCode = urlConnection.getResponseCode();
				        	if (statusCode >= 200 && statusCode <= 299) {
				        		InputStream in = new BufferedInputStream(urlConnection.getInputStream());
				            	// This is -1 when the server sends no length, and then no progress
				            	// is posted.
				            	int contentLength = urlConnection.getContentLength();
				            	int totalLength = 0;
				            	int percent = 0;
				            	int oldPercent = 0;
				            	byte buffer[] = new byte[4096];
				            	int length = 0;
				                while ( (length = in.read(buffer)) != -1) {
				                	// Cancellation is checked after each read and before the
				                	// write, so the bytes already written stay in the cache file.
				                	if (host.jobCancelled) {
			    						break;
			    					}            	
				                    bo.write(buffer, 0, length);
				                    if (contentLength > 0) {
				                    	// calculate progress
				                    	totalLength += length;
				                    	// The long cast keeps totalLength * 100 from overflowing
				                    	// an int past about 21 MB. For example, 1,500,000 of
				                    	// 3,000,000 bytes gives 50.
				                    	percent = (int) ((long) totalLength * 100 / contentLength);
				                    	// change progress bar status
				                    	if (percent > oldPercent) {
				                    		oldPercent = percent;
				                    		final int progress = percent;
				                    		host.runOnUiThread(new Runnable() {
				                    			public void run() {
				                    				host.setProgressPercent(progress);
				                    			}
				                    		});
				                    	}
				                    }
				                }
				                if (host.jobCancelled) {
						            // Clears the flag so the next job is not cancelled at once; no
						            // preview is opened.
						            host.jobCancelled = false;
				                } else {
				                	bo.flush();
				            		// iconType 2 opens the image preview; iconType 3 opens the PDF
				            		// preview only when that setting is enabled; everything else
				            		// goes to the generic file preview with a processing message.
				            		Intent i = new Intent();
				            		// 2: image, 3: PDF
				            		if (fe.iconType == 2) {								
				            			i.setClass(host, ActivityPreviewImages.class);
				            		} else if (SettingsDefaults.isPdfPreviewEnabled() && fe.iconType == 3) {
				            		 	i.setClass(host, ActivityPreviewFilesPDF.class);
				            		 	host.showProgressMessage(getResources().getString(R.string.label_processing));
				            		} else {				
				            			i.setClass(host, ActivityPreviewFiles.class);
				            			host.showProgressMessage(getResources().getString(R.string.label_processing));
				            		}
				            		i.putExtra("doc_type", "");
				            		i.putExtra("doc_title", fe.title);
				            		i.putExtra("path", file.getAbsolutePath());
				            		i.putExtra("type", "sugarsync");
				             		// If the fragment is no longer attached, this throws, and the
				             		// outer catch reports the exception.
				             		startActivity(i);
				                }
				            } else {
				            	setStatusError(urlConnection, statusCode);
				            }
				        } catch(ClientProtocolException e) {
				        	e.printStackTrace();
				        } catch(IOException e) {
				        	e.printStackTrace();
				        	hasError = true;
				        	errorResId = R.string.error_authorization_network;
				        	errorMessage = null;
				        } finally {
				        	try {
				        		// Closes the file whether or not the transfer succeeded; a failed
				        		// close is ignored.
				        		bo.close();
				        	} catch (IOException e) {
				        	}
				        }
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
				// Always runs, even when the job was cancelled before starting, so the progress
				// dialog is dismissed and any pending error is shown once and then reset.
				host.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						host.dismissProgress();
						if(hasError) {
							if(errorMessage == null) {
								host.showErrorRes(errorResId);
							} else {
								host.showErrorWithText(errorResId, errorMessage);
							}
							// reset error meta
							hasError = false;
			    			errorResId = 0;
			    			errorMessage = null;
						}
					}					 
				});
			}
		};		
		downloader.start();
	}
	
	/**
	 * Compares canonical paths so that "..", links or separators in the name cannot escape dir.
	 * For example, dir "/cache" and name "../x" resolve to "/x", which does not start with
	 * "/cache/". The trailing separator stops "/cache2/x" from passing as inside "/cache".
	 */
	private static File resolveDownloadFile(File dir, String name) throws IOException {
		File file = new File(dir, name);
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
	
	/**
	 * Does nothing in this class; reset is true when a folder is entered.
	 */
	protected void refresh(boolean reset) {
		
	}
	
	// Returns true if something was done.
	public boolean handleUpNavigation() {
		return false;
	}
	
	/**
	 * Keeps a reference to the caller's list instead of a copy, so changes to that list show up
	 * once the adapter is told its data changed.
	 */
	protected static class FileListAdapter extends BaseAdapter {
		
		private Context context;
		private List<FileEntry> items;
		
		public FileListAdapter(Context context, List<FileEntry> items) {
			this.context = context;
			this.items = items;
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int idx) {
			return items.get(idx);
		}
		
		/**
		 * Rows with iconType 1 are shown but cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int idx) {
			// 1: status entry
			return items.get(idx).iconType != 1;
		}

		@Override
		public View getView(int idx, View v, ViewGroup parent) {
			// A recycled row is updated through setters instead of being rebuilt; this relies on
			// every convertView being an ExplorerRowView made here.
			FileEntry fe = items.get(idx);			
			if (v == null) {
				v = new ExplorerRowView(context, fe.title, fe.iconType, fe.sizeInfo);
			} else {
				((ExplorerRowView)v).setName(fe.title);
				((ExplorerRowView)v).setDescription(fe.sizeInfo);
				((ExplorerRowView)v).setType(fe.iconType);
			}
			// A positive position value is used as an explicit icon override.
			if(fe.position > 0) {
				((ExplorerRowView)v).setIcon(fe.position);
			}
			return v;
		}

		@Override
		public long getItemId(int idx) {
			// The row index serves as the id, so ids are not stable when the list changes.
			return idx;
		}

	}
	
	/**
	 * A 4xx reply is shown as an HTTP error and a 5xx one as a SugarSync error, each with the
	 * server's message; any other code sets no error.
	 */
	private void setStatusError(HttpsURLConnection urlConnection, int statusCode) throws IOException {
		// Reading the response message can throw IOException, which goes to the caller's
		// network-error handling.
		if(statusCode >= 400 && statusCode <= 499) { // Client Error
			hasError = true;
			errorResId = R.string.error_http;
			errorMessage = urlConnection.getResponseMessage();
		} else if(statusCode >= 500 && statusCode <= 599) { // Server Error
			hasError = true;
			errorResId = R.string.error_sugarsync;
			errorMessage = urlConnection.getResponseMessage();
		}
	}

	/**
	 * The cancelled flag is volatile so a cancel() from another thread is seen by run; a
	 * subclass's run must poll it to actually stop.
	 */
	protected class CancelableThread extends Thread {

		protected volatile boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}
}
