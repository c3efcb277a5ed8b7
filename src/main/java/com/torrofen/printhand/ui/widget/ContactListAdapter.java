/*
 * Backs the contact list from a contacts cursor and adds alphabet fast-scroll sections, a header
 * on each section's first row, a check icon from the ListView's checked state, and contact photos
 * loaded in the background. changeCursor rebuilds the AlphabetIndexer and resets the cached
 * section starts, and the section queries rely on it having run. bindView shows a placeholder and
 * queues a PhotoLoadTask on the executor shared through ContactsFragment. The task caches the
 * bitmap softly and posts to PhotoHandler, which sets it on the view. A fling cancels all loads,
 * and settling requests every view left in pendingViews again.
 */
package com.torrofen.printhand.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.util.ContactPhotoLoader;
import com.happy2print.premium.R;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;

public class ContactListAdapter extends ResourceCursorAdapter implements OnScrollListener, SectionIndexer {

	private ContactsFragment fragment;
	private Activity activity;
	private ListView listView;
	private PhotoLoadTask loadTask;
	private PhotoHandler handler;
    private String alphabet;
    private boolean suppressEmpty = true;
    /**
     * The start row of each section, where -1 means it has not yet been asked of the indexer;
     * getPositionForSection fills entries as they are needed.
     */
    private int[] sectionPositions;
	private SectionIndexer indexer;
	private CharSequence unknownName;
	/**
	 * Photo bitmaps keyed by the id read from cursor column 3, held softly so memory pressure can
	 * clear them; access is locked because loader threads write to the map.
	 */
	public HashMap<Long, SoftReference<Bitmap>> photoCache = null;
    /**
     * Icon views still showing the placeholder because their photo was not cached; a view leaves
     * the set once PhotoHandler sets its photo.
     */
    private HashSet<ImageView> pendingViews = null;
	
	public int scrollState;

	/**
	 * Stored as a photo view's tag; contactId holds the value from cursor column 3, which is both
	 * the cache key and the id passed to ContactPhotoLoader.
	 */
	static final class ContactPhotoTag {
		public int position;
		public long contactId;

		public ContactPhotoTag(int position, long contactId) {
			this.position = position;
			this.contactId = contactId;
		}
	}
	
