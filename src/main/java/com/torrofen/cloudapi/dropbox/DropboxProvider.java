/*
 * Lists folders and downloads files from Dropbox for CloudProvider callers. Each call starts a new
 * thread and registers it in threads, so cancelPending can interrupt it, and each request builds a
 * client from the token that onActivityResult saved in preferences. Every callback is posted to
 * handler, so callbacks arrive on that handler's thread in posting order: onFile for each entry or
 * onProgress for each new percent, then onResult, with onError directly before an ERROR result.
 * Each worker removes itself from threads when it exits, and logout removes the stored token,
 * after which isAuthorized returns false.
 */
package com.torrofen.cloudapi.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.CloudFile;
import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.cloudapi.R;
import com.torrofen.cloudapi.callback.Callback;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.FileCallback;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Vector;

/**
 * Dropbox client on the Dropbox SDK. The access token is kept in preferences, work runs on its
 * own threads, and every callback is posted through handler.
 */
public class DropboxProvider extends CloudProvider {

	/**
	 * Threads that cancelPending interrupts.
	 */
	private List<Thread> threads = new Vector<Thread>();

	public DropboxProvider(AppConfig credentials, Context context) {
		super(credentials, context, "dropbox");
	}

	@Override
	public CloudFile getRoot() {
		// Path "/" is the base that listFiles appends every child name to.
		return new CloudFile("", "/", CloudFile.Type.FOLDER);
	}

	@Override
	public void cancelPending() {
		// Iterates a copy, because finishing threads remove themselves from the list at the same
		// time. interrupt only sets a flag, which the workers check between pages or chunks.
		for (Thread thread : threads.toArray(new Thread[0])) {
			thread.interrupt();
		}
	}

