/*
 * OneDrive client built on HttpCloudClient. Tokens are kept in preferences under
 * microsoft_access_token and microsoft_refresh_token: they are stored when the sign-in activity
 * returns and replaced whenever refreshAccessToken succeeds. Listing and downloading each run on a
 * new thread added to threads, and results reach callbacks through handler posts. Items are
 * addressed by item id, except the root, which is recognised by the path "/".
 */
package com.torrofen.cloudapi.onedrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.HttpCloudClient;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveService extends HttpCloudClient {

	public OneDriveService(AppConfig appConfig, Context context) {
		super(appConfig, context, "onedrive");
	}

	@Override
	public CloudFile getRoot() {
		// The root has path "/" and no item id; listChildren checks that path to choose the root
		// children URL.
		return new OneDriveFile("", "/", OneDriveFile.Type.FOLDER, null);
	}

	@Override
	public boolean isAuthorized() {
		// Only the refresh token is checked, because refreshAccessToken can obtain a new access
		// token from it.
		return preferences.getString("microsoft_refresh_token", null) != null;
	}

	@Override
	public void logout() {
		preferences
				.edit()
				.remove("microsoft_refresh_token")
				.remove("microsoft_access_token")
				.commit();
		// Also clears the sign-in page's cookies, so a later sign-in starts without that page's
		// stored cookies.
		new OneDriveAuth(context, transport, credentials).clearCookies();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Tokens are stored only for this request code with RESULT_OK; any other result leaves
		// preferences unchanged.
		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				preferences
						.edit()
						.putString("microsoft_access_token", data.getStringExtra("access_token"))
						.putString("microsoft_refresh_token", data.getStringExtra("refresh_token"))
						.commit();
			}
		}
	}

	@Override
	public void listFiles(final CloudFile file, final FileCallback callback) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				listChildren(file, callback);
				// The thread removes itself from threads once listChildren returns, whatever the
				// outcome.
				threads.remove(Thread.currentThread());
			}

		});
		threads.add(thread);
		thread.start();
	}

	@Override
	public void download(final CloudFile cloudFile, final File file, final ProgressCallback callback) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (!cloudFile.isFile()) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
							callback.onResult(Result.ERROR);
						}

					});
					threads.remove(Thread.currentThread());
					return;
				}
				// Thread.interrupted also clears the interrupt flag; a cancel that arrives before
				// the request reports CANCEL without an error.
				if (Thread.interrupted()) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							callback.onResult(Result.CANCEL);
						}

					});
					threads.remove(Thread.currentThread());
					return;
				}
				try {
					OneDriveFile driveFile = (OneDriveFile) cloudFile;
					String requestUrl = String.format("https://api.onedrive.com/v1.0/drive/items/%1$s/content", URLEncoder.encode(driveFile.getItemId(), "UTF-8"));
					downloadFile(requestUrl, file, callback, 0, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		});
		threads.add(thread);
		thread.start();
	}
	
	@Override
	public String getAccountName() {
		return context.getString(R.string.cloudapi_onedrive);
	}

	/**
	 * Requests the id, name and folder fields for each child, then posts one onFile per item
	 * followed by onResult(OK), in order on the handler. A non-folder argument or unparsable JSON
	 * posts onError followed by onResult(ERROR).
	 */
	private void listChildren(final CloudFile cloudFile, final FileCallback callback) {
		if (!cloudFile.isFolder()) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException(new IllegalArgumentException()));
					callback.onResult(Result.ERROR);
				}

			});
			return;
		}
		String response = null;
		try {
			OneDriveFile file = (OneDriveFile) cloudFile;
			if ("/".equals(file.getPath())) {
				String requestUrl = "https://api.onedrive.com/v1.0/drive/root:/:/children?select=id,name,folder";
				response = executeRequest(requestUrl, callback, 0);
			} else {
				String requestUrl = String.format("https://api.onedrive.com/v1.0/drive/items/%1$s/children?select=id,name,folder", URLEncoder.encode(file.getItemId(), "UTF-8"));
				response = executeRequest(requestUrl, callback, 0);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// A null response ends the listing here, with no further callback from this method.
		if (response == null) {
			return;
		}
		try {
			JSONObject responseObj = new JSONObject(response);
			JSONArray files = responseObj.getJSONArray("value");
			if (files != null) {
				for (int i = 0; i < files.length(); i++) {
					JSONObject item = files.getJSONObject(i);
					String name = item.getString("name");
					String itemId = item.getString("id");
					boolean isFolder = false;
					try {
						// getJSONObject throws when the key is absent, so only items that carry a
						// folder object count as folders.
						JSONObject folder = item.getJSONObject("folder");
						if (folder != null) {
							isFolder = true;
						}
					} catch (JSONException e) {
						// no "folder" entry: the item is a plain file
					}
					if (isFolder) {
						// Child paths extend the parent's path: inside "/Docs/", a folder "Work"
						// becomes "/Docs/Work/" and a file "a.txt" becomes "/Docs/a.txt".
						final CloudFile f = new OneDriveFile(name, cloudFile.getPath() + name + '/', CloudFile.Type.FOLDER, itemId);
						handler.post(new Runnable() {

							@Override
							public void run() {
								callback.onFile(f);
							}

						});
					} else {
						final CloudFile f = new OneDriveFile(name, cloudFile.getPath() + name, CloudFile.Type.FILE, itemId);
						handler.post(new Runnable() {

							@Override
							public void run() {
								callback.onFile(f);
							}

						});
					}
				}
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onResult(Result.OK);
				}

			});
		} catch (final JSONException e) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException(e));
					callback.onResult(Result.ERROR);
				}

			});
		}
	}

	@Override
	protected String getAccessToken() {
		return preferences.getString("microsoft_access_token", null);
	}
	
	private String getRefreshToken() {
		return preferences.getString("microsoft_refresh_token", null);
	}

	@Override
	protected boolean refreshAccessToken() {
		// Both tokens are replaced on success, because the token reply carries a new refresh token
		// as well; a null result returns false and keeps the stored tokens.
		Pair<String, String> result = new OneDriveAuth(context, transport, credentials).refreshToken(getRefreshToken());
		if (result != null) {
			preferences
					.edit()
					.putString("microsoft_access_token", result.first)
					.putString("microsoft_refresh_token", result.second)
					.commit();
			return true;
		}
		return false;
	}

}
