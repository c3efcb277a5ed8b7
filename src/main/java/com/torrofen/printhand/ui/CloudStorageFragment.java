/*
 * Hosts a browser for one cloud storage service, with a category filter and a text search above a
 * child list fragment. onCreate builds a CloudProvider from the "service" argument; onCreateView
 * wires the sign-in/logout, reload, filter and back-key handlers; onActivityCreated reads the auth
 * state, picks the toolbar for the orientation and either builds the list or re-attaches the
 * restored one. Filter buttons, the filter dialog and the three search triggers all go through
 * applyFilter, which replaces the child CloudBrowserFragment with a new one. The signedIn flag
 * decides whether the whole view is disabled, and onActivityResult re-enables it once the provider
 * reports authorization.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.happy2print.premium.R;
import com.torrofen.CrashReporter;
import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.printhand.services.CloudClientFactory;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;

import java.util.ArrayList;

public class CloudStorageFragment extends SourceFragment {

	private BaseActivity hostActivity;

	/**
	 * Index into filterNames; 0 together with an empty textFilter counts as "no filter" in
	 * getFilterState.
	 */
	public int currentFilter = 0;
	public String textFilter = "";
	boolean isLandscape;
	
	/**
	 * One button per filterNames entry, each tagged with its Integer index so clicks and
	 * findViewWithTag can map back to a filter.
	 */
	private ArrayList<DashboardButton> filterViews;
	
	private View rootView;
	/**
	 * Both search views are re-bound by applyOrientation to whichever toolbar (vertical or
	 * horizontal) is visible.
	 */
	private EditText searchText;
	private View searchButton;
	
	/**
	 * Replaced on every applyFilter call and re-fetched from the child fragment manager after
	 * recreation.
	 */
	private CloudBrowserFragment listFragment;
	
	private String[] filterNames;
	
	boolean signedIn;
	private Button logoutButton;
    private boolean supportsMultiSelect;

    private Button reloadButton;
	
	private CloudProvider cloudApi;
	private String type;
	private String serviceName;
		
	/**
	 * Consumes both the down and the up of Enter but clicks only on up, so one press runs one
	 * search.
	 */
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				return true;
			}
			
			return false;
		}
	};
	
	private OnEditorActionListener searchEditorListener = new OnEditorActionListener () {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			
			return false;
		}
		
	};
	
	/**
	 * Hides the soft keyboard, then applies the typed text while passing -1 so the current
	 * category is kept.
	 */
	private OnClickListener searchClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
	        // hide keyboard
	        try {
		        View viewFocus = CloudStorageFragment.this.getView().findFocus();
		        if ( viewFocus != null) {
		        	InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	if (imm != null)
		        		imm.hideSoftInputFromWindow(viewFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		        }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
			
			// The typed text always replaces textFilter, so an empty field clears the text filter.
			applyFilter(-1, searchText.getText().toString());
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity = (BaseActivity)getActivity();
		
		// The fragment must be created with arguments holding "type" and "service"; "service"
		// selects both the provider and its config.
		Bundle args = getArguments();
		type = args.getString("type");
		serviceName = args.getString("service");
		cloudApi = CloudProvider.create(serviceName, CloudClientFactory.getServiceConfig(serviceName), hostActivity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a container nothing is inflated and no listeners are wired.
		if (container == null) {
            return null;
        }
		
        // Tablets get multi-select lists; the flag is passed to each new CloudBrowserFragment.
        supportsMultiSelect = isTablet();
		
		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		final View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        final View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
        
        // Both toolbars start hidden; applyOrientation later shows exactly one of them.
        toolbarV.setVisibility(View.GONE);
        toolbarH.setVisibility(View.GONE);
		
		logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
		// One button toggles: when signed in it logs out and resets the UI, otherwise it starts
		// the provider's auth flow, whose result returns through onActivityResult.
		logoutButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				if (signedIn) {
					try {
						cloudApi.logout();
						resetToSignedOut();
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
				} else {
					cloudApi.startAuth(CloudStorageFragment.this);
				}
			}
		});

        reloadButton = (Button)rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listFragment != null) {
                    // Reloads the current list in place instead of building a new list fragment as
                    // applyFilter does.
                    listFragment.loadDirectory(true);
                }
            }
        });
		
		View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		
		filterViews = ListFactory.newArrayList();
		
		LinearLayout.LayoutParams filterLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		filterLp.setMargins(10, 4, 10, 4);
		
		OnClickListener filterClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selects the category from the button's tag; null text keeps the current search
				// text.
				applyFilter(((Integer)v.getTag()).intValue(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout filterHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i=0; i<filterNames.length; i++) {
			DashboardButton filterButton1 = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			filterButton1.setLayoutParams(filterLp);
			filterHolder.addView(filterButton1);
			filterViews.add(filterButton1);
			filterButton1.setTag(i);
			filterButton1.setOnClickListener(filterClickListener);
		}

        // The logo view is made visible for one service name only.
        if ("adobe".equals(serviceName)) {
            rootView.findViewById(R.id.adobe_logo).setVisibility(View.VISIBLE);
        }
		
		// Restores filter and text saved by onSaveInstanceState, then checks the matching button
		// and sets the caption.
		if (savedInstanceState != null) {
		    currentFilter = savedInstanceState.getInt("cur_files_filter");
		    textFilter = savedInstanceState.getString("cur_files_text_filter");

	        // findViewWithTag compares with equals, so the autoboxed currentFilter matches the
	        // Integer tag set in the loop above.
	        DashboardButton tempButton = (DashboardButton)filterHolder.findViewWithTag(currentFilter);
            tempButton.setChecked(true);

            TextView captionFilter = (TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text);
            captionFilter.setText(filterNames[currentFilter]);
		}
		
		rootView.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Back consumes the key only when the list is a search list away from its root;
				// goUp's result decides, otherwise the host handles back.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (listFragment instanceof CloudSearchListFragment) {
						CloudSearchListFragment csf = (CloudSearchListFragment)listFragment;
						if (! csf.isAtRoot()) {
							return csf.goUp();
						}
					}

					
					return false;
				}
				
				return false;
			}
		});
		
		return rootView;
	}
	
	@Override
	public void onResume() {
	    // If authorization was lost while paused, the UI is switched to signed-out and the list
	    // rebuilt before resuming.
	    if (!cloudApi.isAuthorized()) {
            resetToSignedOut();
        }
	    super.onResume();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        // Removes two stored token entries from the "CLOUD" preferences every time the activity is
        // created.
        clearSavedTokens();
		
		signedIn = cloudApi.isAuthorized();

        // Must run before applyFilter, which writes into searchText that applyOrientation binds.
        applyOrientation(getResources().getConfiguration().orientation);
		
		updateLoginState(signedIn);
		
		// On a fresh start the list is built here; after recreation the child manager has restored
		// it, so only the reference is recovered.
		if (savedInstanceState == null) {
	        applyFilter(-1, null);
	    } else {
	        Fragment f;
	        f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
	        if (f != null && f instanceof CloudBrowserFragment) {
	            listFragment = (CloudBrowserFragment) f;
	        }   
	    }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The provider processes the result first; only if it is then authorized is the view
	    // re-enabled and the list rebuilt, otherwise nothing changes.
	    cloudApi.onActivityResult(requestCode, resultCode, data);
	    if (cloudApi.isAuthorized()) {
	        signedIn = true;
            setEnabledRecursive(rootView, true);
	        updateLoginState(true);
	        applyFilter(-1, null);
	    }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("cur_files_filter", currentFilter);
		outState.putString("cur_files_text_filter", textFilter); 
	}

    private void clearSavedTokens() {
        SharedPreferences.Editor prefs = hostActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE).edit();
        prefs.remove("DropboxTokenKey");
        prefs.remove("DropboxTokenSecret");
        prefs.commit();
    }
	
	/**
	 * filterState 1 shows both captions, 0 hides both; the text caption may show an empty string
	 * when only a category is set.
	 */
	private void updateCaptions(int filterState) {

		TextView textFilterText = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        textFilterText.setText(textFilter);
        
        TextView filterText = (TextView) rootView.findViewById(R.id.files_caption_filter);
        filterText.setText(filterNames[currentFilter]);
        
        if (filterState == 1) {
            filterText.setVisibility(View.VISIBLE);
            textFilterText.setVisibility(View.VISIBLE);
        } else {
            filterText.setVisibility(View.GONE);
            textFilterText.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Returns 1 when any filter is active, e.g. currentFilter 0 with text "abc" gives 1, while 0
	 * with "" gives 0.
	 */
	private int getFilterState() {
        if (currentFilter != 0) {
            return 1;
        } else {
	        return textFilter.length() == 0 ? 0 : 1;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyOrientation(newConfig.orientation);
    }

    /**
     * Ignored while signed out or detached, so the reload button stays disabled by
     * updateLoginState(false).
     */
    public void setReloadEnabled(boolean enabled) {
        if (reloadButton != null && signedIn && isAdded()) {
            reloadButton.setEnabled(enabled);
        }
    }
    
    /**
     * Enables or disables the view and, depth first, every descendant.
     */
    private void setEnabledRecursive(View view, boolean enabled) {
    	view.setEnabled(enabled);
    	if (view instanceof ViewGroup) {
    		ViewGroup vg = (ViewGroup)view;
    		for (int i=0; i<vg.getChildCount(); i++) {
    			setEnabledRecursive(vg.getChildAt(i), enabled);
    		}
    	}
    }
    
    /**
     * Signing in only changes the label; re-enabling the views is left to the caller, as
     * onActivityResult does. Signing out disables everything except the logout button, which
     * becomes the sign-in button.
     */
    private void updateLoginState(boolean loggedIn) {
    	signedIn = loggedIn;
    	if (loggedIn) {
    		logoutButton.setText(R.string.button_logout);
    	} else {
            setEnabledRecursive(rootView, false);
            logoutButton.setEnabled(true);
            logoutButton.setText(R.string.label_sign_in);
    	}
    }
    
    public void resetToSignedOut() {
    	updateLoginState(false);
	    applyFilter(-1, null);
    }
    
    /**
     * Landscape shows the vertical toolbar and portrait the horizontal one; the search views and
     * their listeners are rebound to the visible one and refilled from textFilter.
     */
    private void applyOrientation(int orientation) {
    	final View toolbarV = rootView.findViewById(R.id.files_toolbar_v);
        final View toolbarH = rootView.findViewById(R.id.files_toolbar_h);
    	
    	isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        if (isLandscape) {
            toolbarV.setVisibility(View.VISIBLE);
            toolbarH.setVisibility(View.GONE);
        } else {
            toolbarV.setVisibility(View.GONE);
            toolbarH.setVisibility(View.VISIBLE);
        }
        searchButton = rootView.findViewById(isLandscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        
        searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v : R.id.item_search_text_h);
        searchText.setText(textFilter);
        searchText.setOnEditorActionListener(searchEditorListener);
        searchText.setOnKeyListener(searchKeyListener);
        searchText.clearFocus();
        
        // Moves focus to a placeholder view so the search field does not take focus and raise the
        // keyboard.
        rootView.findViewById(R.id.tmp_focus).requestFocus();
    }
    
    public void showFilterDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(hostActivity);
		b.setTitle(R.string.label_choose_filter);
		b.setItems(filterNames, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// which is the chosen row, in the same order as filterNames, so it is a valid
				// filter index.
				applyFilter(which, null);
			}
		}).show();
	}
    
    public void applyFilter(int newFilter, String newText) {
        
        // Skipped while the activity is gone or finishing or the fragment is detached, because the
        // child transaction and views would be unusable.
        if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) {
            return;
        }
        
        // Negative filter or null text means "keep the current value", which is how search and
        // reloads change only one part.
        if (newFilter >= 0)
            currentFilter = newFilter;
        if (newText != null) 
            textFilter = newText;
        
        searchText.setText(textFilter);
        
        View filterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        TextView captionFilter = (TextView) filterButton.findViewById(R.id.files_toolbar_button_filter_text);
        captionFilter.setText(filterNames[currentFilter]);
        
        for (DashboardButton fb : filterViews) {
            
            // Unboxes the tag and compares by value, so exactly the selected button is checked.
            boolean active = (Integer)fb.getTag() == currentFilter;
            fb.setChecked(active);
        }
        
        int filterState = getFilterState();
        updateCaptions(filterState);

        // A new list fragment is built on each call with the current state, so every filter change
        // rebuilds the list.
        listFragment = CloudBrowserFragment.newInstance(filterState, signedIn, serviceName, supportsMultiSelect, type);
        
        android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.files_cloud_storage_list, listFragment);
        ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Allows committing after state was saved, e.g. from onResume or onActivityResult,
        // accepting that the change may be lost.
        ft.commitAllowingStateLoss();
        
    }
    
	@Override
	public void refresh() {
		// Removes the current list without adding a new one; commit failures are reported instead
		// of thrown.
		Fragment fl = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

        if (fl != null) {
        	android.support.v4.app.FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        	ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
        	ft.remove(fl);
        	try {
        		ft.commit();
        	} catch (Exception e) {
        		CrashReporter.report(e);
        		e.printStackTrace();
        	}
        }
	}
    
    
}
