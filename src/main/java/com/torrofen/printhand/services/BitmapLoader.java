/*
 * Decodes images from app resources, the media store, content URIs, files, assets and downloads
 * into ARGB_8888 bitmaps, and runs thumbnail loads on one background worker thread.
 * loadResourceUrgent and loadResourceDeferred queue a LoadTask. The worker pops it, runs execute,
 * records success or the caught exception in the task's LoadResult, then calls deliver, which
 * passes the result to the callback on that worker thread. Each decoder clears memory and decodes,
 * then allocates a probe bitmap so that low memory raises OutOfMemoryError. It makes up to three
 * attempts, doubling the sample size after each failure. scaleBitmap crops and scales thumbnails
 * and recycles its input.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Images;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.PrintersManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class BitmapLoader {

	/**
	 * Edge of a square thumbnail in pixels: 70 density-independent units times
	 * ServiceLocator.density, truncated. For example, 70 × 1.5 = 105. It is computed once, from
	 * whatever density holds when the class initializes.
	 */
	public static int thumbnailSize = (int) (70f * ServiceLocator.density);

	/**
	 * Volatile because a dying worker replaces it with a successor, and each enqueue call reads
	 * the field again so new tasks reach the live thread.
	 */
	protected volatile WorkerThread worker = new WorkerThread();
	/**
	 * A dying worker starts a successor only while this is false.
	 */
	protected volatile boolean running;

	/**
	 * Set by downloadImage to the host whose certificate was not trusted, null when none was
	 * refused; the caller may then offer to trust that host's certificates
	 * (PrintersManager.trustOverride) and load again.
	 */
	public volatile String rejectedCertificateHost;

	/**
	 * success is true only when execute returned without throwing, and error then stays null.
	 * bitmap may still be null, because the decoders return null instead of throwing.
	 */
	public static final class LoadResult {
		public boolean success;
		public Bitmap bitmap;
		public Exception error;
	}
	
	/**
	 * onResult runs on the worker thread, not the UI thread.
	 */
	public static abstract class ResultCallback {
		public abstract void onResult(LoadResult result);
	}

	protected abstract class LoadTask {

		protected LoadResult result = new LoadResult();

		private boolean urgent;

		/**
		 * Holds the constructor's resourceId, which the loaders pass on as a media-store image id.
		 */
		protected int requestId;

		protected Activity activity;
		protected ResultCallback callback;

		protected LoadTask(boolean urgent, int resourceId, Activity activity, ResultCallback callback) {
			this.urgent = urgent;
			this.requestId = resourceId;
			this.activity = activity;
			this.callback = callback;
		}

		/**
		 * Called after execute whether it succeeded or threw. An exception thrown from here
		 * escapes the per-task catch and ends the worker.
		 */
		final void finish() {
			deliver();
		}

		protected abstract void execute() throws Exception;

		protected abstract void deliver();

	}

	protected class WorkerThread extends Thread {

		/**
		 * Guarded by the thread's monitor; the worker always takes the last element. Urgent tasks
		 * are appended, so they run newest first. Deferred tasks go to the front and run oldest
		 * first, after every urgent task then waiting. Example: deferred A, deferred B, urgent C
		 * and urgent D give [B, A, C, D], which run as D, C, A, B.
		 */
		private ArrayList<LoadTask> queue = ListFactory.newArrayList();

		public void run() {
			LoadTask task;
			boolean completed = false;
			try {
				for(;;) {
					synchronized (this) {
						if (queue.size() == 0) {
							try {
								// Woken by enqueue's notifyAll. An interrupt while idle ends the
								// thread without a handover.
								wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						// Re-checked because wait can return without a task having been added.
						if (queue.size() == 0) {
							continue;
						}
						task = queue.get(queue.size() - 1);
						queue.remove(queue.size() - 1);
					}
					task.result.success = false;
					// Only Exception is caught per task. An Error such as OutOfMemoryError from
					// execute leaves through the outer catch and stops this worker.
					try {
						task.execute();
						task.result.success = true;
					} catch (Exception e) {
						task.result.error = e;
					}
					task.finish();
				}
			} catch (Throwable e) {
				// hand the pending queue over to a fresh worker before dying
				if (!completed) {
					if (!running) {
						WorkerThread next = new WorkerThread();
						// The successor takes this same list object, so the tasks still waiting,
						// minus the one that failed, run on it.
						next.queue = queue;
						worker = next;
						next.start();
					}
				}
				// Rethrown after the handover, so this thread still ends with the original error.
				throw e;
			}
		}

		void enqueue(LoadTask task) {
			synchronized (this) {
				if (task.urgent) {
					queue.add(task);
				} else {
					queue.add(0, task);
				}
				notifyAll();
			}
		}

	}

	public BitmapLoader() {
		// Priority NORM_PRIORITY − 1 = 4. The thread starts at once, so tasks can be queued right
		// after construction.
		worker.setPriority(Thread.NORM_PRIORITY - 1);
		worker.start();
	}

	/**
	 * Appended, so it runs before everything already queued. execute decodes the whole media image
	 * at full size through loadThumbnail. A null activity means the callback is skipped and the
	 * result is dropped.
	 */
	public void loadResourceUrgent(final int imageId, final Activity activity, final ResultCallback callback) {
		LoadTask task = new LoadTask(true, imageId, activity, callback) {
			protected void execute() throws Exception {
				result.bitmap = loadThumbnail(requestId, activity);
			}

			protected void deliver() {
				if (activity != null) {
					callback.onResult(result);
				}
			}
		};
		worker.enqueue(task);
	}
	
	/**
	 * Put at the front of the queue, so it runs after everything already waiting. execute goes
	 * through loadMediaThumbnail's fallbacks and yields a square of thumbnailSize.
	 */
	public void loadResourceDeferred(final int imageId, final Activity activity, final ResultCallback callback) {
		LoadTask task = new LoadTask(false, imageId, activity, callback) {
			protected void execute() throws Exception {
				result.bitmap = loadMediaThumbnail(requestId, activity);
			}

			protected void deliver() {
				if (activity != null) {
					callback.onResult(result);
				}
			}
		};
		worker.enqueue(task);
	}

	/**
	 * Tries up to three decodes, at sample sizes 1, 2 and 4. After the first OutOfMemoryError it
	 * only retries. After the second it also calls releaseExternalMemory once. A third failure
	 * returns null.
	 */
	public Bitmap decodeResource(int id, Resources resources) {
		Bitmap bitmap = null;
		boolean cache_cleared = false;
		for (int i = 0; i < 3; i++) {
			try {
				ServiceLocator.clearMemory();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inDither = false;
				if (i > 0) {
					options.inSampleSize = 1 << i;
				}
				bitmap = BitmapFactory.decodeResource(resources, id, options);
				// An OutOfMemoryError from the probe lands in the catch below, which recycles the
				// bitmap just decoded before retrying smaller.
				probeMemory();
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (!cache_cleared && i > 0) {
					ServiceLocator.releaseExternalMemory();
					cache_cleared = true;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Both requested dimensions are 0, so the bounds pass is skipped and sampling starts at full
	 * size, growing only on retries.
	 */
	public Bitmap loadThumbnail(long id, Context context) {
		Bitmap bitmap = decodeMediaImage(id, context, null, 0, 0);
		return bitmap;
	}

	/**
	 * open bitmap, resample on the fly if required
	 * 
	 * @return bitmap, or null if image could not be decode (or if memory is low)
	 */
	public Bitmap decodeMediaImage(long id, Context context, int[] outSize, int reqWidth, int reqHeight) {
		Uri uri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, "" + id);

		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// find size without actual data loading
		if (reqWidth != 0 && reqHeight != 0) {
			try {
				options.inJustDecodeBounds = true;
				InputStream in = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(in, null, options);
				if (outSize != null && outSize.length == 2) {
					outSize[0] = options.outWidth;
					outSize[1] = options.outHeight;
				}
				options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// decode data, retrying if out of memory
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// Must be reset, because the bounds pass left it true, and a decode with it set returns no
		// bitmap.
		options.inJustDecodeBounds = false;
		options.inDither = false;
		boolean cache_cleared = false;
		for (int i = 0; i < 3; i++) {
			try {
				ServiceLocator.clearMemory();
				if (i > 0) {
					// Doubles from the bounds-pass value: a base of 4 becomes 8, then 16. Without
					// a bounds pass, the 0 default becomes 2, then 4.
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}
				InputStream in = context.getContentResolver().openInputStream(uri);
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				probeMemory();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				// I/O failures are not retried, and the bitmap is returned as it stands.
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (!cache_cleared && i > 0) {
					ServiceLocator.releaseExternalMemory();
					cache_cleared = true;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Same two-pass decode as decodeMediaImage, but reads any content URI through the given
	 * Context's resolver.
	 */
	public Bitmap decodeUriImage(Uri uri, Context context, int[] outSize, int reqWidth, int reqHeight) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// find size without actual data loading
		if (reqWidth != 0 && reqHeight != 0) {
			try {
				options.inJustDecodeBounds = true;
				InputStream in = context.getContentResolver().openInputStream(uri);
				BitmapFactory.decodeStream(in, null, options);
				if (outSize != null && outSize.length == 2) {
					outSize[0] = options.outWidth;
					outSize[1] = options.outHeight;
				}
				options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// decode data, retrying if out of memory
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		boolean cache_cleared = false;
		for (int i = 0; i < 3; i++) {
			try {
				ServiceLocator.clearMemory();
				if (i > 0) {
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}
				InputStream in = context.getContentResolver().openInputStream(uri);
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				probeMemory();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (!cache_cleared && i > 0) {
					ServiceLocator.releaseExternalMemory();
					cache_cleared = true;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Same two-pass decode, read from a file path. A missing file makes both passes fail with
	 * IOException, so the method returns null.
	 */
	public Bitmap decodeFileImage(String path, int[] outSize, int reqWidth, int reqHeight) {
		File file = new File(path);
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		// find size without actual data loading
		if (reqWidth != 0 && reqHeight != 0) {
			try {
				options.inJustDecodeBounds = true;
				InputStream in = new FileInputStream(file);
				BitmapFactory.decodeStream(in, null, options);
				if (outSize != null && outSize.length == 2) {
					outSize[0] = options.outWidth;
					outSize[1] = options.outHeight;
				}
				options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// decode data, retrying if out of memory
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		boolean cache_cleared = false;
		for (int i = 0; i < 3; i++) {
			try {
				ServiceLocator.clearMemory();
				if (i > 0) {
					options.inSampleSize = Math.max(options.inSampleSize, 1) * 2;
				}
				InputStream in = new FileInputStream(file);
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				probeMemory();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (!cache_cleared && i > 0) {
					ServiceLocator.releaseExternalMemory();
					cache_cleared = true;
				}
			}
		}
		return bitmap;
	}

	/**
	 * Downloads an image into the cache folder and decodes it like decodeFileImage. Returns null
	 * when the download or the decoding fails.
	 */
	public Bitmap downloadImage(String url, int[] outSize, int reqWidth, int reqHeight) {
		// Cleared first so that a value left by an earlier call never describes this one.
		rejectedCertificateHost = null;
		File file = null;
		try {
			// Temporary file in the app cache directory. The finally below deletes it on every
			// path.
			file = File.createTempFile("download", null, PrintHand.getContext().getCacheDir());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (PrintersManager.trustOverride.contains(Uri.parse(url).getHost()) && connection instanceof HttpsURLConnection) {
				TrustManager[] trustAll = new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}
				} };
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustAll, new SecureRandom());
				((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
			}
			try {
				InputStream in = connection.getInputStream();
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int count;
						while ((count = in.read(buffer)) != -1) {
							out.write(buffer, 0, count);
						}
					} finally {
						out.close();
					}
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			// Decoding finishes inside the try, so the file is deleted only after the bitmap has
			// been built from it.
			return decodeFileImage(file.getAbsolutePath(), outSize, reqWidth, reqHeight);
		} catch (SSLHandshakeException e) {
			// This catch must precede the IOException one, since SSLHandshakeException is a
			// subclass of it.
			e.printStackTrace();
			rejectedCertificateHost = Uri.parse(url).getHost();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GeneralSecurityException e) {
			// Reported instead of only logged, and null is still returned.
			CrashReporter.report(e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
		return null;
	}

	/**
	 * open test page, resample on the fly if required
	 * 
	 * @return bitmap, or null if image could not be decode (or if memory is low)
	 */
	public Bitmap loadTestPage() {
		AssetManager am = PrintHand.getContext().getAssets();
		Bitmap bitmap = null;

		// decode data, retrying if out of memory
		boolean cache_cleared = false;
		// Same retry ladder as decodeResource, at sample sizes 1, 2 and 4, reading test_page.png
		// from the app assets. A missing asset gives IOException and null.
		for (int i = 0; i < 3; i++) {
			try {
				ServiceLocator.clearMemory();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inDither = false;
				if (i > 0) {
					options.inSampleSize = 1 << i;
				}
				InputStream in = am.open("test_page.png");
				try {
					bitmap = BitmapFactory.decodeStream(in, null, options);
				} finally {
					in.close();
				}
				probeMemory();
				break;
			} catch (IOException e) {
				e.printStackTrace();
				break;
			} catch (OutOfMemoryError e) {
				if (bitmap != null) {
					bitmap.recycle();
					bitmap = null;
				}
				if (!cache_cleared && i > 0) {
					ServiceLocator.releaseExternalMemory();
					cache_cleared = true;
				}
			}
		}
		return bitmap;
	}

	// allocates a spare bitmap so that low memory shows up as OutOfMemoryError right after a decode
	private void probeMemory() {
		// 512 × 512 pixels at 4 bytes each is 1 MiB, freed right away.
		Bitmap probe = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		if (probe != null) {
			probe.recycle();
		}
	}

	/**
	 * Doubles the size while both halved dimensions, divided by it, still exceed the request, so
	 * the decoded image stays at least the requested size. Example: 4000×3000 for 500×500 has
	 * halves of 2000×1500. Size 2 leaves 1000×750, and size 4 leaves 500×375, where 500 > 500
	 * fails. The result is 4, which decodes to 1000×750. An image not larger than the request in
	 * both dimensions gets 1.
	 */
	private int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int sampleSize;
		int height = options.outHeight;
		int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			sampleSize = 1;
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
				sampleSize *= 2;
			}
		} else {
			sampleSize = 1;
		}
		return sampleSize;
	}

	/**
	 * Tries three sources in turn, each scaled to a thumbnailSize square: the media store's micro
	 * thumbnail, then a mini (or kind 101) thumbnail row decoded with decodeUriImage, then the
	 * full image through decodeMediaImage. It returns null only when all three fail. An
	 * OutOfMemoryError in the first two steps is reported, and the next step is tried.
	 */
	public Bitmap loadMediaThumbnail(final long id, Activity activity) {
		Bitmap bitmap = null;
		try {
			bitmap = Images.Thumbnails.getThumbnail(activity.getContentResolver(), id, Images.Thumbnails.MICRO_KIND, null);
			if (bitmap != null) {
				bitmap = scaleBitmap(bitmap, thumbnailSize, true);
				if (bitmap != null) {
					return bitmap;
				}
			}
		} catch (OutOfMemoryError e) {
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			CrashReporter.report(e);
		}
		String[] thumb_proj = new String[] { Images.Thumbnails._ID, Images.Thumbnails.IMAGE_ID };
		String thumb_selection = Images.Thumbnails.IMAGE_ID + "=" + id + " AND (" + Images.Thumbnails.KIND + "=" + Images.Thumbnails.MINI_KIND + " OR "
				+ Images.Thumbnails.KIND + "=" + 101 + ")";
		Cursor thumb_cursor = activity.getContentResolver().query(Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb_proj, thumb_selection, null,
				Images.Thumbnails.IMAGE_ID + " ASC");
		// Only the first matching row is used. The cursor is closed both on the early return and
		// on the fall-through.
		if (thumb_cursor != null) {
			int thumb_col = thumb_cursor.getColumnIndex(Images.Thumbnails._ID);
			if (thumb_cursor.moveToFirst()) {
				try {
					bitmap = decodeUriImage(Uri.withAppendedPath(Images.Thumbnails.EXTERNAL_CONTENT_URI, "" + thumb_cursor.getLong(thumb_col)), activity, null, 0, 0);
					if (bitmap != null) {
						bitmap = scaleBitmap(bitmap, thumbnailSize, true);
						if (bitmap != null) {
							thumb_cursor.close();
							return bitmap;
						}
					}
				} catch (OutOfMemoryError e) {
					if (bitmap != null) {
						bitmap.recycle();
					}
					CrashReporter.report(e);
				}
			}
		}
		if (thumb_cursor != null) {
			thumb_cursor.close();
		}

		bitmap = decodeMediaImage(id, activity, null, 0, 0);
		if (bitmap != null) {
			bitmap = scaleBitmap(bitmap, thumbnailSize, true);
			if (bitmap != null) {
				return bitmap;
			}
		}

		return null;
	}

	/**
	 * Takes ownership of bitmap. On success the input is recycled unless it is itself returned,
	 * and on final failure it is recycled too, so callers must keep only the return value. A null
	 * bitmap or a maxSize of 0 gives null.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, final boolean exact) {
		if (bitmap == null || maxSize == 0) {
			return null;
		}
		int curWidth = bitmap.getWidth();
		int curHeight = bitmap.getHeight();
		int dstWidth;
		int dstHeight;
		// Exact mode crops the centered square, then scales it to maxSize × maxSize. Example:
		// 300×200 with maxSize 70 crops the 200×200 square at x 50, y 0, then scales it to 70×70.
		if (exact) {
			if (curWidth == maxSize && curHeight == maxSize) {
				return bitmap;
			}
			Bitmap thumb = null;
			// Two attempts. The first OutOfMemoryError clears memory and retries. The second
			// recycles the source, reports the error and returns null. A crop that succeeded
			// before the failure has already replaced bitmap, so the retry only scales.
			for (int i = 0; i < 2; i++) {
				try {
					// crop the centered square first, then scale it
					if (curWidth != curHeight) {
						int w = Math.min(curWidth, curHeight);
						thumb = Bitmap.createBitmap(bitmap, (curWidth - w) / 2, (curHeight - w) / 2, w, w);
						bitmap.recycle();
						bitmap = thumb;
						thumb = null;
						curWidth = w;
						curHeight = w;
					}
					thumb = Bitmap.createScaledBitmap(bitmap, maxSize, maxSize, true);
					bitmap.recycle();
					return thumb;
				} catch (OutOfMemoryError e) {
					if (thumb != null) {
						thumb.recycle();
						thumb = null;
					}
					if (i == 0) {
						ServiceLocator.clearMemory();
					} else {
						if (bitmap != null) {
							bitmap.recycle();
						}
						CrashReporter.report(e);
					}
				}
			}
			return null;
		} else {
			// Keeps the aspect ratio and only shrinks, with the longer side becoming maxSize.
			// Example: 400×300 with maxSize 200 gives a scale of 0.5 and 200×150. A longer side
			// already at or below maxSize returns the input unchanged.
			int currentSize = Math.max(curWidth, curHeight);
			if (currentSize <= maxSize) {
				return bitmap;
			}
			float scale = (float) maxSize / currentSize;
			// The 0.01 added before truncation keeps float error such as 149.99998 from losing a
			// pixel.
			dstWidth = (int) (curWidth * scale + 0.01f);
			dstHeight = (int) (curHeight * scale + 0.01f);
			for (int i = 0; i < 2; i++) {
				try {
					Bitmap result = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
					bitmap.recycle();
					return result;
				} catch (OutOfMemoryError e) {
					if (i == 0) {
						ServiceLocator.clearMemory();
					} else {
						if (bitmap != null) {
							bitmap.recycle();
						}
						CrashReporter.report(e);
					}
				}
			}
			return null;
		}
	}

}
