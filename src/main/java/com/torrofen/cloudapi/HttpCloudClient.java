/*
 * Defines the shared HTTP plumbing for cloud providers that authenticate with a bearer token.
 * Subclasses supply the token and refresh logic, then call executeRequest for a response body or
 * downloadFile to stream a resource to disk. Both methods run on a worker thread, build a fresh
 * transport per attempt, and retry recursively after a 401 while a token refresh succeeds. Each
 * outcome reaches the caller's callback through handler posts rather than direct calls. The
 * threads list is shared with cancelPending, which interrupts the listed workers so their
 * transport reads or copy loops end with a CANCEL result.
 */
package com.torrofen.cloudapi;

import android.content.Context;

import com.torrofen.cloudapi.callback.Callback;
import com.torrofen.cloudapi.callback.Error;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.cloudapi.http.HttpTransport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public abstract class HttpCloudClient extends CloudProvider {

	/**
	 * Worker threads that cancelPending will interrupt. It is a Vector, so single add/remove calls
	 * are synchronized on the list itself. downloadFile removes the calling thread in its finally
	 * block when it finishes.
	 */
	protected List<Thread> threads = new Vector<Thread>();

	protected HttpCloudClient(AppConfig appConfig, Context context, String serviceName) {
		super(appConfig, context, serviceName);
	}

	@Override
	public void cancelPending() {
		// Vector's iterator is not synchronized. Holding the list's own monitor blocks add and
		// remove for the whole loop, which keeps the iteration free of
		// ConcurrentModificationException.
		synchronized (threads) {
			Iterator<Thread> iter = threads.iterator();
			while (iter.hasNext()) {
				iter.next().interrupt();
			}
		}
	}

	/**
	 * Maps a non-success status onto callback error kinds, using message as the error text; it
	 * posts only errors and leaves the final onResult to the caller.
	 */
	protected void handleHttpError(final int status, final Callback callback, final String message) {
		if (status == 401) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.AUTH, new CloudAuthException("HTTP error " + status + ": " + message));
				}
			});
		}
		if (status == 429) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.MANY_REQUESTS, new CloudException("HTTP error " + status + ": " + message));
				}
			});
		}
		// Covers the whole 5xx range, e.g. 503 is reported as Error.SERVER.
		if ((status >= 500) && (status <= 599)) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.SERVER, new CloudException("HTTP error " + status + ": " + message));
				}
			});
		}
		if (status != 200) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException("HTTP error " + status + ": " + message));
				}
			});
		}
	}

	protected abstract String getAccessToken();

	protected abstract boolean refreshAccessToken();

	/**
	 * Returns the response body for a 200, or null on any failure, cancellation or unreadable
	 * body. On 200 no OK result is posted, so the caller acts on the returned string. The attempt
	 * check allows retries while attempt is below 3: a first call with 0 can retry as 1, 2 and 3,
	 * and a 401 at attempt 3 ends with an AUTH error.
	 */
	protected String executeRequest(final String strUrl, final Callback callback, int attempt) {
		HttpTransport tr = transport.createTransport();
		tr.setTimeout(15000);
		tr.addHeader("Authorization", "Bearer " + getAccessToken());
		try {
			tr.open(strUrl);
		} catch (final IOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException(e));
					callback.onResult(Result.ERROR);
				}
			});
			tr.close();
			return null;
		}
		// Only the execute step is treated as cancellable; an interruption during open arrives as
		// an IOException and is reported as an error.
		try {
			tr.execute();
		} catch (InterruptedIOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(Result.CANCEL);
				}
			});
			tr.close();
			return null;
		}

		int status = tr.getStatusCode();
		String result = null;
		if (status == 200) {
			result = tr.getResponseMessage();
			tr.close();
			// A 200 with no readable body still counts as a failure, so the caller receives both
			// an error and null.
			if (result == null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onError(Error.ERROR, new CloudException("Can't read response"));
						callback.onResult(Result.ERROR);
					}
				});
			}
		} else {
			if (status == 401) {
				// Retry with a refreshed token, at most three times
				if (attempt < 3 && refreshAccessToken()) {
					// The current transport is closed before recursing, so each retry opens its
					// own connection with the newly refreshed token.
					tr.close();
					return executeRequest(strUrl, callback, attempt + 1);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onError(Error.AUTH, new CloudAuthException("Can't refresh access token"));
							callback.onResult(Result.ERROR);
						}
					});
					tr.close();
					return null;
				}
			}
			final String errorMessage = tr.getContentType();
			handleHttpError(status, callback, errorMessage);
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(Result.ERROR);
				}
			});
			tr.close();
		}
		return result;
	}

	/**
	 * Streams the response into file and reports progress, OK, CANCEL or ERROR through the
	 * callback. auth controls whether a bearer header is sent; without it a 401 is treated like
	 * any other error status instead of triggering a refresh.
	 */
	protected void downloadFile(final String strUrl, final File file, final ProgressCallback callback, int attempt, boolean auth) {
		HttpTransport tr = transport.createTransport();
		try {
			if (auth) {
				tr.addHeader("Authorization", "Bearer " + getAccessToken());
			}
			tr.open(strUrl);
			tr.execute();
			int status = tr.getStatusCode();
			if (status == 200) {
				int total = tr.getContentLength();
				FileOutputStream out = new FileOutputStream(file);
				try {
				InputStream is = tr.getInputStream();
				byte[] buffer = new byte[4 * 1024];
				int len = 0;
				int percent = 0;
				int bytesRead = 0;
				while ((len = is.read(buffer)) != -1) {
					// Checking and clearing the interrupt flag between 4 KB chunks lets
					// cancelPending stop a download that is still receiving data. The early return
					// still runs both finally blocks, closing the file and transport.
					if (Thread.interrupted()) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								callback.onResult(Result.CANCEL);
							}
						});
						return;
					}
					out.write(buffer, 0, len);
					bytesRead += len;
					// Progress is only reported when the server gives a positive content length;
					// otherwise the loop just copies.
					if (total > 0) {
						// The long cast keeps the product from overflowing int: 30,000,000 bytes
						// times 100 is 3,000,000,000, past the int maximum. With total 8192, the
						// first 4096-byte chunk gives 50.
						final int currProgress = (int) ((long) bytesRead * 100 / total);
						// Posting only on an increase limits progress calls to at most one per
						// whole percent.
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
					out.close();
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						callback.onResult(Result.OK);
					}
				});
			} else {
				if (auth && status == 401) {
					if (attempt < 3 && refreshAccessToken()) {
						// The nested call does its own status handling, file writing and callback
						// posting. This call then falls through to its own finally block.
						downloadFile(strUrl, file, callback, attempt + 1, true);
					} else {
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onError(Error.AUTH, new CloudAuthException("Can't refresh access token"));
								callback.onResult(Result.ERROR);
							}
						});
					}
				} else {
					final String errorMessage = tr.getContentType();
					handleHttpError(status, callback, errorMessage);
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onResult(Result.ERROR);
						}
					});
				}
			}
		} catch (InterruptedIOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onResult(Result.CANCEL);
				}
			});
		} catch (IOException e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.onError(Error.ERROR, new CloudException(e));
					callback.onResult(Result.ERROR);
				}
			});
		} finally {
			if (tr != null) {
				tr.close();
			}
			// Runs on every exit path, including cancellation and recursive retries, so the
			// finished thread is no longer interrupted by a later cancelPending.
			threads.remove(Thread.currentThread());
		}
	}

}
