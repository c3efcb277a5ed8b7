/*
 * Shows device contacts in a multi-choice list and opens a contact print preview for the checked
 * rows. onActivityCreated reads the display options from the activity's preferences and derives
 * the query selection and sort clause; onResume then calls reloadContacts, whose asynchronous
 * query result arrives in ContactsQueryHandler.onQueryComplete and is swapped into the adapter.
 * The display options dialog reports back through applyDisplayOptions, which persists the choices,
 * clears the checks and reloads. updateMarkedState keeps the "marked" label and the select-all
 * toggle in step with the checked rows, and onStop drops the cursor and pending photo loads.
 */
package com.torrofen.printhand.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.happy2print.premium.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.DisplayOptionsDialogFragment;
import com.torrofen.printhand.ui.widget.ContactListAdapter;
import com.torrofen.printhand.util.ContactPhotoLoader;
import com.torrofen.printhand.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public class ContactsFragment extends SourceFragment {

	public static ExecutorService executor;
	
	/**
	 * Switched to the with-phones selection when that option is on.
	 */
	private String selection = ContactPhotoLoader.SELECTION_DEFAULT;
	boolean printEnabled;
	
	private ListView listView;
	private ContactListAdapter adapter;
	/**
	 * Stays null, leaving the provider's default order, unless sortOrder is 0 or 1.
	 */
	private String sortClause = null;
	/**
	 * Pending list position and focus, applied once after the first query result and then cleared.
	 */
	private boolean restoreFocus;
	private Parcelable listState = null;
	
	private ContactsQueryHandler queryHandler;
	
	TextView markedText;
	ImageButton selectAllButton;
	
	private View rootView;
	
	private boolean withPhones;
	/**
	 * -1 when the matching column is unavailable on the device; 0 or 1 otherwise.
	 */
	private int sortOrder;
	private int displayOrder;

	private boolean hasDisplayOrder;
	private boolean hasSortOrder;
	
	/**
	 * Checks every row, then updateMarkedState swaps this listener for the deselect one once all
	 * are checked.
	 */
	private OnClickListener selectAllListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (listView != null) {
				for (int i=0; i<listView.getCount(); i++) {
					listView.setItemChecked(i, true);
				}
				updateMarkedState();
			}
		}
	};

	private OnClickListener deselectAllListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (listView != null) {
				for (int i=0; i<listView.getCount(); i++) {
					listView.setItemChecked(i, false);
				}
				updateMarkedState();
			}
		}
	};
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
        if (container == null) {
            return null;
        }
        
        // The list's own state saving is off, so position and focus are restored by hand once the
        // cursor arrives.
        if (savedInstanceState != null) {
        	listState = savedInstanceState.getParcelable("liststate");
        	restoreFocus = savedInstanceState.getBoolean("focused");
        }
        
        // On tablets the print button position does not depend on orientation.
        printEnabled = isTablet();
        
        // Inflated without a parent, so full-size layout params are set explicitly.
        rootView = inflater.inflate(R.layout.fragment_details_contacts, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        final View cmdDisplayOptions = rootView.findViewById(R.id.contacts_toolbar_button_display_options);
        cmdDisplayOptions.setOnClickListener(new OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				showDisplayOptions();
			}
		});
        
        markedText = (TextView) rootView.findViewById(R.id.text_marked);
    	selectAllButton = (ImageButton) rootView.findViewById(R.id.button_mark_all);
        
        listView = (ListView)rootView.findViewById(android.R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new ContactListAdapter(this, listView); 

        listView.setAdapter(adapter);
    	// The adapter also receives scroll events; onResume resets its scrollState to idle.
    	listView.setOnScrollListener(adapter);
    	listView.setOnItemClickListener(new ContactItemClickListener());
    	listView.setSaveEnabled(false);

    	// Needs the activity's content resolver, so it is created while attached.
    	queryHandler = new ContactsQueryHandler(this);
    	
    	applyOrientation(getResources().getConfiguration().orientation);
        return rootView;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	// Column availability picks the defaults: sort and display order are 0 if the column
    	// exists, else -1.
    	hasSortOrder = ContactPhotoLoader.isColumnAvailable(getActivity(), ContactPhotoLoader.SORT_KEY_PRIMARY);
    	hasDisplayOrder = ContactPhotoLoader.isColumnAvailable(getActivity(), ContactPhotoLoader.DISPLAY_ORDER_KEY);
    	
    	SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

		withPhones = prefs.getBoolean("with_phones", false);
		
		// e.g. no stored "sort_order" and the column present gives 0, which selects the primary
		// sort key below.
		sortOrder = prefs.getInt("sort_order", hasSortOrder ? 0 : -1);
		displayOrder = prefs.getInt("display_order", hasDisplayOrder ? 0 : -1);
		
		if (withPhones) {
			selection = ContactPhotoLoader.SELECTION_WITH_PHONES;
		}

	    if (sortOrder == 0) {
	    	sortClause = ContactPhotoLoader.SORT_KEY_PRIMARY;
	    } else if (sortOrder == 1){
	    	sortClause = ContactPhotoLoader.SORT_KEY_ALTERNATIVE;
	    }
	}

	public void showDisplayOptions() {
		
		// Passes this fragment's id and the current option values to the dialog.
		DialogFragment df = DisplayOptionsDialogFragment.newInstance(getId(), withPhones, sortOrder, displayOrder);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        df.show(fm, "dialog");
	}
	
	public void applyDisplayOptions(boolean newWithPhones, int newSortOrder, int newDisplayOrder) {
		
		// Does nothing when no option changed, so checks and scroll position are kept.
		if (withPhones != newWithPhones || sortOrder != newSortOrder || displayOrder != newDisplayOrder) {
			
			withPhones = newWithPhones;
			sortOrder = newSortOrder;
			displayOrder = newDisplayOrder;
		    
			SharedPreferences.Editor prefs = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
			prefs.putBoolean("with_phones", withPhones);
			prefs.putInt("sort_order", sortOrder);
			prefs.putInt("display_order", displayOrder);
			prefs.commit();
			
			selection = withPhones ? ContactPhotoLoader.SELECTION_WITH_PHONES : ContactPhotoLoader.SELECTION_DEFAULT;
		    if (sortOrder == 0) {
		    	sortClause = ContactPhotoLoader.SORT_KEY_PRIMARY;
		    } else if (sortOrder == 1){
		    	sortClause = ContactPhotoLoader.SORT_KEY_ALTERNATIVE;
		    }
			
		    // Checks are cleared because rows move when the selection or order changes, and
		    // positions would then point at other contacts.
		    if (listView != null) {
		    	for (int i=0; i<listView.getCount(); i++)
		    		listView.setItemChecked(i, false);
		    }
		    
			reloadContacts();
			updateMarkedState();
		}
	}
	
	public int getSortOrder() {
		return sortOrder;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	
	private void updateMarkedState() {

    	try {
    		if (markedText != null) {
		        
		        // Counts only true entries, since the array can hold false entries for unchecked
		        // rows; e.g. 3 of 10 checked fills the label with 3 and 10.
		        SparseBooleanArray importedPosition = listView.getCheckedItemPositions();
		        int markedItems = 0;
		        
		        for (int i=0; i<importedPosition.size(); i++) {
		        	if (importedPosition.valueAt(i))
		        		markedItems++;
		        }
		        
		        int count = listView.getCount();
		        
		        markedText.setText(String.format(getResources().getString(R.string.label_marked), markedItems, count));
		        
		        // When all rows are checked the button deselects all; the ok icon needs a
		        // non-empty list, so an empty list shows the not-ok icon.
		        selectAllButton.setOnClickListener(markedItems == count ? deselectAllListener : selectAllListener);
		        selectAllButton.setImageResource((count != 0 && markedItems == count) ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);
    		}
    	} catch (Exception e) {
    		CrashReporter.report(e);
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Cleared while holding the cache object's own lock, so photos are reloaded after
		// returning.
		if (adapter.photoCache != null) {
			synchronized (adapter.photoCache) {
				adapter.photoCache.clear();
			}
		}
		adapter.scrollState = OnScrollListener.SCROLL_STATE_IDLE;
		reloadContacts();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved by hand because setSaveEnabled(false) turns off the list's own saving.
		outState.putParcelable("liststate", listView.onSaveInstanceState());
		outState.putBoolean("focused", listView.hasFocus());
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Suppresses the empty view before dropping the cursor, then cancels outstanding photo
		// loads.
		adapter.setSuppressEmpty(true);
		adapter.changeCursor(null);
		adapter.cancelPhotoLoads();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Tablets keep one layout, so only phones rearrange the print button on rotation.
	    if (!printEnabled) {
	    	applyOrientation(newConfig.orientation);
	    }
	}
	
	private void applyOrientation(int orientation) {
		
		boolean isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
	    View button;
	    
	    // Tablets or landscape use button_print and hide the print toolbar; portrait phones show
	    // the toolbar with button_print_2 and hide button_print.
	    if (printEnabled || isLandscape) {
	    	button = rootView.findViewById(R.id.button_print);
	    	rootView.findViewById(R.id.toolbar_print).setVisibility(View.GONE);
	    } else {
	    	button = rootView.findViewById(R.id.button_print_2);
	    	rootView.findViewById(R.id.toolbar_print).setVisibility(View.VISIBLE);
	    	rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
	    }
	    
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				BaseActivity ba = (BaseActivity) getActivity();
				ba.showProgressMessage(getResources().getString(R.string.label_processing));
				
				// First pass sizes the array, second fills it with column 0 of each checked cursor
				// row parsed as an int; e.g. {2:true, 5:false, 7:true} gives two ids from rows 2
				// and 7.
				SparseBooleanArray importedPosition = listView.getCheckedItemPositions();
				int checkedCount = 0;
				for (int i=0; i<importedPosition.size(); i++) {
					if (importedPosition.valueAt(i))
						checkedCount++;
				}
				int[] data = new int[checkedCount];
				int next = 0;

				for (int i=0; i<importedPosition.size(); i++) {
					if (importedPosition.valueAt(i)) {

						Cursor c = adapter.getCursor();
						int contactPosition = importedPosition.keyAt(i);
						c.moveToPosition(contactPosition);
						data[next++] = Integer.valueOf(c.getString(0));
					}
				}
				
				ba.dismissProgress();
				
				// Opens the preview only when something is checked, otherwise shows a toast.
				if (data.length > 0) {
					Intent intent = new Intent();
					intent.setClass(getActivity(), ActivityPreviewContacts.class);
					intent.putExtra("type", getType());
					intent.putExtra("data", data);
					intent.putExtra("display_order", displayOrder);

					startActivity(intent);
				} else {
					Toast toast = Toast.makeText(getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		});
	}
	
    /**
     * Holds the fragment weakly so a pending query does not keep a destroyed fragment alive.
     */
    private static class ContactsQueryHandler extends AsyncQueryHandler {
        protected final WeakReference<ContactsFragment> fragmentRef;

        public ContactsQueryHandler(ContactsFragment fragment) {

            super(fragment.getActivity().getContentResolver());
            fragmentRef = new WeakReference<ContactsFragment>(fragment);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {

            ContactsFragment fragment = fragmentRef.get();
            // When the fragment is gone or being removed the cursor is closed instead of handed to
            // the adapter.
            if (fragment == null || fragment.isRemoving()) {
                c.close();
            } else {
            	fragment.adapter.setSuppressEmpty(false);
                fragment.adapter.changeCursor(c);
                
    			// Restores the saved position only after data is present, then clears it so later
    			// reloads keep the current scroll.
    			if (fragment.listState != null) {
					fragment.listView.onRestoreInstanceState(fragment.listState);
					if (fragment.restoreFocus) {
						fragment.listView.requestFocus();
					}
					fragment.restoreFocus = false;
					fragment.listState = null;
				}
    			fragment.updateMarkedState();
            }
            // List visibility follows the adapter, hiding the list when it has no rows.
            if (fragment != null) {
                fragment.listView.setVisibility(fragment.adapter.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }
    }

    public void reloadContacts() {
		
		// Suppresses the empty view while the query runs, and cancels any earlier query so only
		// the latest result lands.
		adapter.setSuppressEmpty(true);
		
		// 42 identifies the contacts query
	    queryHandler.cancelOperation(42);
	    
	    // The display-order column is requested only where the device has it.
	    String[] projection = hasDisplayOrder ? ContactPhotoLoader.PROJECTION_WITH_DISPLAY_ORDER : ContactPhotoLoader.PROJECTION;
	    Uri uri = ContactPhotoLoader.CONTENT_URI;
	    
	    queryHandler.startQuery(42, null, uri, projection, selection, null, sortClause);
	}
    
    private class ContactItemClickListener implements AdapterView.OnItemClickListener {
    	
    	@Override
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		
    		if (listView != null) {
				updateMarkedState();
				if (DeviceUtils.isJellyBeanOrLater()) {
					listView.setItemChecked(position, listView.isItemChecked(position));
				}
				if (DeviceUtils.isNougatOrLater()) {
					adapter.notifyDataSetChanged();
				}
    		}
    	}

    }
}
