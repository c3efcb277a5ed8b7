/*
 * Shows a grid of thumbnails for the images in one media-store bucket, lets the user mark some or
 * all of them, and passes the marked ids to an image preview activity. onResume calls loadImages,
 * which starts an asynchronous media-store query. ImageQueryHandler then hands the finished cursor
 * to the adapter, reapplies the marked ids and any saved scroll position, and refreshes the marked
 * counter. While the fragment runs, the marked ids live in the adapter. They are copied into
 * checkedIds before a state save or a re-sort, so the next query result can select them again. The
 * sort direction is kept in the activity's preferences.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.widget.ThumbnailCursorAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class GalleryDetailsFragment extends Fragment {

	/**
	 * Preference key for the sort direction; the default of true means newest first when the user
	 * has never toggled it.
	 */
	private static final String PREFERENCE_SORT_DIRECTION_DESC = "sort_direction_desc";
	/**
	 * Token for the image query; loadImages cancels any still-pending query with this token before
	 * starting a new one.
	 */
	private static final int ASYNC_QUERY_IMAGES = 41;

	public static ExecutorService executor;

	boolean isTablet;
	/**
	 * True only on a non-tablet in landscape; it decides which of the two toolbars is shown.
	 */
	boolean verticalToolbar;
	
	View rootView;
	
	GridView gridView;
	/**
	 * Also read from the worker thread started by the print button.
	 */
	volatile ThumbnailCursorAdapter adapter;
	
	/**
	 * Each of these three fields points at the view in whichever toolbar is visible, and
	 * applyOrientation reassigns them.
	 */
	TextView markedText;
	ImageButton markAllButton;
	ImageButton sortButton;
	
	boolean sortDescending;
	
	private ImageQueryHandler queryHandler;

	private boolean wasFocused;
	
	private String mediaType;
	
	/**
	 * Ids to select once the next query result arrives; filled from saved state, or from the
	 * adapter before a save or re-sort.
	 */
	private  ArrayList<Long> checkedIds;
	
	/**
	 * Values go into the arguments Bundle so that they survive when the system re-creates the
	 * fragment.
	 */
	public static GalleryDetailsFragment newInstance(String mediaType, int bucketId, boolean isTablet) {
		GalleryDetailsFragment f = new GalleryDetailsFragment();
		Bundle args = new Bundle();
		args.putInt("bucket_id", bucketId);
		args.putString("type", mediaType);
		args.putBoolean("is_tablet", isTablet);
		f.setArguments(args);
		return f;
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	public int getBucketId() {
		return getArguments().getInt("bucket_id");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a container no view is built, so the view fields stay null.
		if (container == null) {
			return null;
		}
		
		// Scroll position and focus are held until the first query result, because the grid has no
		// items to restore against before then.
		if (savedInstanceState != null) {
			listState = savedInstanceState.getParcelable("liststate");
			wasFocused = savedInstanceState.getBoolean("focused");
			checkedIds = toLongList(savedInstanceState.getLongArray("checked"));
		} else {
			checkedIds = ListFactory.newArrayList();
		}
		
		mediaType = getArguments().getString("type");
		
		// The view is inflated without a parent, so the layout params on the next line make it
		// fill its container.
		rootView = inflater.inflate(R.layout.fragment_details_gallery_details, null);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		gridView = (GridView) rootView.findViewById(R.id.images);
        // Column width is 95 density-independent pixels; with a density of 2.0 that is 190 pixels,
        // and AUTO_FIT fits as many columns as the width allows.
        gridView.setColumnWidth((int)(ServiceLocator.density * 95.0F));
        gridView.setNumColumns(GridView.AUTO_FIT);
        gridView.setClipToPadding(false);
        adapter = new ThumbnailCursorAdapter(this, gridView);
        gridView.setAdapter(adapter);
        gridView.setOnScrollListener(adapter);
        gridView.setOnItemClickListener(new GridItemClickListener());
        // The grid's own state saving is off; its state is saved by hand under "liststate" and
        // restored in onQueryComplete.
        gridView.setSaveEnabled(false);
        queryHandler = new ImageQueryHandler(this);
        
        // Both toolbars get listeners, because either one may be shown after a rotation.
        rootView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
        rootView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);

        rootView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllListener);
        rootView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllListener);
        
        isTablet = isTablet();
        sortDescending = getActivity().getPreferences(Context.MODE_PRIVATE).getBoolean(PREFERENCE_SORT_DIRECTION_DESC, true);
        // This must run after isTablet and sortDescending are set, since applyOrientation reads
        // both.
        applyOrientation(getResources().getConfiguration().orientation);

        return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (adapter != null) {
			adapter.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
		}
		
		loadImages();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gridView != null) {
			outState.putParcelable("liststate", gridView.onSaveInstanceState());
			outState.putBoolean("focused", gridView.hasFocus());
		}
		// The adapter holds the current marks, so checkedIds is refreshed from it before it is
		// written out.
		if (checkedIds != null && adapter != null) {
			checkedIds = adapter.getSelectedIds();
			outState.putLongArray("checked", toLongArray(checkedIds));
		}
	}

	/**
	 * A null list gives an empty array; each Long is unboxed into the array.
	 */
	public static long[] toLongArray(ArrayList<Long> checked) {
		int length = checked != null ? checked.size() : 0;
		long[] result = new long[length];
		for (int i = 0; i < length; i++) {
			result[i] = checked.get(i);
		}
		return result;
	}
	
	/**
	 * A null array gives an empty list; for example, {3, 7} becomes [3, 7].
	 */
	public static ArrayList<Long> toLongList(long[] checked) {
		ArrayList<Long> result = new ArrayList<Long>(0);
		if (checked != null) {
			for (long i : checked) {
				result.add(i);
			}
		}
		return result;
	}

	/**
	 * Sets the adapter to loading, then queries _ID, BUCKET_ID and DATE_TAKEN for this bucket; the
	 * result arrives in ImageQueryHandler.onQueryComplete.
	 */
	public void loadImages() {
		if (adapter != null) {
			adapter.setLoading(true);
		}
		if (queryHandler == null) {
			queryHandler = new ImageQueryHandler(this);
		}
		queryHandler.cancelOperation(ASYNC_QUERY_IMAGES);

		final String query_columns[] = {
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATE_TAKEN
		};
		final Uri query = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		// With sortDescending true, this orders by DATE_TAKEN followed by " DESC".
		final String query_order_by =
				MediaStore.Images.Media.DATE_TAKEN + (sortDescending ? " DESC" : " ASC");
		final String query_where = MediaStore.Images.Media.BUCKET_ID + "=?";
		// The bucket id is bound to the "?" placeholder as a string.
		final String query_args[] = { String.valueOf(getBucketId()) };

		queryHandler.startQuery(ASYNC_QUERY_IMAGES, null, query, query_columns,
				query_where, query_args, query_order_by);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Drops the cursor and the thumbnail cache while the fragment is stopped; onResume queries
		// again.
		adapter.setLoading(true);
		adapter.changeCursor(null);
		adapter.clearCache();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Tablets never switch to the vertical toolbar, so rotation does not affect them.
		if ( ! isTablet) {
			applyOrientation(newConfig.orientation);
		}
	}
	
	private void applyOrientation(int orientation) {
		verticalToolbar = ! isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		View vt = rootView.findViewById(R.id.image_toolbar_v);
        View ht = rootView.findViewById(R.id.image_toolbar_h);
        if (verticalToolbar) {
        	vt.setVisibility(View.VISIBLE);
        	ht.setVisibility(View.GONE);
        	
        	markedText = (TextView) rootView.findViewById(R.id.text_marked_v);
        	markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_v);
        	sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_v);
        } else {
        	vt.setVisibility(View.GONE);
        	ht.setVisibility(View.VISIBLE);

        	markedText = (TextView) rootView.findViewById(R.id.text_marked_h);
        	markAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all_h);
        	sortButton = (ImageButton) rootView.findViewById(R.id.button_sort_h);
        }

        sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
        sortButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sortDescending = !sortDescending;
				sortButton.setImageResource(sortDescending ? R.drawable.icon_sort_desc : R.drawable.icon_sort);
				getActivity().getPreferences(Context.MODE_PRIVATE)
					.edit().putBoolean(PREFERENCE_SORT_DIRECTION_DESC, sortDescending).commit();
				// The current marks are captured before the reload, so the re-sorted cursor gets
				// the same images selected.
				checkedIds = adapter.getSelectedIds();
				loadImages();
			}
		});
        
        updateMarkedCount();
        
	}

	/**
	 * Updates marked images count and button icon.
	 */
	private void updateMarkedCount() {
		try {
			if (markedText != null) {
				// For 3 marked of 10, the button marks all and shows the not-ok icon. For 10 of
				// 10, it unmarks all and shows the ok icon. For 0 of 0, marked equals total, so it
				// unmarks, but it still shows the not-ok icon.
				int marked = adapter.getSelectedCount();
				int total = gridView.getCount();
				markedText.setText(String.format(getResources().getString(R.string.label_marked), marked, total));
				markAllButton.setOnClickListener(marked == total ? unmarkAllListener : markAllListener);
				markAllButton.setImageResource(total == 0 || marked != total ? R.drawable.icon_not_ok3 : R.drawable.icon_ok3);
			}
		} catch (Exception e) {
			CrashReporter.report(e);
			e.printStackTrace();
		}
	}

	private OnClickListener printClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final BaseActivity activity = (BaseActivity) getActivity();
			activity.showProgressMessage(getResources().getString(R.string.label_processing));
			// The selected ids are gathered on a worker thread. All UI work, including dismissing
			// the progress message, is posted back with runOnUiThread.
			new Thread() {
				
				@Override
				public void run() {
					final ArrayList<Long> selectedIds = adapter.getSelectedIds();
					// If nothing is marked, the user gets a toast and no preview is started.
					if (selectedIds.size() == 0) {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								activity.dismissProgress();
								Toast.makeText(activity, R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
							}
						});
					} else {
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Intent intent = new Intent();
				    			intent.setClass(activity, ActivityPreviewImages.class);
				    			intent.putExtra("type", mediaType);
				    			// The ArrayList of Longs is Serializable, so it goes into the
				    			// intent as one extra.
				    			intent.putExtra("image_id", selectedIds);
				    			activity.startActivity(intent);
				    			activity.dismissProgress();
							}
						});
					}
				};
			}.start();
		}
		
	};

	private OnClickListener markAllListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			adapter.setAllSelected(true);
			// invalidateViews redraws the visible cells so that their marks show the new state.
			gridView.invalidateViews();
			updateMarkedCount();
		}
		
	};

	private OnClickListener unmarkAllListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			adapter.setAllSelected(false);
			gridView.invalidateViews();
			updateMarkedCount();
		}
		
	};
	
	private Parcelable listState = null;
	
	private static class ImageQueryHandler extends AsyncQueryHandler {

		/**
		 * A weak reference, so a pending query does not keep a discarded fragment alive.
		 */
		protected final WeakReference<GalleryDetailsFragment> fragmentRef;

		public ImageQueryHandler(GalleryDetailsFragment f) {
			super(f.getActivity().getContentResolver());
			fragmentRef = new WeakReference<GalleryDetailsFragment>(f);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			GalleryDetailsFragment f = fragmentRef.get();
			// A fragment that is gone or being removed takes no cursor, so the cursor is closed
			// here.
			if (f != null && !f.isRemoving()) {
				f.adapter.setLoading(false);
				f.adapter.changeCursor(cursor);
				f.adapter.setSelectedIds(f.checkedIds);
				// The saved scroll position and focus are applied once, with the first result, and
				// then cleared.
				if (f.listState != null) {
					f.gridView.onRestoreInstanceState(f.listState);
					if (f.wasFocused) {
						f.gridView.requestFocus();
					}
					f.wasFocused = false;
					f.listState = null;
				}
				f.updateMarkedCount();
			} else {
				if (cursor != null) {
					cursor.close();
				}
			}
			if (f != null && f.gridView != null && f.adapter != null) {
				// The grid is hidden whenever the adapter has no images.
				f.gridView.setVisibility(f.adapter.isEmpty() ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	private class GridItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			adapter.toggleItem(position);
			// Redraws the grid so the toggled cell shows its new mark.
			adapter.notifyDataSetChanged();
			updateMarkedCount();
		}
	}

}
