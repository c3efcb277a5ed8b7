/*
 * Renders one page preview off the main thread. PreviewRenderer.obtain calls setup with the view
 * and the page source, and the executor then calls run. run takes the bitmap from the shared cache
 * or draws the page's Picture into a new bitmap, and it reports the outcome through
 * renderer.dispatch. The renderer field is static and every setup overwrites it; getThread and run
 * lock on it, so setup must come before either. recycle clears the view, source and bitmap so the
 * task can go back to the pool.
 */
package com.torrofen.printhand;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.ui.widget.PagePreviewView;

import java.lang.ref.WeakReference;

public class PageRenderTask implements Runnable {
	
	private static PreviewRenderer renderer;
	
	private int pageNum;
	private Bitmap bitmap;
	/**
	 * Weak so that a queued task does not keep a discarded view alive; getPage returns null once
	 * the view has been collected.
	 */
	private WeakReference<PagePreviewView> pageRef;
	private RenderedPage source;
	private int viewWidth;
	private int viewHeight;
	
	private static boolean unusedFlags[] = new boolean[1];
	
	public Thread thread = null;
	
	public void setup(PreviewRenderer render, PagePreviewView view, RenderedPage source) {
		PageRenderTask.renderer = render;
		pageRef = new WeakReference<PagePreviewView>(view);
		this.source = source;
		pageNum = view.getPageNum();
		viewWidth = view.getViewWidth();
		viewHeight = view.getViewHeight();
	}
	
	public void recycle() {
		if (pageRef != null) {
			pageRef.clear();
			pageRef = null;
		}
		source = null;
		bitmap = null;
	}
	
	public int getPageNum() {
		return pageNum;
	}
	
	public PagePreviewView getPage() {
		if (pageRef != null) {
			return pageRef.get();
		}
		return null;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Thread getThread() {
		synchronized (renderer) {
			return thread;
		}
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		synchronized (renderer) {
			thread = Thread.currentThread();
		}
		// An interrupt seen here ends the run before the try, so nothing is dispatched.
		if (Thread.interrupted()) return;
		
		bitmap = renderer.cache.get(String.valueOf(getPageNum()));
		
		boolean fetchedFromCache = (bitmap != null);
		
		try {
			if (!fetchedFromCache && source != null) {
				Picture picture = source.getPicture();
				if (picture != null) {
					boolean pictureRatio = picture.getWidth() > picture.getHeight();
					boolean viewRatio = viewWidth > viewHeight;
					int width, height;
					// Swaps the view's sides when its orientation differs from the picture's: a
					// 600x800 view and a 1000x700 picture give an 800x600 bitmap.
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
							// external memory, and the third leaves bitmap null.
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
			// Code 3 means no bitmap, 2 means it came from the cache and 1 means it was freshly
			// drawn; a return inside the allocation loop still reaches this block.
			if (bitmap == null) {
    			renderer.dispatch(this, 3);
			} else if (fetchedFromCache) {
    			renderer.dispatch(this, 2);
			} else {
    			renderer.dispatch(this, 1);
			}
			synchronized (renderer) {
				thread = null;
			}
			Thread.interrupted(); // clear interrupt flag
		}
	}

}