	public ContactListAdapter(ContactsFragment fragment, ListView listView) {
		super(fragment.getActivity(), R.layout.row_contact, null, false);
		this.fragment = fragment;
		this.activity = fragment.getActivity();
		this.listView = listView;
		this.handler = new PhotoHandler();
        alphabet = fragment.getActivity().getString(R.string.fast_scroll_alphabet);
        unknownName = fragment.getActivity().getText(android.R.string.unknownName);
		setViewResource(R.layout.row_contact);
		photoCache = new HashMap<Long, SoftReference<Bitmap>>();
		pendingViews = new HashSet<ImageView>();
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	    // A fling drops every pending load so photos for rows flying past are not fetched; any
	    // other state restarts loads for the views that still lack a photo.
	    if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
	        cancelPhotoLoads();
	    } else {
	    	loadVisiblePhotos(view);
	    }
	}

	private void loadVisiblePhotos(AbsListView view) {
		for (ImageView image : pendingViews) {
			loadPhoto(image);
		}
	}

	@Override
	public int getPositionForSection(int section) {
        if (section < 0 || section >= sectionPositions.length) {
            return -1;
        }

        if (indexer == null) {
            Cursor cursor = getCursor();
            if (cursor == null) {
                return 0;
            }
            indexer = createIndexer(cursor);
        }

        int position = sectionPositions[section];
        // Section starts are computed once per cursor and then cached; updateSections resets them
        // all to -1.
        if (position == -1) {
            position = sectionPositions[section] = indexer.getPositionForSection(section);
        }

        return position;
	}

	private SectionIndexer createIndexer(Cursor cursor) {
        // Indexes the column the fragment sorts by: column 2 when the sort order is 1, otherwise
        // column 1.
        return new AlphabetIndexer(cursor, fragment.getSortOrder() == 1 ? 2 : 1, alphabet);
	}

	@Override
	public int getSectionForPosition(int arg0) {
        // Search for the last section that starts at or before the position
        int start = 0;
        int end = sectionPositions.length;
        // Searches for the last section starting at or before arg0. With starts 0, 5, 9 and 20 and
        // arg0 7, pivot 1 (start 5) moves start to 2, pivot 2 (start 9) moves end to 2, and the
        // result is section 1.
        while (start != end) {
            int pivot = (end - start) / 4 + start;
            int position = getPositionForSection(pivot);
            if (position <= arg0) {
                start = pivot + 1;
            } else {
                end = pivot;
            }
        }
        return start - 1;
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		updateSections(cursor);
	}

	private void updateSections(Cursor cursor) {
        indexer = createIndexer(cursor);

        int sectionCount = indexer.getSections().length;
        // The array is reused when the section count is unchanged, but every entry is reset,
        // because starts from the old cursor no longer hold.
        if (sectionPositions == null || sectionPositions.length != sectionCount) {
          sectionPositions = new int[sectionCount];
        }

        for (int i = 0; i < sectionCount; i++) {
          sectionPositions[i] = -1;
        }
	}

	public void setSuppressEmpty(boolean suppressEmpty) {
		this.suppressEmpty = suppressEmpty;
	}
	
    @Override
    public boolean isEmpty() {
      // While suppressed, the adapter reports itself non-empty, so the list's empty view stays
      // hidden even with no rows.
      if (suppressEmpty) {
        return false;
      }
      return super.isEmpty();
    }

    @Override
    protected void onContentChanged() {
    	fragment.reloadContacts();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor cursor = getCursor();
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }
        
        View view;
        if (convertView == null) {
            view = newView(activity, cursor, parent);
        } else {
            view = convertView;
        }
        bindView(view, activity, cursor);
        // The header is set after binding on every call, because a recycled view may still carry
        // the header visibility of its previous row.
        updateHeader(view, position);
        return view;
    }
    
    private void updateHeader(View view, int position) {
        ContactRowHolder views = (ContactRowHolder) view.getTag();
        int section = getSectionForPosition(position);
        // Only the first row of a section shows a header. With sections starting at 0, 5 and 9,
        // row 5 maps to section 1, whose start is 5, so it gets the header, while row 6 does not.
        // A blank title also hides it.
        if (getPositionForSection(section) == position) {
            String title = indexer.getSections()[section].toString().trim();
            if (!TextUtils.isEmpty(title)) {
                views.headerText.setText(title);
                views.header.setVisibility(View.VISIBLE);
            } else {
            	views.header.setVisibility(View.GONE);
            }
        } else {
            views.header.setVisibility(View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);

        ContactRowHolder holder = new ContactRowHolder();
        holder.header = view.findViewById(R.id.header);
        holder.headerText = (TextView) view.findViewById(R.id.header_text);
        holder.name = (TextView) view.findViewById(R.id.item_name);
        holder.icon = (ImageView) view.findViewById(R.id.item_icon);
        holder.checked = (ImageView) view.findViewById(R.id.item_checked);
        // The holder is kept as the row's tag so that bindView and updateHeader skip the view
        // lookups.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ContactRowHolder views = (ContactRowHolder) view.getTag();

        // Copies the name into the holder's reusable buffer rather than building a String: column
        // 2 when the display order is 1, otherwise column 1. An empty copy shows the system
        // unknown-name text.
        cursor.copyStringToBuffer(fragment.getDisplayOrder() == 1 ? 2 : 1, views.buffer);
        int size = views.buffer.sizeCopied;
        if (size != 0) {
        	views.name.setText(views.buffer.data, 0, size);
        } else {
        	views.name.setText(unknownName);
        }
        
        views.checked.setImageDrawable(activity.getResources().getDrawable(listView.isItemChecked(cursor.getPosition()) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3));

        final ImageView imageView = views.icon;
        views.icon.setVisibility(View.VISIBLE);
        int position = cursor.getPosition();
        // A null photo column becomes 0, which, like any value of 0 or less, shows the default
        // contact image and starts no load.
        long photoId = cursor.isNull(3) ? 0 : cursor.getLong(3);
        imageView.setTag(new ContactPhotoTag(position, photoId));

        if (photoId <= 0) {
            imageView.setImageResource(R.drawable.contact);
        } else {
            Bitmap photo = null;
            synchronized (photoCache) {
            SoftReference<Bitmap> ref = photoCache.get(photoId);
            if (ref != null) {
              photo = ref.get();
              // A cleared soft reference is removed, so the photo counts as missing and is loaded
              // again.
              if (photo == null) {
                photoCache.remove(Long.valueOf(photoId));
              }
            }
            }

            if (photo != null) {
                imageView.setImageBitmap(photo);
            } else {
                imageView.setImageResource(R.drawable.contact);
                pendingViews.add(imageView);

                // During a fling the view only joins pendingViews; its load starts when scrolling
                // settles.
                if (scrollState != OnScrollListener.SCROLL_STATE_FLING) {
                	loadPhoto(imageView);
                }
            }
        }
    }

    private void loadPhoto(ImageView imageView) {
    	ContactPhotoTag tag = (ContactPhotoTag) imageView.getTag();
    	if (tag == null) {
    		return;
    	}
    	long photoId = tag.contactId;
    	if (photoId <= 0){
    		return;
    	}
    	
    	// The pool is created on demand with three threads; locking on the activity keeps this
    	// from interleaving with the shutdown in cancelPhotoLoads.
    	loadTask = new PhotoLoadTask(photoId, imageView);
    	synchronized (activity) {
    		if (ContactsFragment.executor == null) {
    			ContactsFragment.executor = Executors.newFixedThreadPool(3);
    		}
    		ContactsFragment.executor.execute(loadTask);
    	}
	}

	public void cancelPhotoLoads() {
		synchronized (activity) {
			if (ContactsFragment.executor != null) {
				// shutdownNow interrupts running tasks, which check the interrupt flag before
				// loading and before posting; clearing the field makes the next loadPhoto build a
				// new pool.
				ContactsFragment.executor.shutdownNow();
				ContactsFragment.executor = null;
			}
		}
		// Also removes result messages already posted, so no photos arrive for rows that were
		// scrolled past.
		handler.cancelPending();
	}
	
	/**
	 * Runs on the looper of the thread that built the adapter. A message carries only the view,
	 * and the photo is looked up by the id in the view's current tag. A view recycled for another
	 * row therefore shows that row's cached photo or stays as it is.
	 */
	private class PhotoHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
		    if (activity.isFinishing()) {
				return;
			}

			if (msg.what == 1) {
				ImageView imageView = (ImageView) msg.obj;
				if (imageView == null){
					return;
				}
				ContactPhotoTag tag = (ContactPhotoTag) imageView.getTag();
				if (tag == null) {
					return;
				}
			
				long photoId = tag.contactId;
				if (photoId <= 0){
					return;
				}
	
				SoftReference<Bitmap> ref;
				synchronized (photoCache) {
					ref = photoCache.get(photoId);
				}
				if (ref == null) {
					return;
				}
	
				Bitmap photo = ref.get();
				if (photo == null) {
					synchronized (photoCache) {
						photoCache.remove(photoId);
					}
					return;
				}

				synchronized (imageView) {
					ContactPhotoTag newTag = (ContactPhotoTag) imageView.getTag();
					if (newTag.contactId == photoId) {
						imageView.setImageBitmap(photo);
					    pendingViews.remove(imageView);
					}
				}
			}
		}
	
	    public void cancelPending() {
	        removeMessages(1);
	    }
	}
	
	private class PhotoLoadTask implements Runnable {
	    
		long contactId;

	    private ImageView target;

	    public PhotoLoadTask(long contactId, ImageView target) {
	    	this.contactId = contactId;
	        this.target = target;
	    }

	    @Override
	    public void run() {
	        if (activity.isFinishing()) {
	            return;
	        }

	        if (Thread.interrupted()) {
	            return;
	        }

	        Bitmap photo = null;
	        
	        try {
		        // An OutOfMemoryError while decoding is caught and leaves photo null, so the row
		        // keeps its placeholder.
		        photo = ContactPhotoLoader.loadBitmap(activity, contactId, null);
	        } catch (OutOfMemoryError e) {
	        	
	        }
	        
	        if (photo == null) {
	        	return;
	        }

	        synchronized (photoCache) {
	        	photoCache.put(contactId, new SoftReference<Bitmap>(photo));
	        }
	        
	        // The bitmap stays cached even if the task is interrupted at this point; only the
	        // message is skipped.
	        if (Thread.interrupted()) {
	            return;
	        }

	        Message message = new Message();
	        message.what = 1;
	        message.obj = target;
	        handler.sendMessage(message);
	    }
	}
	
}
