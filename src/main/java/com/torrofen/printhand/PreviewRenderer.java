/*
 * Runs PagePreviewView previews from RenderedPage sources on a fixed pool of background threads.
 * obtain reuses a pooled PageRenderTask or makes one, records it as active and executes it. The
 * task calls dispatch from its worker thread, which removes it from the active set, caches fresh
 * bitmaps, sets the preview and posts to a main-thread handler. That handler restores the layout
 * and returns the task to the pool. The cache is shared by all tasks and keyed by page number.
 */
package com.torrofen.printhand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.rendering.RenderedPage;
import com.torrofen.printhand.ui.widget.PagePreviewView;
import com.torrofen.printhand.util.BitmapCache;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreviewRenderer {
	
	private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private final static TimeUnit timeUnit = TimeUnit.SECONDS;
    
    private static PreviewRenderer instance = new PreviewRenderer();

    private final BlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<Runnable>();
    private final BlockingQueue<PageRenderTask> taskQueue = new LinkedBlockingQueue<PageRenderTask>();
    /**
     * Backed by a ConcurrentHashMap so cancelAll can remove entries while iterating. A task leaves
     * this set in dispatch or in cancel.
     */
    private final Set<PageRenderTask> activeTasks = Collections.newSetFromMap(new ConcurrentHashMap<PageRenderTask, Boolean>());
    /**
     * The core and maximum sizes both equal the processor count, idle threads may end after 5
     * seconds, and the unbounded queue holds the surplus tasks.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount, cpuCount, 5, timeUnit, runnableQueue);
    
    public BitmapCache cache = new BitmapCache(PrintHand.getContext());
    
    /**
     * Runs on the main thread. Messages whose view is gone, or now shows another page, are ignored
     * and that task is not recycled.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		PageRenderTask task = (PageRenderTask) msg.obj;
    		PagePreviewView page = task.getPage();
    		if (page != null && page.getPageNum() == task.getPageNum()) {
    			switch (msg.what) {
				// There is no break, so a set preview also leads to recycling, like a missing one.
				case 1:
					// preview set, restore the page layout
					page.restoreLayout();
				case 3:
					// no preview available
					recycleTask(task);
					break;
				default:
					super.handleMessage(msg);
					break;
				}
    		}
    	};
    };
    
	private PreviewRenderer() {
		
    }
	
    public void recycleTask(PageRenderTask task) {
    	task.recycle();
		taskQueue.offer(task);
    }
    
    /**
     * Called from the worker thread. Fresh bitmaps are cached by page number, and code 2 is posted
     * as 1 so the handler treats cached and fresh previews alike.
     */
    public void dispatch(PageRenderTask task, int msgType) {
    	activeTasks.remove(task);
    	switch (msgType) {
		case 1:
			// freshly rendered
			cache.put(String.valueOf(task.getPageNum()), task.getBitmap());
			applyPreview(task);
			handler.obtainMessage(msgType, task).sendToTarget();
			break;
		case 2:
			// taken from the cache
			applyPreview(task);
			handler.obtainMessage(1, task).sendToTarget();
			break;
		default:
			handler.obtainMessage(msgType, task).sendToTarget();
			break;
		}
    }
    
    private void applyPreview(PageRenderTask task) {
    	PagePreviewView page = task.getPage();
		if (page != null && page.getPageNum() == task.getPageNum()) {
    		page.setPreviewBitmap(task.getBitmap());				
		}
	}
    
    /**
     * Reuses a pooled task when one is free, and records it as active before execution.
     */
    public static PageRenderTask obtain(PagePreviewView page, RenderedPage source) {
		PageRenderTask result = instance.taskQueue.poll();
		if (result == null) {
			result = new PageRenderTask();
		}
		result.setup(instance, page, source);
		instance.activeTasks.add(result);
		instance.executor.execute(result);
		return result;
    }

	/**
	 * Acts only while the task still belongs to pageNum. It interrupts a running task and removes
	 * a queued one, without recycling it.
	 */
	public static void cancel(PageRenderTask task, int pageNum) {
		if (task != null && task.getPageNum() == pageNum) {
			synchronized (instance) {
				Thread thread = task.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			instance.executor.remove(task);
			instance.activeTasks.remove(task);
		}
	}

	/**
	 * First interrupts and recycles the idle tasks in the pool. Then, for each active task, it
	 * interrupts the task, takes it off the executor and drops it from the active set, without
	 * recycling it.
	 */
	public static void cancelAll() {
		PageRenderTask[] tasks = new PageRenderTask[instance.taskQueue.size()];
		instance.taskQueue.toArray(tasks);
		int count = tasks.length;
		synchronized (instance) {
			for (int i = 0; i < count; i++) {
				if (tasks[i].thread != null) {
					tasks[i].thread.interrupt();
				}
				tasks[i].recycle();
			}
			for (PageRenderTask task : instance.activeTasks) {
				Thread thread = task.getThread();
				if (thread != null) {
					thread.interrupt();
				}
				instance.executor.remove(task);
				instance.activeTasks.remove(task);
			}
		}		
	}

	public static void clearCache() {
		instance.cache.clear();
	}

}