	@Override
	public void listFiles(final CloudFile folder, final FileCallback callback) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A non-folder is rejected before any network call. postError also posts
					// Result.ERROR, so the return keeps a second result from being posted.
					if (!folder.isFolder()) {
						postError(callback, Error.ERROR, new CloudException(new IllegalArgumentException()));
						return;
					}
					DbxClientV2 client = getClient();
					ListFolderResult result = client.files().listFolder(toDropboxPath(folder.getPath()));
					while (true) {
						for (Metadata entry : result.getEntries()) {
							if (entry instanceof FolderMetadata) {
								// A child path is the parent path plus the name, e.g. "/Docs/" +
								// "a" + '/' gives "/Docs/a/". Files get no trailing slash, and
								// entries that are neither folder nor file metadata are skipped.
								postFile(callback, new CloudFile(entry.getName(), folder.getPath() + entry.getName() + '/', CloudFile.Type.FOLDER));
							} else if (entry instanceof FileMetadata) {
								postFile(callback, new CloudFile(entry.getName(), folder.getPath() + entry.getName(), CloudFile.Type.FILE));
							}
						}
						if (!result.getHasMore()) {
							break;
						}
						// The interrupt check runs only before another page is fetched. A cancel
						// during the last page therefore still ends with OK, because the loop
						// breaks first.
						if (Thread.interrupted()) {
							postResult(callback, Result.CANCEL);
							return;
						}
						result = client.files().listFolderContinue(result.getCursor());
					}
					postResult(callback, Result.OK);
				} catch (DbxException e) {
					postError(callback, e);
				} finally {
					// Runs on every exit, returns included, so threads holds only workers that are
					// still running.
					threads.remove(Thread.currentThread());
				}
			}

		});
		// The thread is added before it starts, so its own removal in finally always comes after
		// the add.
		threads.add(thread);
		thread.start();
	}

	@Override
	public void download(final CloudFile cloudFile, final File file, final ProgressCallback callback) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!cloudFile.isFile()) {
						postError(callback, Error.ERROR, new CloudException(new IllegalArgumentException()));
						return;
					}
					DbxDownloader<FileMetadata> downloader = getClient().files().download(toDropboxPath(cloudFile.getPath()));
					// total is the size from Dropbox's file metadata; a size of 0 turns progress
					// reports off.
					long total = downloader.getResult().getSize();
					InputStream in = downloader.getInputStream();
					FileOutputStream out;
					try {
						out = new FileOutputStream(file);
					} catch (IOException e) {
						// The finally below has not been entered yet, so the download is closed
						// here before the exception reaches the IOException handler.
						downloader.close();
						throw e;
					}
					try {
						byte[] buffer = new byte[4 * 1024];
						int len;
						int percent = 0;
						long bytesRead = 0;
						while ((len = in.read(buffer)) != -1) {
							// Checked once per chunk, so a cancel takes effect between reads.
							if (Thread.interrupted()) {
								postResult(callback, Result.CANCEL);
								return;
							}
							out.write(buffer, 0, len);
							bytesRead += len;
							if (total > 0) {
								// Percent of bytes copied, e.g. 2048 of 8192 bytes gives 25.
								// bytesRead is a long, so multiplying by 100 does not overflow for
								// large files.
								final int currProgress = (int) (bytesRead * 100 / total);
								// Only a rise in percent is posted, so the many 4 KB chunks of a
								// large file do not repeat the same value.
								if (currProgress > percent) {
									percent = currProgress;
									handler.post(new Runnable() {

										@Override
										public void run() {
											callback.onProgress(currProgress);
										}

									});
								}
							}
						}
					} finally {
						// Closes both the local file and the download on every exit from the copy
						// loop, including a cancel.
						out.close();
						downloader.close();
					}
					// Reached only after the whole stream has been copied and both streams have
					// closed.
					postResult(callback, Result.OK);
				} catch (DbxException e) {
					postError(callback, e);
				} catch (IOException e) {
					postError(callback, Error.ERROR, new CloudException(e));
				} finally {
					threads.remove(Thread.currentThread());
				}
			}

		});
		threads.add(thread);
		thread.start();
	}

	@Override
	public String getAccountName() {
		return context.getString(R.string.cloudapi_dropbox);
	}

	@Override
	public boolean isAuthorized() {
		// Checks only that a token is stored; Dropbox rejects a bad token only when a request is
		// made, which then reports Error.AUTH.
		return getAccessToken() != null;
	}

	@Override
	public void logout() {
		preferences.edit().remove("dropbox_access_token").commit();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 11 is handled. A result other than OK leaves the stored token untouched.
		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			// data is dereferenced here, so an OK result must carry an intent; its access_token
			// extra becomes the stored token.
			preferences.edit().putString("dropbox_access_token", data.getStringExtra("access_token")).commit();
		}
	}

	private String getAccessToken() {
		return preferences.getString("dropbox_access_token", null);
	}

	private DbxClientV2 getClient() {
		// A new client is built for each operation, so a token saved or removed in between takes
		// effect on the next call. The package name identifies the app to Dropbox.
		DbxRequestConfig config = DbxRequestConfig.newBuilder(context.getPackageName()).build();
		return new DbxClientV2(config, getAccessToken(), DropboxAuth.host());
	}

	/**
	 * Dropbox names the root "" and folders without a trailing '/'.
	 */
	private static String toDropboxPath(String path) {
		// E.g. "/Docs/" becomes "/Docs", and "/" becomes the empty root path.
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	private void postFile(final FileCallback callback, final CloudFile file) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onFile(file);
			}

		});
	}

	private void postResult(final Callback callback, final Result result) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onResult(result);
			}

		});
	}

	/**
	 * onError and onResult(ERROR) run in the same posted runnable, so the callback always receives
	 * them back to back.
	 */
	private void postError(final Callback callback, final Error error, final CloudException exception) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				callback.onError(error, exception);
				callback.onResult(Result.ERROR);
			}

		});
	}

	/**
	 * Maps the SDK's exception classes onto Error kinds. Only an invalid token becomes a
	 * CloudAuthException, which carries the message rather than the cause.
	 */
	private void postError(Callback callback, DbxException e) {
		if (e instanceof InvalidAccessTokenException) {
			postError(callback, Error.AUTH, new CloudAuthException(e.getMessage()));
		} else if (e instanceof RateLimitException) {
			postError(callback, Error.MANY_REQUESTS, new CloudException(e));
		} else if (e instanceof ServerException) {
			postError(callback, Error.SERVER, new CloudException(e));
		} else {
			postError(callback, Error.ERROR, new CloudException(e));
		}
	}

}
