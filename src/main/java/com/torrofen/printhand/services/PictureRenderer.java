/*
 * Captures page pictures on one background thread and hands each Picture to a callback.
 * renderFromSource captures from a PageRenderer and renderFromProvider takes a RenderedPage's
 * picture. Each wraps the work in a RenderTask and queues it on the current RenderThread. Urgent
 * tasks are taken newest first, and the others oldest first, after every urgent task then waiting.
 * The thread records success or the caught exception in RenderResult and calls deliver on itself.
 * PictureCanvas draws pictures onto a bitmap.
 */
package com.torrofen.printhand.services;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;

import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.PageRenderer;

import java.util.ArrayList;

public class PictureRenderer {
	
	public int pageWidth;
	public int pageHeight;

	protected RenderThread worker = new RenderThread();
	protected volatile boolean running;

	public static final class RenderResult {
		public boolean success;
		public Picture picture;
		public Exception error;
	}
	
	public static abstract class RenderCallback {
		public abstract void onRendered(RenderResult result);
	}

	protected abstract class RenderTask {

		protected RenderResult result = new RenderResult();

		private boolean urgent;

		private int requestId;

		protected Activity activity;
		protected RenderCallback callback;

		protected RenderTask(boolean urgent, Activity activity, RenderCallback callback, int requestId) {
			this.urgent = urgent;
			this.activity = activity;
			this.callback = callback;
			this.requestId = requestId;
		}

		final void finish() {
			deliver();
		}

		protected abstract void execute() throws Exception;

		protected abstract void deliver();

	}

	protected class RenderThread extends Thread {

		private ArrayList<RenderTask> queue = ListFactory.newArrayList();

		public boolean busy;

		public void run() {
			RenderTask task;
			boolean completed = false;
			try {
				for(;;) {
					synchronized (this) {
						if (queue.size() == 0) {
							try {
								wait();
							} catch (InterruptedException e) {
								return;
							}
						}
						if (queue.size() == 0) {
							continue;
						}
						task = queue.get(queue.size() - 1);
						queue.remove(queue.size() - 1);
					}
					
					task.result.success = false;
					
					// execute and finish run while this thread's monitor is held, so enqueue calls
					// from other threads block until the current callback returns. busy is true
					// meanwhile, and notifyAll afterwards wakes any thread waiting on the monitor.
					synchronized(this) {
						busy = true;
						try {
							task.execute();
							task.result.success = true;
						} catch (Exception e) {
							task.result.error = e;
						}
						task.finish();
						busy = false;
						notifyAll();
					}
				}
			} catch (Throwable e) {
				// hand the pending queue over to a fresh worker before dying
				if (!completed) {
					if (!running) {
						worker = new RenderThread();
						worker.queue = queue;
						worker.start();
					}
				}
				throw e;
			}
		}

		void enqueue(RenderTask task) {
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

	public PictureRenderer() {
		// Priority NORM_PRIORITY − 2 = 3, started at once.
		worker.setPriority(Thread.NORM_PRIORITY - 2);
		worker.start();
	}

	public void renderFromSource(boolean urgent, final Activity activity, final PageRenderer renderer, final RenderCallback callback, final int requestId) {
		RenderTask task = new RenderTask(urgent, activity, callback, requestId) {

			// Set by execute and copied into result only at delivery. It stays null, with success
			// still true, when renderer is null.
			Picture picture = null;

			protected void execute() throws Exception {
				if (renderer != null) {
					picture = renderer.capture();
				}
			}

			protected void deliver() {
				if (activity != null) {
					result.picture = picture;
					callback.onRendered(result);
				}
			}
		};
		// The task is queued only while the worker is not interrupted, and is otherwise dropped
		// with no callback. notifyAll runs either way.
		synchronized (worker) {
			if (!worker.isInterrupted()) {
				worker.enqueue(task);
			}
			worker.notifyAll();
		}

	}

	public void renderFromProvider(boolean urgent, final Activity activity, final RenderedPage page, final RenderCallback callback, final int requestId) {
		RenderTask task = new RenderTask(urgent, activity, callback, requestId) {
			
			Picture picture = null;
			
			protected void execute() throws Exception {
				if (page != null) {
					picture = page.getPicture();
				}
			}

			protected void deliver() {
				if (activity != null) {
					result.picture = picture;
					callback.onRendered(result);
				}
			}
		};
		synchronized (worker) {
			if (!worker.isInterrupted()) {
				worker.enqueue(task);
			}
			worker.notifyAll();
		}

	}

	public static class PictureCanvas extends Canvas {

		public PictureCanvas(Bitmap bitmap) {
			super(bitmap);
		}

		@Override
		public void drawPicture(Picture picture) {
			picture.draw(this);
		}

	}

}
