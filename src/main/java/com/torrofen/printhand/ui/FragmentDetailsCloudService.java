/*
 * Shows one cloud service's file browser: a toolbar with sign-in/out, reload, filter and search
 * controls above a list area that holds a FragmentExplorerCloudService child. y0 resolves the
 * CloudAccount from the "service" argument, C0 builds the view and the filter items, and s0 lays
 * out the toolbar for the orientation, applies the login state and places the first explorer.
 * Every filter, search or login change goes through applyFilterAndReload, which replaces the child
 * explorer with a fresh one built from filterIndex, textFilter and isLoggedIn. The filter index
 * and search text survive recreation through the bundle keys written in U0 and read back in C0.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cloud.CloudAccount;

import com.torrofen.printhand.ui.widget.FilterItemView;
import com.happy2print.premium.R;
import logging.ErrorLogger;

import java.util.ArrayList;

public class FragmentDetailsCloudService extends FragmentDetails {
	
	/**
	 * Set in y0 from the "service" argument; login, logout, authorization and activity-result
	 * handling all go through it.
	 */
	private CloudAccount cloudAccount;
	private View rootView;
	/**
	 * One view per entry of filters, each tagged with its index so clicks and check marks map back
	 * to filterIndex.
	 */
	private ArrayList<FilterItemView> filterItems;
	private String[] filters;
	/**
	 * Cast from o() in y0; a null or finishing activity makes applyFilterAndReload return without
	 * doing anything.
	 */
	private ProgressActivity activity;
	/**
	 * The explorer now in files_cloud_storage_list, used by reload and back handling; null until
	 * applyFilterAndReload runs or s0 finds a restored child.
	 */
	private FragmentExplorerCloudService currentExplorer;
	
	private Button logoutButton;
	private Button reloadButton;
	/**
	 * Both point at whichever toolbar copy, vertical or horizontal, updateToolbarLayout made
	 * visible.
	 */
	private EditText searchText;
	private View searchButton;
	
	private String serviceName;
	private boolean isTablet;
	
	private String type;

	/**
	 * Index into filters; 0 together with an empty textFilter means no search mode, as
	 * getSearchMode shows.
	 */
	public int filterIndex = 0;
	public String textFilter = ""; 
	
	boolean isLoggedIn;
    boolean isLandscape;
    
	
	// enables/disables the whole view tree
	private void setViewTreeEnabled(View view, boolean enabled) {
		view.setEnabled(enabled);
		if(view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for(int i = 0; i < group.getChildCount(); i++) {
				setViewTreeEnabled(group.getChildAt(i), enabled);
			}
		}
	}
	
	// 1 when a filter or a search text is active, 0 otherwise
	private int getSearchMode(){
		// Example: filterIndex 0 with textFilter "abc" gives 1, filterIndex 2 gives 1 whatever the
		// text, and only index 0 with empty text gives 0. createFragment turns 1 into the search
		// explorer and any other value into the device explorer.
		return filterIndex != 0 ? 1 : (textFilter.length() == 0 ? 0 : 1) ;	
	}
	
	private void updateLoginState(boolean isLoggedIn){
		this.isLoggedIn = isLoggedIn;
		if(this.isLoggedIn){
			logoutButton.setText(R.string.logout);
	        
		}else{
			// The whole tree is locked first and logout re-enabled after, so the sign-in button is
			// the one live control; swapping the two calls would leave it disabled too.
			setViewTreeEnabled(rootView,false);
			logoutButton.setEnabled(true);
			logoutButton.setText(R.string.sign_in);
		}
	}
	
	
	private void updateToolbarLayout(int orientation){
		View vToolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View vToolbarH = rootView.findViewById(R.id.files_toolbar_h);
		
		// Landscape shows the vertical toolbar and portrait the horizontal one; the other copy is
		// hidden.
		this.isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		
        if(isLandscape) {
	        vToolbarV.setVisibility(View.VISIBLE);
	        vToolbarH.setVisibility(View.GONE);
	        
        }else{
        	vToolbarV.setVisibility(View.GONE);
	        vToolbarH.setVisibility(View.VISIBLE);
        }
	    
	    
        // Listeners are bound again on each call because each toolbar copy has its own search
        // button and text field.
        searchButton =  rootView.findViewById(isLandscape ? R.id.item_search_button_v:R.id.item_search_button_h); 
        searchButton.setOnClickListener(searchClickListener);
        
		searchText = (EditText) rootView.findViewById(isLandscape ? R.id.item_search_text_v:R.id.item_search_text_h); 
		// Copies the current textFilter into the newly chosen field so the search text carries
		// across orientation changes.
		searchText.setText(textFilter);
		searchText.setOnEditorActionListener(searchEditorListener);
		searchText.setOnKeyListener(searchKeyListener);
		
	}
	
	private void clearDropboxTokens() {
		// make sure keys are empty
        SharedPreferences sp = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("DropboxTokenKey");
        editor.remove("DropboxTokenSecret");
        editor.apply();
	}
	
	private void updateFilterCaption(int searchMode){
		
		TextView vTextFilter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		vTextFilter.setText(this.textFilter);
		
		TextView vFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
		// filterIndex must lie within filters, which holds for indexes coming from the item tags
		// or the filter dialog.
		vFilterCaption.setText(filters[filterIndex]);
		// Both captions appear only in search mode and are hidden otherwise.
		if(searchMode == 1){
			
			vFilterCaption.setVisibility(View.VISIBLE);
			vTextFilter.setVisibility(View.VISIBLE);
			
		}else{
			
			vFilterCaption.setVisibility(View.GONE);
			vTextFilter.setVisibility(View.GONE);
			
		}
	}
	
	
	@Override
	public View C0(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container no view is built.
		if (container == null) {
			return null;
		}

		isTablet = isTabletLayout();

		rootView = inflater.inflate(
				R.layout.fragment_details_cloud_storage, container, false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		View vToolbarV = rootView.findViewById(R.id.files_toolbar_v);
		View vToolbarH = rootView.findViewById(R.id.files_toolbar_h);
		
	    // Both toolbars start hidden; updateToolbarLayout, called from s0, shows the one for the
	    // current orientation.
	    vToolbarV.setVisibility(View.GONE);
	    vToolbarH.setVisibility(View.GONE);			

		logoutButton = (Button) rootView
				.findViewById(R.id.button_cloud_storage_logout);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Signed in: log out and switch to the signed-out state, logging any failure.
				// Signed out: start authorization with this fragment, whose t0 receives the
				// result.
				if (isLoggedIn){
					try {
						cloudAccount.logout();
						showLoggedOut();
					} catch (Exception e) {
						ErrorLogger.e(e);
					}
				}else {
					cloudAccount.authorize(FragmentDetailsCloudService.this);
				}
			}
		});

		reloadButton = (Button) rootView
				.findViewById(R.id.button_cloud_storage_reload);
		reloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Does nothing before any explorer exists.
				if (currentExplorer != null) {
					currentExplorer.reloadContent(true);
				}
			}
		});
		
		View vFilterButton = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		
		vFilterButton.setOnClickListener(new View.OnClickListener() {  
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});

		// filter check list
		filterItems = new ArrayList<>();

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(10, 4, 10, 4);

		final View.OnClickListener filterClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag set in the loop below is the filter's position in filters.
				final Integer index = (Integer) v.getTag();
				applyFilterAndReload(index, null);
			}
		};

		this.filters = this.Q().getStringArray(R.array.file_filters);

		LinearLayout lToolbar = (LinearLayout) rootView
				.findViewById(R.id.files_toolbar_filters_holder);
		// Each filter gets a FilterItemView in the toolbar holder, tagged with its index i and
		// sharing one click listener.
		for (int i = 0; i < this.filters.length; i++) {
			final FilterItemView vFilterItem = new FilterItemView(
					inflater.getContext(), 0,
					this.filters[i], "files_" + "device");
			vFilterItem.setLayoutParams(lp);
			lToolbar.addView(vFilterItem);
			this.filterItems.add(vFilterItem);
			vFilterItem.setTag(i);
			vFilterItem.setOnClickListener(filterClickListener);
		}

		// Restores the values U0 saved, sets the filter button caption and checks the item whose
		// tag matches.
		if (savedInstanceState != null) {
			filterIndex = savedInstanceState.getInt("cur_files_filter");
			((TextView) vFilterButton.findViewById(R.id.files_toolbar_button_filter_text))
					.setText(this.filters[filterIndex]);
			textFilter = savedInstanceState.getString("cur_files_text_filter");
			((FilterItemView)lToolbar.findViewWithTag(filterIndex)).setChecked(true);
		}
		
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int key, KeyEvent event) {
				boolean ret = false;
	    		   // Back is consumed only on key-up, only for a device explorer that is not at
	    		   // its root, and only if its handleBackPressed returns true; otherwise the event
	    		   // passes on.
	    		   if (key == KeyEvent.KEYCODE_BACK) {
	    			   if (event.getAction() == KeyEvent.ACTION_UP) {
	    				   if(currentExplorer instanceof FragmentExplorerDeviceCloudService){
	    					   FragmentExplorerDeviceCloudService exp = (FragmentExplorerDeviceCloudService) currentExplorer;
	    					   if(!exp.isAtRoot()){
	    						   ret = exp.handleBackPressed();
	    					   }
	    				   }
	    			   }
	    		   }
	    		   return ret;
			}
		});
		
		return rootView;
	}

	@Override
	public void T0() {
		// Switches to the signed-out UI if the account is no longer authorized, before super.T0
		// runs.
		if (!cloudAccount.isAuthorized()) {
			showLoggedOut();
		}
		super.T0();
	}

	@Override
	public void U0(Bundle outState) {
		super.U0(outState);
		outState.putInt("cur_files_filter", filterIndex);
		outState.putString("cur_files_text_filter", textFilter);
	}

	@Override
	public void removeChildFragments() {
		// Removes the explorer held in the list container; a failing commit is logged rather than
		// thrown.
		final Fragment fragmentList = u().i0(
				R.id.files_cloud_storage_list);
		if (fragmentList != null) {
			final FragmentTransaction fragmentTransaction = u().n();
			fragmentTransaction.u(FragmentTransaction.TRANSIT_NONE);
			fragmentTransaction.o(fragmentList);
			try {
				fragmentTransaction.h();
			} catch (Exception e) {
				ErrorLogger.e(e);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateToolbarLayout(newConfig.orientation);
	}

	public void setReloadEnabled(boolean enabled) {
		// Ignored before the button exists, while signed out, or when g0 is false, so a signed-out
		// screen keeps its reload button locked.
		if ((reloadButton != null) && (isLoggedIn)&& g0()) {
			reloadButton.setEnabled(enabled);
		}
	}

	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);

		// The token keys are cleared each time s0 runs, before the account's authorization is
		// read.
		clearDropboxTokens();

		isLoggedIn = cloudAccount.isAuthorized();
		
		// Must run before applyFilterAndReload, which writes into searchText, the field assigned
		// here.
		this.updateToolbarLayout(this.Q()
	            .getConfiguration().orientation);
		
		this.updateLoginState(isLoggedIn);

		// On a fresh start the first explorer is built from the current filter and text; after
		// recreation the explorer already in the container is reused instead of replaced.
		if (savedInstanceState == null) {
			applyFilterAndReload(-1,null);	
		}else{
			Fragment fExplorer = u().i0(R.id.files_cloud_storage_list);
			if(fExplorer != null && fExplorer instanceof FragmentExplorerCloudService){
				currentExplorer = (FragmentExplorerCloudService) fExplorer;
			}
		}
	}
	
	
	/**
	 * An index below 0 keeps filterIndex and null text keeps textFilter, so (-1, null) only
	 * rebuilds the explorer. Example: (2, null) selects the third filter, keeps the text, checks
	 * only item 2 and, as filterIndex is non-zero, creates a search explorer.
	 */
	public void applyFilterAndReload(int index, String text) {
		// Returns early without a usable host, so late callbacks touch no views and commit no
		// transaction.
		if(activity == null || activity.isFinishing() || !g0()){
			return;
		}
		
		if(index >= 0){
			this.filterIndex = index;
		}
		
		if(text != null){
			this.textFilter = text;
		}
		
		
		searchText.setText(this.textFilter);
		
		View vFilterButton = rootView
				.findViewById(R.id.files_toolbar_button_filter_cloud);
		((TextView) vFilterButton.findViewById(R.id.files_toolbar_button_filter_text)).setText(this.filters[filterIndex]);
		
		// Checks only the item whose tag equals filterIndex and unchecks all others.
		for(FilterItemView itemFilter : this.filterItems){
			itemFilter.setChecked(((Integer)itemFilter.getTag()) == filterIndex );
		}
		
		int searchMode = getSearchMode();
		
		updateFilterCaption(searchMode);

		// A new explorer is created on every call and replaces whatever the list container held,
		// with a fade transition.
		currentExplorer = FragmentExplorerCloudService.createFragment(searchMode,
				isLoggedIn, serviceName, isTablet,type);
		
		final FragmentTransaction fragmentTransaction = u().n();
		fragmentTransaction.p(
				R.id.files_cloud_storage_list, currentExplorer);
		fragmentTransaction
				.u(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		fragmentTransaction.i();
	}

	@Override
	public void t0(int requestCode, int resultCode, Intent data) {
		super.t0(requestCode, resultCode, data);
		// The account consumes the result first; only if it is now authorized is the screen
		// unlocked and the explorer rebuilt as signed in, otherwise the signed-out state stays.
		cloudAccount.handleActivityResult(requestCode, resultCode, data);
		if (cloudAccount.isAuthorized()) {
			isLoggedIn = true;
			setViewTreeEnabled(rootView, true);
			updateLoginState(isLoggedIn);
			applyFilterAndReload(-1, null);
		}
	}

	public void showLoggedOut() {
		// Locks the UI and rebuilds the explorer with isLoggedIn false, keeping the current filter
		// and text.
		updateLoginState(false);
		applyFilterAndReload(-1, null);
	}

	public void showFilterDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.choose_filter);
        // The dialog lists the same filters array, so the chosen position is a valid filterIndex.
        builder.setItems(this.filters, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	applyFilterAndReload(which, null);
            }
        })
        .show();

	}

	@Override
	public void y0(Bundle savedInstanceState) {
		super.y0(savedInstanceState);
		activity = (ProgressActivity) o();
		Bundle bundle = t();
		// Both values come from the bundle returned by t(); the service name also selects the
		// CloudAccount.
		this.type = bundle.getString("type");
		serviceName = bundle.getString("service");
		cloudAccount = CloudAccount.forService(serviceName, activity);
	}
	
    private View.OnKeyListener searchKeyListener = new View.OnKeyListener()
    {
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            
        	// Enter is consumed on key-down and key-up, but the search runs only on key-up, so one
        	// press starts one search.
        	if(keyCode == KeyEvent.KEYCODE_ENTER) {
        		if (event.getAction() == KeyEvent.ACTION_UP) {
        			searchButton.performClick();
        		}
        		return true;
        	}
        	
        	return false;
        }
    };    
        
    private TextView.OnEditorActionListener searchEditorListener = new TextView.OnEditorActionListener()
    {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // The keyboard's search action takes the same path as tapping the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
            	searchButton.performClick();
                return true;
            }
            
            return false;  
        }
    };
    
    private View.OnClickListener searchClickListener  = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // Hides the soft keyboard from the focused view; any failure is logged so the
                // search still runs.
                View view = a0().findFocus();
                if (view != null)
                {
                    InputMethodManager imm = (InputMethodManager)o().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);                
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
            	ErrorLogger.e(e);
            }
             
            // Keeps the current filter and applies the typed text; empty text clears the text
            // search.
            applyFilterAndReload(-1,searchText.getText().toString());
        }  
    };

}
