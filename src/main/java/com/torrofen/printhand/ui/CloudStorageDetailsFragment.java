/*
 * Shows one cloud folder listing inside a child FileBrowserFragment2 and lets the user narrow it
 * with a type filter, picked from the file_filters string array, and a text search. The filter
 * state is held in two static fields, so every instance shares it and it outlives any one
 * fragment. applyFilter is the single path for every filter change: it syncs the search box,
 * filter label, filter buttons and caption, then replaces the child list fragment with a new one.
 * Arguments from newInstance supply the folder link, the tablet flag and an enabled flag. The
 * enabled flag disables the whole view tree and skips the first load. The landscape or portrait
 * toolbar is chosen in applyOrientation, which rebinds the search views each time.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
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

import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class CloudStorageDetailsFragment extends Fragment {
	
	BaseActivity activity;
	View rootView;
	Button reloadButton;
	
	ArrayList<DashboardButton> filterViews;
	/**
	 * Shared by all instances; an empty string means no text filter.
	 */
	public static String textFilter = "";
	/**
	 * Index into filterNames; getFilterState treats 0 as no type filter.
	 */
	public static int filterType;
	private String[] filterNames;

	View searchButton;
	EditText searchEdit;
	
	FileBrowserFragment2 listFragment;
	
	boolean isTablet;
	boolean landscape;

    /**
     * Consumes both the down and up events of Enter but clicks only on up, so one press runs one
     * search; every other key passes through.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {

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

    /**
     * Routes the keyboard's search action through the same click path as the search button.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	private View.OnClickListener searchClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // Hides the soft keyboard for whichever view has focus; any failure is only logged, so
            // the filter below still runs.
            try {
                View view = getView().findFocus();
                if (view != null) {
                    Context curContext = getActivity().getApplicationContext();
                    InputMethodManager imm = (InputMethodManager) curContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
			// -1 keeps the current type filter, while the box text always replaces textFilter, so
			// an empty box clears the text filter.
			applyFilter(-1, searchEdit.getText().toString());
			
		}
		
	};
	
	/**
	 * The link is passed to the list fragment; enabled decides whether the views are enabled and
	 * whether a listing loads at start.
	 */
	public static CloudStorageDetailsFragment newInstance(String link, boolean isTablet, boolean enabled) {
		Bundle b = new Bundle();
		b.putString("link", link);
		b.putBoolean("is_tablet", isTablet);
		b.putBoolean("enabled", enabled);
		CloudStorageDetailsFragment f = new CloudStorageDetailsFragment();
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		isTablet = isTablet();
		// Inflated without a parent, so the full-size layout params are set by hand.
		rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);

		// Both toolbars stay hidden until applyOrientation shows the one for the current
		// orientation.
		toolbarVertical.setVisibility(View.GONE);
		toolbarHorizontal.setVisibility(View.GONE);
		
		Button b = (Button) rootView.findViewById(R.id.button_cloud_storage_logout); 
		b.setVisibility(View.GONE);
				
		reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload); 
		reloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Does nothing until applyFilter or a restore has set a list fragment.
				if (listFragment != null) {
					listFragment.refresh(true);
				}
			}
		});
		
		View filterB = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
		filterB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFilterDialog();
			}
		});
		filterViews = ListFactory.newArrayList();

		LinearLayout.LayoutParams vLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		vLayoutParams.setMargins(10, 4, 10, 4);
		
		// Each filter button carries its index as its tag; passing null keeps the current text
		// filter.
		View.OnClickListener filterClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				applyFilter((Integer) v.getTag(), null);
			}
		};
		
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton d = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			d.setLayoutParams(vLayoutParams);
			ll.addView(d);
			filterViews.add(d);
			d.setTag(i);
			d.setOnClickListener(filterClickListener);
		}
		// Restores the shared filter state; the saved index must be a valid position in
		// filterNames because it picks the checked button and the label.
		if (savedInstanceState != null) {
			int i = savedInstanceState.getInt("cur_files_filter");
			filterType = i;
			textFilter = savedInstanceState.getString("cur_files_text_filter");
			
			((DashboardButton) ll.findViewWithTag(i)).setChecked(true);
			((TextView) filterB.findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[i]);
		}
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed only when the list is an ExplorerFragment below its root;
				// otherwise false lets the activity handle it.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (listFragment instanceof ExplorerFragment) {
						ExplorerFragment f = (ExplorerFragment) listFragment;
						if (!f.isAtRoot()) {
							return f.handleUpNavigation();
						}
					}
				}
				return false;
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();

		if (rootView == null) {
			return;
		}
		applyOrientation(getResources().getConfiguration().orientation);
			
		// On a fresh start the listing loads only when enabled. After recreation the child manager
		// has already restored the list, so only the reference is re-attached.
		if (savedInstanceState == null) {
			if (isEnabled()) {
				applyFilter(-1, null);
			}
		} else {
			Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (f != null && f instanceof FileBrowserFragment2) {
				listFragment = (FileBrowserFragment2) f;
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("cur_files_filter", filterType);
		outState.putString("cur_files_text_filter", textFilter);
	}

	public String getLink() {
		return getArguments().getString("link");
	}

	private boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}

	private boolean isEnabled() {
		return getArguments().getBoolean("enabled");
	}

	/**
	 * Captions get their text either way; type 1 shows both and any other value hides both.
	 */
	private void updateCaption(int captionType) {
		TextView captionTextFilter = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		captionTextFilter.setText(textFilter);
		TextView captionFilter = (TextView) rootView.findViewById(R.id.files_caption_filter);
		captionFilter.setText(filterNames[filterType]);
		if (captionType == 1) {
			captionFilter.setVisibility(View.VISIBLE);
			captionTextFilter.setVisibility(View.VISIBLE);
		} else {
			captionFilter.setVisibility(View.GONE);
			captionTextFilter.setVisibility(View.GONE);
		}
	}

	// 1 when a type or text filter is active, otherwise 0
	private int getFilterState() {
		// For example, filterType 0 with an empty text gives 0, and filterType 2 gives 1 whatever
		// the text.
		return filterType != 0 ? 1 : (textFilter.length() == 0 ? 0 : 1);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	public void setReloadEnabled(boolean enabled) {
		// Skipped before the view exists or while the fragment is detached.
		if (reloadButton != null && isAdded()) {
			reloadButton.setEnabled(enabled);
		}
	}

	/**
	 * Each orientation has its own search button and box, so the references and listeners are
	 * rebound on every call, and the box is refilled from the shared text.
	 */
	private void applyOrientation(int orientation) {
		View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
		View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);

		// The assignment also stores landscape for the view lookups below.
		if (landscape = orientation == Configuration.ORIENTATION_LANDSCAPE) {
			toolbarVertical.setVisibility(View.VISIBLE);
			toolbarHorizontal.setVisibility(View.GONE);
		} else {
			toolbarVertical.setVisibility(View.GONE);
			toolbarHorizontal.setVisibility(View.VISIBLE);
		}
		
		searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchEdit = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchEdit.setText(textFilter);
		searchEdit.setOnEditorActionListener(editorActionListener);
		searchEdit.setOnKeyListener(keyListener);
		searchEdit.clearFocus();
		
		// Moves focus onto the tmp_focus view so the search box does not start focused.
		rootView.findViewById(R.id.tmp_focus).requestFocus(); 
		
		// Applies the enabled argument to the whole tree, including the toolbar that was just
		// shown.
		setEnabledRecursive(rootView, isEnabled());
	}

	private void setEnabledRecursive(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) view;
			for (int i = 0; i < g.getChildCount(); i++) {
				setEnabledRecursive(g.getChildAt(i), enabled);
			}
		}
	}
	
	public void showFilterDialog() {
		// Relies on activity, which is set only in onActivityCreated; the chosen row index becomes
		// the type filter and the text stays as it is.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.label_choose_filter);
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyFilter(which, null);
			}
		}).show();
	}
	
	public void applyFilter(int filterType, String filterText) {
		// Returns without changes once the fragment is detached or its activity is finishing; -1
		// and null mean keep the current type and text.
		if (activity == null || activity.isFinishing() || !isAdded()) return;
		if (filterType >= 0) {
			CloudStorageDetailsFragment.filterType = filterType;
		}
		if (filterText != null) {
			CloudStorageDetailsFragment.textFilter = filterText;
		}
		searchEdit.setText(textFilter);
		((TextView) rootView.findViewById(R.id.files_toolbar_button_filter_cloud).findViewById(R.id.files_toolbar_button_filter_text)).setText(filterNames[CloudStorageDetailsFragment.filterType]);
		for (DashboardButton b : filterViews) {
			b.setChecked(((Integer) b.getTag()).intValue() == CloudStorageDetailsFragment.filterType);
		}
		int state = getFilterState();
		updateCaption(state);
		// Stops the old list's loading before it is replaced.
		Fragment f = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
		if (f != null && f instanceof FileBrowserFragment2) {
			((FileBrowserFragment2) f).cancelLoading();
		}
		// A new list fragment is built on every call; state 1 means filtered and 0 means
		// unfiltered.
		listFragment = FileBrowserFragment2.create(state, getLink(), isTablet);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.replace(R.id.files_cloud_storage_list, listFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

}
