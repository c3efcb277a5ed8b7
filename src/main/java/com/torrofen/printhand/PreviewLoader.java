/*
 * Runs page-preview rendering for CheckablePageView on a fixed pool of background threads. obtain
 * takes a PreviewTask from the pool (or makes one), marks it active and hands it to the executor.
 * The task renders on a worker thread and calls dispatch, which caches fresh bitmaps and sets the
 * view's preview. It then posts to a main-thread handler that restores the layout and returns the
 * task to the pool. cancel and cancelAll interrupt running tasks and pull queued ones from the
 * executor.
 */
package com.torrofen.printhand;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrofen.printhand.ui.widget.CheckablePageView;
import com.torrofen.printhand.util.BitmapCache;
import com.torrofen.printservice.PageRenderer;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PreviewLoader {
	
	private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private final static TimeUnit timeUnit = TimeUnit.SECONDS;
    
    private static PreviewLoader instance = new PreviewLoader();

    private final BlockingQueue<Runnable> runnableQueue = new LinkedBlockingQueue<Runnable>();
    private final BlockingQueue<PreviewTask> taskQueue = new LinkedBlockingQueue<PreviewTask>();
    /** Tasks handed to the executor and not yet returned to the pool. Guarded by the instance lock. */
    private final Set<PreviewTask> activeTasks = Collections.newSetFromMap(new WeakHashMap<PreviewTask, Boolean>());
    /**
     * The core and maximum sizes both equal the processor count, idle threads may end after 5
     * seconds, and the unbounded queue holds extra tasks instead of starting more threads.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount, cpuCount, 5, timeUnit, runnableQueue);
    
    public BitmapCache cache = new BitmapCache(PrintHand.getContext());
    
    /**
     * Runs on the main thread. Messages for a view that is gone, or that now shows another page,
     * are ignored, and such a task is not recycled here.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
    	@Override
    	public void handleMessage(Message msg) {
    		PreviewTask task = (PreviewTask) msg.obj;
    		CheckablePageView page = task.getPage();
    		if (page != null && page.getPageNum() == task.getPageNum()) {
    			switch (msg.what) {
				// There is no break, so after the layout is restored the task is recycled, the
				// same as when no preview exists.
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
    
	private PreviewLoader() {
		
    }
	
    public void recycleTask(PreviewTask task) {
    	synchronized (this) {
    		activeTasks.remove(task);
    	}
    	task.recycle();
		taskQueue.offer(task);
    }
    
    /**
     * Called from the worker thread. Only fresh bitmaps are cached, keyed by page number, and code
     * 2 is posted as 1 so that cached and fresh previews get the same main-thread handling.
     */
    public void dispatch(PreviewTask task, int msgType) {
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
    
    private void applyPreview(PreviewTask task) {
    	CheckablePageView page = task.getPage();
		if (page != null && page.getPageNum() == task.getPageNum()) {
    		page.setPreviewBitmap(task.getBitmap());				
		}
	}
    
    /**
     * The task is marked active before execute so that cancelAll can find it even while it is
     * still queued.
     */
    public static PreviewTask obtain(CheckablePageView page, PageRenderer pageRenderer) {
		PreviewTask result = instance.taskQueue.poll();
		if (result == null) {
			result = new PreviewTask();
		}
		result.setup(instance, page, pageRenderer);
		synchronized (instance) {
			instance.activeTasks.add(result);
		}
		instance.executor.execute(result);
		return result;
    }

	/**
	 * Acts only while the task still belongs to pageNum. A running task is interrupted and a
	 * queued one is taken off the executor, but neither is recycled here.
	 */
	public static void cancel(PreviewTask task, int pageNum) {
		if (task != null && task.getPageNum() == pageNum) {
			synchronized (instance) {
				Thread thread = task.getThread();
				if (thread != null) {
					thread.interrupt();
				}
			}
			instance.executor.remove(task);
		}
	}

	/**
	 * Snapshots the active set first. Tasks that were still queued and are removed from the
	 * executor are recycled at once; running ones are only interrupted and are recycled through
	 * the handler after they dispatch.
	 */
	public static void cancelAll() {
		PreviewTask[] tasks;
		synchronized (instance) {
			tasks = instance.activeTasks.toArray(new PreviewTask[0]);
		}
		int count = tasks.length;
		synchronized (instance) {
			for (int i = 0; i < count; i++) {
				if (tasks[i].thread != null) {
					tasks[i].thread.interrupt();
				}
				if (instance.executor.remove(tasks[i])) {
					instance.recycleTask(tasks[i]);
				}
			}
		}		
	}

	public static void clearCache() {
		instance.cache.clear();
	}

}
