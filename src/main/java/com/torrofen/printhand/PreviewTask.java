/*
 * Renders one CheckablePageView preview in the background. PreviewLoader.obtain calls setup, and
 * the executor then calls run. run uses the loader's cached bitmap for the page or captures the
 * PageRenderer's Picture into a new bitmap, then reports the outcome to loader.dispatch. The
 * loader field is static and every setup sets it; getThread and run lock on it, so setup must come
 * first. recycle drops the references so the pooled task holds no view, renderer or bitmap.
 */
package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.ui.widget.CheckablePageView;
import com.torrofen.printservice.PageRenderer;

import java.lang.ref.WeakReference;

public class PreviewTask implements Runnable {
	
	private static PreviewLoader loader;
	
	private int pageNum;
	private Bitmap bitmap;
	/**
	 * Weak so that a pending task does not keep a discarded view alive; getPage returns null after
	 * collection.
	 */
	private WeakReference<CheckablePageView> pageRef;
	private PageRenderer printable;
	private int viewWidth;
	private int viewHeight;
	
	private static boolean unusedFlags[] = new boolean[1];
	
	public Thread thread = null;
	
	public void setup(PreviewLoader loader, CheckablePageView page, PageRenderer printable) {
		PreviewTask.loader = loader;
		pageRef = new WeakReference<CheckablePageView>(page);
		this.printable = printable;
		pageNum = page.getPageNum();
		viewWidth = page.getViewWidth();
		viewHeight = page.getViewHeight();
	}
	
	public void recycle() {
		if (pageRef != null) {
			pageRef.clear();
			pageRef = null;
		}
		printable = null;
		bitmap = null;
	}
	
	public int getPageNum() {
		return pageNum;
	}
	
	public CheckablePageView getPage() {
		if (pageRef != null) {
			return pageRef.get();
		}
		return null;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Thread getThread() {
		synchronized (loader) {
			return thread;
		}
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		synchronized (loader) {
			thread = Thread.currentThread();
		}
		// An interrupt seen here returns before the try, so nothing is dispatched.
		if (Thread.interrupted()) return;
		
		bitmap = loader.cache.get(String.valueOf(getPageNum()));
		
		boolean fetchedFromCache = (bitmap != null);
		
		try {
			if (!fetchedFromCache && printable != null) {
				Picture picture = printable.capture();
				if (picture != null) {
					boolean pictureRatio = picture.getWidth() > picture.getHeight();
					boolean viewRatio = viewWidth > viewHeight;
					int width, height;
					// Swaps the sides when the view and the picture differ in orientation: a
					// 480x320 view and a 300x500 picture give a 320x480 bitmap.
					if (viewRatio ^ pictureRatio) {
						width = viewHeight;
						height = viewWidth;
					} else {
						width = viewWidth;
						height = viewHeight;
					}
					
					// allocate the bitmap, freeing memory when it runs out
					for (int i=0; i<3; i++) {
						if (Thread.interrupted()) return;
						try {
							bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
							break;
						} catch (OutOfMemoryError e) {
							ServiceLocator.clearMemory();
							// The first failure only clears memory, the second also releases
							// external memory, and the third gives up with bitmap null.
							switch (i) {
							case 1:
								ServiceLocator.releaseExternalMemory();
								break;
							case 2:
								bitmap = null;
							}
						}
					}
					
					if (bitmap != null) {
	
				        PictureRenderer.PictureCanvas canvas = new PictureRenderer.PictureCanvas(bitmap);
				        canvas.drawPicture(picture, new Rect(0, 0, width, height));						
					}
				}
			}
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
		} finally {
			// Code 3 means no bitmap, 2 means from the cache and 1 means freshly drawn; an
			// interrupt return inside the allocation loop still ends up here.
			if (bitmap == null) {
    			loader.dispatch(this, 3);
			} else if (fetchedFromCache) {
    			loader.dispatch(this, 2);
			} else {
    			loader.dispatch(this, 1);
			}
			synchronized (loader) {
				thread = null;
			}
			Thread.interrupted(); // clear interrupt flag
		}
	}

}
