/*
 * Binds a media cursor to a grid of checkable thumbnails, keeps per-id selection, and decodes
 * thumbnails off the main thread. changeCursor reads column 0 of every row into ids, by position,
 * and into selection, by id, all unchecked. On a cache miss, bindView shows a placeholder, adds
 * the view to pendingViews and, unless the grid is flinging, queues a ThumbnailLoadTask on
 * GalleryDetailsFragment's shared executor. The task caches the decoded bitmap and posts message
 * 1. ThumbnailHandler then sets the bitmap only if the view still shows the same id.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.GalleryDetailsFragment;
import android.util.LongSparseArray;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.ThumbnailCache;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.Executors;

public class ThumbnailCursorAdapter extends ResourceCursorAdapter implements AbsListView.OnScrollListener {

	/**
	 * Created in the constructor, so messages are handled on the thread that built the adapter.
	 * Message 1 carries the ImageView whose bitmap was just cached.
	 */
	private class ThumbnailHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (activity.isFinishing()) {
				return;
			}

			if (msg.what == 1) {
				ImageView view = (ImageView) msg.obj;
				if (view == null)
					return;

				ThumbnailTag tag = (ThumbnailTag) view.getTag();
				if (tag == null)
					return;

				long id = tag.id;
				// Rows with id 0 only ever get the placeholder, so there is nothing to set.
				if (id == 0)
					return;

				Bitmap thumbnail = imageCache.get(id);

				if (thumbnail == null) {
					imageCache.remove(id);
					return;
				}

				synchronized (view) {
					// The view may have been rebound to another row while the task ran. Matching
					// the id keeps a recycled cell from showing the wrong image.
					if (((ThumbnailTag) view.getTag()).id != id) {
						return;
					}
					view.setImageBitmap(thumbnail);
					pendingViews.remove(view);
				}
			}
		}

		public void cancelPending() {
			removeMessages(1);
		}

	}

	private class ThumbnailLoadTask implements Runnable {

		long id;
		private ImageView target;

		public ThumbnailLoadTask(long id, ImageView target) {
			this.id = id;
			this.target = target;
		}

		/**
		 * cancelLoading uses shutdownNow, which interrupts this task. The checks before the decode
		 * and before posting stop a cancelled load early. A bitmap decoded before the interrupt
		 * still stays cached for later binds.
		 */
		@Override
		public void run() {
			if (activity.isFinishing()) {
				return;
			}
			if (Thread.interrupted()) {
				return;
			}

			Bitmap decoded = ServiceLocator.getDispatcher().loadMediaThumbnail(id, activity);
			if (decoded == null) {
				return;
			}

			imageCache.put(id, decoded);

			if (Thread.interrupted()) {
				return;
			}

			Message message = new Message();
			message.what = 1;
			message.obj = target;
			handler.sendMessage(message);
		}
	}

	/**
	 * Set on each thumbnail view in bindView so that load tasks and the handler can tell which
	 * media id the view shows now.
	 */
	static final class ThumbnailTag {

		public int position;
		public long id;

		public ThumbnailTag(int position, long id) {
			super();

			this.position = position;
			this.id = id;
		}

	}

	public class ThumbnailHolder {

		public ImageView thumbnail;
		public ImageView checkImage;

		public ThumbnailHolder() {
		}

	}

	private Activity activity;

	/**
	 * Stays true until setLoading(false). While true, isEmpty reports false, so the grid is not
	 * treated as empty before a cursor arrives.
	 */
	private boolean loading = true;

	public ThumbnailCache imageCache;

	/**
	 * Views bound on a cache miss that have not received their bitmap yet. Each is queued again
	 * when scrolling stops.
	 */
	private HashSet<ImageView> pendingViews = null;

	private ThumbnailHandler handler;

	private ThumbnailLoadTask loadTask;

	private GalleryDetailsFragment fragment;

	public LongSparseArray<Boolean> selection;

	/**
	 * Media id per cursor position, so position-based calls such as toggleItem and bindView can
	 * find the selection key.
	 */
	private ArrayList<Long> ids;

	public int scrollState;

	public int itemCount;

	public ThumbnailCursorAdapter(GalleryDetailsFragment fragment, GridView gridView) {
		// Starts without a cursor; rows appear once changeCursor supplies one.
		super(fragment.getActivity(), R.layout.checkable_image_view_2, null, 0);

		this.fragment = fragment;
		activity = fragment.getActivity();
		handler = new ThumbnailHandler();

		setViewResource(R.layout.checkable_image_view_2);

		imageCache = new ThumbnailCache();
		pendingViews = new HashSet<ImageView>();

		selection = new LongSparseArray<Boolean>();
		ids = new ArrayList<Long>();
	}

	@Override
	protected void onContentChanged() {
		// Content changes are passed to the fragment, which reloads the images itself.
		fragment.loadImages();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		if (cursor == null)
			return;

		int count = 0;

		// Selection is rebuilt, so a new cursor clears every check. setSelectedIds can restore
		// them afterwards.
		selection = new LongSparseArray<Boolean>();
		ids = new ArrayList<Long>();

		if (cursor.moveToFirst()) {
			do {
				selection.put(cursor.getLong(0), false);
				ids.add(cursor.getLong(0));
				count++;
			} while (cursor.moveToNext());
		}

		itemCount = count;
	}

	public void toggleItem(int position) {
		long id = ids.get(position);
		// Flips the flag of the id at that position. For example, position 3 holding id 42 goes
		// from false to true.
		selection.put(id, selection.get(id) ? false : true);
	}

	public void setAllSelected(boolean checked) {
		try {
			int count = selection.size();
			for (int i = 0; i < count; i++) {
				selection.setValueAt(i, checked);
			}
		} catch (Exception e) {
			CrashReporter.report(e);
		}
	}

	public int getSelectedCount() {
		int checked = 0;
		try {
			int count = selection.size();
			for (int i = 0; i < count; i++) {
				if (selection.valueAt(i)) {
					checked++;
				}
			}
		} catch (Exception e) {
			CrashReporter.report(e);
		}
		return checked;
	}

	public void setSelectedIds(ArrayList<Long> selectedIds) {
		if (selectedIds == null || selectedIds.size() == 0)
			return;
		try {
			for (long id : selectedIds) {
				// Ids not in the current cursor are skipped, so selection keys stay limited to
				// cursor ids.
				if (selection.indexOfKey(id) >= 0) {
					selection.put(id, true);
				}
			}
		} catch (Exception e) {
			CrashReporter.report(e);
		}
	}

	public ArrayList<Long> getSelectedIds() {
		ArrayList<Long> selectedIds = ListFactory.newArrayList();
		try {
			int count = ids.size();
			// Walking ids gives the result in grid order, whereas selection is ordered by id.
			for (int i = 0; i < count; i++) {
				long id = ids.get(i);
				if (selection.get(id)) {
					selectedIds.add(id);
				}
			}
		} catch (Exception e) {
			CrashReporter.report(e);
		}
		return selectedIds;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Cursor c = getCursor();
		// The cursor must sit on this row, because bindView reads its position to index ids.
		if (c == null || !c.moveToPosition(position)) {
			throw new IllegalStateException("Couldn't move cursor to position "
					+ position);
		}

		if (view == null) {
			view = newView(activity, c, parent);
		}

		bindView(view, activity, c);

		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		ThumbnailHolder thumbnailHolder = new ThumbnailHolder();
		thumbnailHolder.thumbnail = (ImageView) v.findViewById(R.id.item_image);
		thumbnailHolder.checkImage = (ImageView) v.findViewById(R.id.check_image);
		v.setTag(thumbnailHolder);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ThumbnailHolder thumbnailHolder = (ThumbnailHolder) view.getTag();
		int position = cursor.getPosition();

		long id = ids.get(position);
		Boolean checked = selection.get(id);
		thumbnailHolder.checkImage.setImageDrawable(activity.getResources()
				.getDrawable(checked != null && checked ? R.drawable.icon_ok4 : R.drawable.icon_not_ok4));

		ImageView view1 = thumbnailHolder.thumbnail;
		// The tag is replaced on every bind, which lets in-flight loads and the handler detect
		// that a recycled view now shows another id.
		view1.setTag(new ThumbnailTag(position, id));

		if (id == 0) {
			view1.setImageResource(R.drawable.thumbnail);

		} else {
			Bitmap thumbnail = imageCache.get(id);
			if (thumbnail != null) {
				view1.setImageBitmap(thumbnail);
			} else {
				view1.setImageResource(R.drawable.thumbnail);
				pendingViews.add(view1);
				// During a fling the view stays pending with its placeholder and is loaded when
				// onScrollStateChanged reports the fling has ended.
				if (scrollState != SCROLL_STATE_FLING) {
					loadThumbnail(view1);
				}
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// A fling cancels queued and running loads and undelivered messages. Any other state
		// queues a load for every pending view.
		if (scrollState == SCROLL_STATE_FLING) {
			cancelLoading();
		} else {
			loadVisibleThumbnails(view);
		}
	}

	private void loadVisibleThumbnails(AbsListView view) {

		for (ImageView image : pendingViews) {
			loadThumbnail(image);
		}
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	/**
	 * Drops every cached thumbnail; they are decoded again when shown.
	 */
	public void clearCache() {
		imageCache = new ThumbnailCache();
	}

	@Override
	public boolean isEmpty() {
		if (loading) {
			return false;
		}

		return super.isEmpty();
	}

	private void loadThumbnail(ImageView imageView) {
		ThumbnailTag tag = (ThumbnailTag) imageView.getTag();
		if (tag == null) {
			return;
		}

		long id = tag.id;
		if (id == 0) {
			return;
		}

		loadTask = new ThumbnailLoadTask(id, imageView);
		// The lock on the activity makes the null check, creation and submit one step against
		// cancelLoading. The single thread decodes thumbnails one at a time, in submission order.
		synchronized (activity) {
			if (GalleryDetailsFragment.executor == null) {
				GalleryDetailsFragment.executor = Executors.newFixedThreadPool(1);
			}
			GalleryDetailsFragment.executor.execute(loadTask);
		}

	}

	public void cancelLoading() {
		synchronized (activity) {
			if (GalleryDetailsFragment.executor != null) {
				// shutdownNow interrupts the running task and discards queued ones. Setting the
				// field to null makes the next loadThumbnail start a new pool.
				GalleryDetailsFragment.executor.shutdownNow();
				GalleryDetailsFragment.executor = null;
			}
		}
		// Also drops bitmap messages posted but not yet handled.
		handler.cancelPending();
	}

}
