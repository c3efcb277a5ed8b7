/*
 * Browses a Google Drive account through the Drive v2 REST API and downloads a chosen file for
 * preview. loadItems pages through the file list with nextPageToken. After an authorization
 * failure it gets a new access token once and asks for the same page again. Tapping a file runs
 * openItem, which streams the file into the cache directory on a CancellableThread and reports
 * progress to the host activity. It then opens a preview activity chosen by MIME type. Errors are
 * kept in the pendingError fields and shown on the UI thread after the worker ends.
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
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhandutils.ServiceHosts;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.happy2print.premium.R;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriveBrowserFragment extends ListFragment {
	
	/**
	 * Both filters start from the static values in CloudStorageFragment2 when the fragment is
	 * built. A saved state restored in onActivityCreated replaces them.
	 */
	protected int filterType = CloudStorageFragment2.filterIndex;
	protected String textFilter = CloudStorageFragment2.filterText;

	BaseActivity activity;
	
	String accessToken;
	String refreshToken;
	
	/**
	 * Drive treats "root" as the id of the top folder, so the first listing starts there.
	 */
	protected String currentDir = "root";
	protected String currentDirName = "/";
	protected ArrayList<FileEntry> files;
	protected ArrayList<FileEntry> folders;
	
	/**
	 * Holds the worker that is downloading. It is volatile because the worker clears it and the UI
	 * thread replaces it.
	 */
	public volatile DriveBrowserFragment.CancellableThread loader;
	
	/**
	 * Written by the worker thread and read and reset by the Runnable it posts to the UI thread.
	 * errorMessage, when set, adds detail to the errorMessageId text.
	 */
	boolean pendingError = false;
	int errorMessageId;
	String errorMessage = null;

	public static DriveBrowserFragment newInstance(int index, String accountName, String accessToken, String refreshToken, boolean tabletMode) {
		// The object built is a BackKeyHandler, a subclass of this fragment. Its tokens and
		// account travel in the arguments Bundle, so they survive re-creation.
		DriveBrowserFragment fragment = new BackKeyHandler();
		Bundle args = new Bundle();
		args.putInt("type", index);
		args.putString("account_name", accountName);
		args.putString("access_token", accessToken);
		args.putString("refresh_token", refreshToken);
		args.putBoolean("is_tablet", tabletMode);
		fragment.setArguments(args);		
		return fragment;
	}
	
	protected String getAccountName() {
		return getArguments().getString("account_name");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Reads the tokens from the arguments on every creation. A token refreshed later by
		// loadItems lasts only in this field and in what saveToken passes to the parent.
		accessToken = getArguments().getString("access_token");
		refreshToken = getArguments().getString("refresh_token");
		
		activity = (BaseActivity) getActivity();
		// The saved state restores the listing and the current folder, which avoids asking Drive
		// again after a configuration change.
		if (savedInstanceState != null) {
			files = savedInstanceState.getParcelableArrayList("file_list");
			folders = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getString("current_dir");
			currentDirName = savedInstanceState.getString("current_dir_name");
			filterType = savedInstanceState.getInt("m_filter");
			textFilter = savedInstanceState.getString("m_text_filter");
		}

	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelableArrayList("file_list", files);
		outState.putParcelableArrayList("folders_list", folders);
		outState.putString("current_dir", currentDir);
		outState.putString("current_dir_name", currentDirName);
		outState.putInt("m_filter", filterType);
		outState.putString("m_text_filter", textFilter);
	}
	
	
	/**
	 * Cancellation is cooperative. It only sets the thread's flag, and the download loop stops at
	 * its next check.
	 */
	public void cancelLoading() {
		if (loader != null && loader.isAlive()) {
			loader.cancel();
		}
	}

	protected void setLoading(boolean show) {
	}

	protected void setScanning(boolean show) {
		
		Activity hostActivity = getActivity();
		// The activity can be gone or finishing when a background task calls this. Touching its
		// views then would fail, so the call is ignored.
		if (hostActivity == null || hostActivity.isFinishing()) {
			return;
		}
		View v = hostActivity.findViewById(R.id.scanning);
		if (v != null) {
			v.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		
		// The position indexes files directly, so the adapter must show the same list in the same
		// order.
		FileEntry file = files.get(position);
		
		if (file.iconType == 9) {
			
			// Entries with iconType 9 go to canSelect, whose result is not used. It returns false
			// in this class.
			canSelect();
			
		} else if (file.iconType == 0) {
			
			// A folder entry's url holds its id, which becomes the parent for the next listing.
			// The name gets a trailing slash for display.
			currentDir = file.url;
			currentDirName = file.title + "/";
			setLoading(true);
			
		} else {
			openItem(file);
		}
	}
	
	private void openItem(final FileEntry item) {
		// Only one download runs at a time. The old thread is flagged and dropped before a new one
		// starts.
		if (loader != null && loader.isAlive()) {
			loader.cancel();
			loader = null;
		}
		activity.showCancelableProgressMode(getResources().getString(R.string.label_loading), 0);
		loader = new CancellableThread() {
			
			public void run() {
				
				String urlString = item.url;
				HttpTransportBase http = HttpTransportBase.createTransport(getActivity());
				try {
					
					// The same bearer token as loadItems is sent. This path does no token refresh,
					// so a 401 ends up in the HTTP error branch.
					http.setTimeout(15000);
					http.addHeader("Authorization", "Bearer " + accessToken);
					http.addHeader("User-Agent", PrintHand.getUserAgent());
					http.get(urlString);
			        http.logResponse();
					
			        if (http.isSuccess()) {

			        	String mimeType = http.getContentType();

						int totalBytesToRead = http.getResponseLength();
			        	// The Drive title becomes the local file name. resolveInDir rejects a
			        	// title that would leave the cache directory, and the IOException reaches
			        	// the catch below.
			        	File targetFile = resolveInDir(StorageUtils.getCacheDir(PrintHand.getContext(), false, true), item.title);
			        	BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(targetFile));
			        	try {
			        	
			        	InputStream inputStream = http.getResponseStream();
			        	int bytesRead = 0;
			        	int totalBytesRead = 0;
			        	byte[] buffer = new byte[4096];

			        	int localProgress = 0;
			        	// The loop stops on end of stream, on the dialog's cancel flag, or on this
			        	// thread's own cancel flag, whichever comes first.
			        	while ((bytesRead = inputStream.read(buffer)) != -1 && !activity.cancelRequested && !cancelled) {
			        		os.write(buffer, 0, bytesRead);
			        		totalBytesRead += bytesRead;
							// A length of zero or less means the size is unknown, so progress is
							// skipped. This also avoids dividing by zero.
							if (totalBytesToRead > 0) {
								// The long cast keeps totalBytesRead*100 from overflowing for
								// files over about 21 MB. For example, 2048 of 8192 bytes gives
								// 204800/8192 = 25.
								final int progress = (int) ((long) totalBytesRead * 100 / totalBytesToRead);
								// A percent is posted only when it rises, which limits the
								// download to about 100 UI updates.
								if (progress > localProgress) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											activity.setProgressPercent(progress);
										}
									});
									localProgress = progress;
								}
							}
			        	}
			        	} finally {
			        		os.close();
			        	}

			        	if (cancelled) {
			        		// A newer download has replaced this one; no preview is opened.
			        	} else if (activity.cancelRequested) {
			        		// Clears the user's cancel request so that it does not stop the next
			        		// download.
			        		activity.cancelRequested = false;

			        	} else {

			        		Intent intent = new Intent();
			        		// Images go to the image preview first. PDFs get the PDF viewer only
			        		// when that setting is on. Other files go to the V2 or the older file
			        		// preview.
			        		if (mimeType != null && mimeType.startsWith("image/")) {
			        			intent.setClass(activity, ActivityPreviewImages.class);
			        		} else if (SettingsDefaults.isPdfPreviewEnabled() && "application/pdf".equalsIgnoreCase(mimeType)) {
			        			intent.setClass(activity, ActivityPreviewFilesPDF.class);
			        		} else if (PrintHand.usePreviewV2) {
			        			intent.setAction("com.torrofen.printhand.action.printobject");
			        			intent.setData(Uri.fromFile(targetFile));
			        			intent.setClass(activity, ActivityPreviewV2.class);
			        		} else {
			        			intent.setClass(activity, ActivityPreviewFiles.class);
			        		}

			        		intent.putExtra("type", "google_docs");
			        		intent.putExtra("doc_title", item.title);
			        		intent.putExtra("doc_type", "Google Drive File");
			        		intent.putExtra("path", targetFile.getAbsolutePath());
			        		// A zero-length file is reported as a load error instead of being
			        		// opened.
			        		if (targetFile.length() > 0) {
			        			startActivity(intent);
			        		} else {
			        			pendingError = true;
			        			errorMessageId = R.string.error_cant_load_document;
			        		}

			        	}

			        } else {
						pendingError = true;
						errorMessageId = R.string.error_http;
						// The error text combines the status code and reason, for example "404.
						// Not Found".
						errorMessage = http.getStatusCode() + ". " + http.getResponseMessage();
			        }

			    } catch (Exception e) {
			    	e.printStackTrace();
					pendingError = true;
					errorMessageId = R.string.error_internal;
					errorMessage = e.getMessage();

			    } finally {
					if (http != null) {
						http.closeConnection();
					}
				}
				
				// A cancelled worker returns before clearing loader, because loader may already
				// point to the thread that replaced it.
				if (cancelled) {
					return;
				}
				loader = null;

				activity.runOnUiThread(new Runnable() {
					public void run() {
						activity.dismissProgress();
						if (pendingError) {
							if (errorMessage == null) {
								activity.showErrorRes(errorMessageId);
							} else {
								activity.showErrorWithText(errorMessageId, errorMessage);
								errorMessage = null;
							}
							pendingError = false;
						}
					}
				});
			}
		};
		loader.start();
		
	}
	
	public boolean canSelect() {
		return false;
	}

	/**
	 * Compares canonical paths, so "..", symbolic links and similar parts are resolved first.
	 * Adding the separator keeps a sibling such as "/cache2" from matching "/cache". A name that
	 * resolves to the directory itself, such as ".", is also rejected.
	 */
	private static File resolveInDir(File dir, String name) throws IOException {
		File target = new File(dir, name);
		String base = dir.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}
	
	
	/**
	 * Never returns null. Failures are added as FileEntry rows with empty url and size fields and
	 * an error message as the title. Rows already collected are kept.
	 */
	protected Vector<FileEntry> loadItems(String parentId) {
		
		Vector<FileEntry> items = new Vector<FileEntry>();
        
		HttpsURLConnection conn = null;

		String nextPageToken = null;
		// set after a token refresh so the same page is requested once more
		boolean refreshToken = false;
		try {
			do {
    			String apiQuery = "";

    			if (nextPageToken != null) {
    				apiQuery = "https://www.googleapis.com/drive/v2/files?pageToken=" + nextPageToken + "&";
    			} else {
	    			apiQuery = "https://www.googleapis.com/drive/v2/files?";
    			}
    			// The title filter and the type filter go into the server query. The title is
    			// checked again on the client, without regard to case, below.
    			apiQuery += buildQuery(parentId, filterType, textFilter);
    			apiQuery += "&maxResults=500&fields=items(downloadUrl%2CexportLinks%2Cid%2Clabels%2Ftrashed%2CmimeType%2Cparents(id%2CisRoot)%2Ctitle)%2CnextPageToken";
    			URL googleApi = new URL(ServiceHosts.url(apiQuery));
    			conn = (HttpsURLConnection) (googleApi.openConnection());
    			conn.setConnectTimeout(15000);
    			conn.setReadTimeout(15000);
    			conn.setDoInput(true);
    			conn.setUseCaches(false);
    			conn.setAllowUserInteraction(false);
    			conn.setRequestMethod("GET");
    			conn.setRequestProperty("Authorization", "Bearer " + accessToken);
    			conn.setRequestProperty("Content-Type", "application/json");
    			conn.setRequestProperty("Accept-Encoding", "gzip");
				conn.setRequestProperty("User-Agent", PrintHand.getUserAgent()+" (gzip)");
    			
    			int responseCode = conn.getResponseCode();
    			if (responseCode == HttpsURLConnection.HTTP_OK) {
    			
					StringBuilder response = new StringBuilder();
					
					// Reads the body as gzip only, which matches the Accept-Encoding header sent
					// above.
					GZIPInputStream gzipIStream = new GZIPInputStream(conn.getInputStream());
					BufferedReader rd = new BufferedReader(new InputStreamReader(gzipIStream));
					String line;
					try {
						while ((line = rd.readLine()) != null) {
							response.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
	                    try {
	                    	gzipIStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					JSONObject jsonResponse = new JSONObject(response.toString());
					JSONArray jsonItems = jsonResponse.getJSONArray("items");
					for (int i = 0; i < jsonItems.length(); i ++) {
						JSONObject jsonFile = jsonItems.getJSONObject(i);
						JSONObject jsonLabels = jsonFile.getJSONObject("labels");
						// org.json's getString turns the boolean trashed label into "false" or
						// "true", so trashed files are skipped.
						if ("false".equals(jsonLabels.getString("trashed"))) {
							if (textFilter == null || textFilter.length() == 0 ||
									jsonFile.getString("title").toLowerCase().contains(textFilter.toLowerCase())) {
								items.add(new FileEntry(jsonFile));
							}
						}
					}
					try {
						// The last page has no nextPageToken. The JSONException this throws sets
						// the token to null and ends the loop.
						nextPageToken = jsonResponse.getString("nextPageToken");
					} catch (JSONException e) {
						nextPageToken = null;
					}
					refreshToken = false;

    			} else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED ||
    					"Token expired".equalsIgnoreCase(conn.getResponseMessage())) {
    				// A second authorization failure in a row, right after a refresh, is reported
    				// as an error row and ends the listing.
    				if (refreshToken) {
    					items.add(new FileEntry("",  activity.getResources().getString(R.string.label_error) + " " + responseCode + ": " + conn.getResponseMessage(), ""));
    					break;
    				}

    				// Without a stored refresh token, the cached Google token is invalidated and a
    				// new drive.readonly token is fetched. Otherwise the stored refresh token gets
    				// a new access token.
    				if (this.refreshToken == null) {
			    		GoogleAuthUtil.invalidateToken(activity, accessToken);
    					accessToken = GoogleAuthUtil.getToken(activity, getAccountName(), "https%3A%2F%2Fwww.googleapis.com%2Fauth%2Fdrive.readonly");
			    	} else {
			    		accessToken = CloudAuthUtils.refreshAccessToken(this.refreshToken, activity);
			    	}
    				saveToken(accessToken);
    				// nextPageToken stays unchanged, so the while condition repeats the same page
    				// with the new token.
    				refreshToken = true;

    			} else {
    				items.add(new FileEntry("",  activity.getResources().getString(R.string.label_error) + " " + responseCode + ": " + conn.getResponseMessage(), ""));
					// Any other status adds one error row and ends paging, so later pages are not
					// requested.
					nextPageToken = null;
					refreshToken = false;
    			}
    			
			} while (nextPageToken != null || refreshToken);
		} catch (Exception e) {
			items.add(new FileEntry("",  activity.getResources().getString(R.string.error_network), ""));
			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return items;
	}

	private void saveToken(String accessToken) {
		CloudStorageFragment2 cloudStorageFragment2 = (CloudStorageFragment2) getParentFragment();
		if (cloudStorageFragment2 != null) {
			cloudStorageFragment2.saveAccessToken(accessToken);
		}
	}

	/**
	 * A text search takes precedence over the folder. With text, the search covers all non-folder
	 * files, and the parent restriction is left out. With filterType 0 and no text, the query is
	 * q=('root'+in+parents) when parentId is "root". With filterType 1 or 2 and no text, join
	 * stays empty, so the type condition is the whole query and covers the full drive.
	 */
	private String buildQuery(String parentId, int filterType, String query) throws UnsupportedEncodingException {
    	String apiQuery = "q=";
   		String join = "";
   		if (query != null && query.length() > 0) {
   			// Only the user's text is URL-encoded here. parentId is inserted as it is.
   			apiQuery += "(mimeType+!%3D+'application%2Fvnd.google-apps.folder'+and+fullText+contains+'" + URLEncoder.encode(query, "UTF-8") + "')";
			join = "+and+";
		} else if (filterType == 0) {
    		apiQuery += "('" + parentId + "'+in+parents)";
    	}
		if (filterType == 1) {
    		apiQuery += join + "(mimeType+%3D+'application%2Fvnd.google-apps.drawing'+or+mimeType+%3D+'application%2Fvnd.google-apps.photo'+or+mimeType+contains+'image')";
		} else if (filterType == 2) {
    		apiQuery += join + "(mimeType+%3D+'application%2Fpdf'+or+mimeType+%3D+'application%2Fmsword'+or+mimeType+contains+'document'+or+mimeType+%3D+'application%2Fvnd.ms-excel'+and+mimeType+!%3D+'application%2Fvnd.google-apps.form'+or+mimeType+contains+'sheet'+or+mimeType+%3D+'text%2Fplain'+or+mimeType+%3D+'application%2Fvnd.ms-powerpoint'or+mimeType+contains+'presentation')";
		}
		return apiQuery;
	}

	protected class CancellableThread extends Thread {
		
		/**
		 * Volatile, so a cancel() call on the UI thread is seen by the running loop without
		 * locking.
		 */
		protected volatile boolean cancelled;
		
		public void cancel() {
			cancelled = true;
		}
		
	}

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
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows with iconType 1 are shown but cannot be tapped.
			return items.get(position).iconType != 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FileEntry item = items.get(position);
			ExplorerRowView view;
			// A recycled row is updated in place, not rebuilt. This assumes every row this adapter
			// makes is an ExplorerRowView.
			if (convertView == null) {
				view = new ExplorerRowView(context, item.title, item.iconType, item.sizeInfo);
			} else {
				view = (ExplorerRowView) convertView;
				view.setName(item.title);
				view.setDescription(item.sizeInfo);
				view.setType(item.iconType);
			}
			return view;
		}

	}

}
