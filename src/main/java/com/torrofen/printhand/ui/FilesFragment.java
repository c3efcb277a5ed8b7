/*
 * Lets the user browse files on a storage volume, narrowed by a file-type filter and a search
 * text. Volume, path, filter index and filter text live in static fields, so they outlast this
 * fragment instance. browse is the single entry point that changes that state: it updates the
 * toolbar captions and button checks, then replaces the child FileBrowserFragment in files_list
 * with a new one built for the current list mode. The device buttons, a device dialog, the filter
 * buttons or dialog, and the search field all route through browse. A media receiver registered in
 * onResume and unregistered in onPause rebuilds the volume buttons and falls back to the first
 * volume when the current one is ejected.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torrofen.printhand.ui.dialog.DeviceFilterDialogFragment;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.Volume;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class FilesFragment extends SourceFragment {

	/**
	 * Static, so the filter text is kept across recreations of this fragment within the process.
	 */
	public static String filterText = "";

	/**
	 * Index into filterNames. The value 0 counts as no type filter in getListMode.
	 */
	public static int filterIndex = 0;

	public static ArrayList<Volume> volumes;

	public static Volume currentVolume;

	public static String currentPath;

	private MediaMountReceiver mediaReceiver;
	
	View rootView;
	
	boolean landscape;
	
	BaseActivity hostActivity;
	
	ArrayList<DashboardButton> deviceButtons;
	ArrayList<DashboardButton> filterButtons;
	
	EditText searchText;
	View searchButton;
	
	private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					searchButton.performClick();
				}
				// consume all enter events
				return true;
			}
			return false;
		}
	};

	private OnEditorActionListener searchEditorListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				searchButton.performClick();
				return true;
			}
			return false;
		}
	};

	private OnClickListener searchClickListener = new OnClickListener() {

		// The keyboard is hidden first, and a failure there is only logged. The browse call then
		// changes just the filter text: null volume and path plus a filter of -1 keep the rest.
		public void onClick(View searchButton) {
			try {
				View currentFocus = getView().findFocus();
				if (currentFocus != null) {
					InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			browse(null, null, -1, searchText.getText().toString());
		}
	};

	
	boolean useDeviceList;

	private String[] filterNames;

	FileBrowserFragment filesFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}
		
		// On tablets, the device and filter toolbar buttons open separate list dialogs. Otherwise
		// one button opens DeviceFilterDialogFragment and the filter button is hidden.
		useDeviceList = isTablet();
		rootView = inflater.inflate(R.layout.fragment_details_files, null);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		View toolbarButtonDevice = rootView.findViewById(R.id.files_toolbar_button_device);
		View toolbarButtonFilter = rootView.findViewById(R.id.files_toolbar_button_filter);
		toolbarButtonDevice.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (useDeviceList) {
					showDeviceDialog();
				} else {
					showOptionsDialog();
				}	
			}
		});
		if (useDeviceList) {
			toolbarButtonFilter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showFilterDialog();
				}
			});
		} else {
			toolbarButtonFilter.setVisibility(View.GONE);
		}
		
		deviceButtons = ListFactory.newArrayList();
		filterButtons = ListFactory.newArrayList();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 4, 10, 4);
		
		OnClickListener filterButtonListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag holds the button's position in filterNames, which is used directly as
				// the new filterIndex.
				browse(null, null, (Integer) v.getTag(), null);
			}
		};
		filterNames = getResources().getStringArray(R.array.file_filters);
		LinearLayout toolbarHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
		for (int i = 0; i < filterNames.length; i++) {
			DashboardButton button = new DashboardButton(inflater.getContext(), 0, filterNames[i], "files_device");
			button.setLayoutParams(params);
			toolbarHolder.addView(button);
			filterButtons.add(button);
			button.setTag(Integer.valueOf(i));
			button.setOnClickListener(filterButtonListener);
		}
		
		// Back moves up one directory while a LocalBrowserFragment is not at its root. Otherwise
		// the key is left unconsumed for the activity.
		rootView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					if (filesFragment instanceof LocalBrowserFragment) {
						LocalBrowserFragment fragment = (LocalBrowserFragment) filesFragment;
						if (!fragment.isAtRoot()) {
							return fragment.goUp();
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
		hostActivity = (BaseActivity) getActivity();
		// volumes must be non-empty, because a missing or vanished current volume falls back to
		// the first entry.
		volumes = PrintUtils.getVolumes(hostActivity);
		boolean found = false;
		if (currentVolume != null) {
			for (Volume volume: volumes) {
				// isSameAs matches the remembered volume against the fresh list, so a
				// still-mounted volume keeps its current path.
				if (volume.isSameAs(currentVolume)) {
					found = true;
				}
			}
		}
		if (currentVolume == null || !found) {
			currentVolume = volumes.get(0);
			currentPath = volumes.get(0).getPath();
		}
		applyOrientation(getResources().getConfiguration().orientation);
		// The first listing is started only on a fresh creation.
		if (savedInstanceState == null) {
			browse(null, null, -1, null);
		}
	}
	
	/**
	 * Re-reads the volumes and rebuilds one button per volume, then checks the button whose
	 * caption equals currentVolume's name.
	 */
	private void refreshDeviceButtons() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 4, 10, 4);

		volumes = PrintUtils.getVolumes(hostActivity);
		
		OnClickListener deviceButtonListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Volumes are matched by caption text. Choosing one browses its root path, resets
				// the type filter to 0 and clears the search text.
				String s = ((DashboardButton) v).getText();
				for (int i = 0, count = volumes.size(); i < count; i++) {
					Volume volume = volumes.get(i);
					if (volume.name.equals(s)) {
						browse(volume, volume.getPath(), 0, "");
					}
				}
			}
		};
		
		LinearLayout deviceListHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_devices_holder);
		deviceListHolder.removeAllViews();
		for (Volume volume: volumes) {
			DashboardButton button = new DashboardButton(hostActivity, 0, volume.name, "files_device");
			button.setLayoutParams(params);
			deviceListHolder.addView(button);
			deviceButtons.add(button);
			button.setOnClickListener(deviceButtonListener);
		}
		
		for (DashboardButton button : deviceButtons) {
			button.setChecked(button.getText().equals(currentVolume.name));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshDeviceButtons();
		// When a volume vanished while paused, browsing moves to the first volume's root but keeps
		// the filters (-1 and null).
		if (!volumes.contains(currentVolume)) {
			browse(volumes.get(0), volumes.get(0).getPath(), -1, null);
		}
		// Registered here and unregistered in onPause, so the receiver is active only while the
		// fragment is resumed.
		registerMediaReceiver();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		hostActivity.unregisterReceiver(mediaReceiver);
	}

	private void updateCaptions(int listMode) {
		TextView deviceCaption = (TextView) rootView.findViewById(R.id.files_caption_device);
		deviceCaption.setText(currentVolume.name);
		TextView textFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
		textFilterCaption.setText(filterText);
		TextView typeFilterCaption = (TextView) rootView.findViewById(R.id.files_caption_filter);
		typeFilterCaption.setText(filterNames[filterIndex]);
		// The type and text captions are shown only in list mode 1, when a filter is active.
		if (listMode == 1) {
			typeFilterCaption.setVisibility(View.VISIBLE);
			textFilterCaption.setVisibility(View.VISIBLE);
		} else {
			typeFilterCaption.setVisibility(View.GONE);
			textFilterCaption.setVisibility(View.GONE);
		}
	}

	// 1 when a type or text filter is active, 0 otherwise
	private int getListMode() {					
		// For example, filterIndex 0 with text "abc" gives 1, and filterIndex 0 with empty text
		// gives 0.
		return (filterIndex != 0 || filterText.length() != 0) ? 1 : 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		applyOrientation(newConfig.orientation);
	}

	/**
	 * Landscape uses the vertical sidebar and portrait uses the horizontal bar. Each bar has its
	 * own search button and field, so searchButton and searchText are rebound to the visible pair
	 * and refilled from filterText.
	 */
	private void applyOrientation(int orientation) {
		landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		View sidebar = rootView.findViewById(R.id.files_toolbar_v);
		View deviceFilterBar = rootView.findViewById(R.id.files_toolbar_h);
		if (landscape) {
			sidebar.setVisibility(View.VISIBLE);
			deviceFilterBar.setVisibility(View.GONE);
		} else {
			sidebar.setVisibility(View.GONE);
			deviceFilterBar.setVisibility(View.VISIBLE);
		}

		searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
		searchButton.setOnClickListener(searchClickListener);
		searchText = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);
		searchText.setText(filterText);
		searchText.setOnEditorActionListener(searchEditorListener);
		searchText.setOnKeyListener(searchKeyListener);
		searchText.clearFocus();
		// Focus goes to a placeholder view so the search field is not left focused after the
		// switch.
		rootView.findViewById(R.id.tmp_focus).requestFocus();
	}

	public void showOptionsDialog() {
		// Passes this fragment's id along with the current device name and filter index.
		DeviceFilterDialogFragment.newInstance(getId(), currentVolume.name, filterIndex)
				.show(getActivity().getSupportFragmentManager(), "dialog");
	}

	public void showDeviceDialog() {
		int count = volumes.size();
		String[] items = new String[count];
		for (int i = 0; i < count; i++) {
			items[i] = volumes.get(i).name;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		builder.setTitle(getResources().getString(R.string.label_choose_device));
		// Items are in the same order as volumes, so which indexes volumes directly.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Volume volume = volumes.get(which);
				browse(volume, volume.getPath(), 0, "");
			}

		}).show();
	}

	public void showFilterDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		builder.setTitle(R.string.label_choose_filter);
		// The chosen item's index becomes filterIndex, matching the order of filterNames.
		builder.setItems(filterNames, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				browse(null, null, item, null);
			}
		}).show();
	}

	/**
	 * A null volume, path or filterT, or a negative filter, keeps the current value. For example,
	 * browse(null, null, -1, "pdf") changes only the text filter. The call does nothing before
	 * onActivityCreated has set hostActivity, while the activity is finishing, or once the
	 * fragment is detached.
	 */
	public void browse(Volume volume, String path, int filter, String filterT) {
		if (hostActivity == null 
				|| hostActivity.isFinishing() 
				|| !isAdded()) {
			return;
		}
		if (volume != null) {
			currentVolume = volume;
		}
		if (path != null) {
			currentPath = path;
		}
		if (filter >= 0) {
			filterIndex = filter;
		}
		if (filterT != null) {
			filterText = filterT;
		}
		searchText.setText(filterText);
		
		String deviceName = currentVolume.name;
		((TextView) rootView.findViewById(R.id.files_toolbar_button_device)
				.findViewById(R.id.files_toolbar_button_device_text))
				.setText(deviceName);
		for (DashboardButton button : deviceButtons) {
			button.setChecked(button.getText().equals(deviceName));
		}
		View toolbarFilter = rootView.findViewById(R.id.files_toolbar_button_filter);
		// The filter caption sits in the filter toolbar button when it is visible. On phones that
		// button is hidden, and the caption sits inside the device button.
		View toolbarPar = toolbarFilter != null && toolbarFilter.getVisibility() == View.VISIBLE ? toolbarFilter : rootView.findViewById(R.id.files_toolbar_button_device);
		((TextView) toolbarPar.findViewById(R.id.files_toolbar_button_filter_text))
				.setText(filterNames[filterIndex]);
		for (DashboardButton button : filterButtons) {
			button.setChecked((Integer) button.getTag() == filterIndex);
		} 

		int listMode = getListMode();
		updateCaptions(listMode);

		FileBrowserFragment fragment = (FileBrowserFragment) getChildFragmentManager().findFragmentById(R.id.files_list);
		if (fragment != null) {
			// The old list's scan is cancelled before its fragment is replaced.
			fragment.cancelScan();
		}
		// A new list fragment is always created, even when nothing changed, so it starts with the
		// current list mode.
		filesFragment = FileBrowserFragment.newInstance(listMode);
		android.support.v4.app.FragmentTransaction t = getChildFragmentManager().beginTransaction();
		t.replace(R.id.files_list, filesFragment);
		t.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		t.commit();
	}

	@Override
	public void refresh() {
		// Cancels the scan and removes the list fragment without adding a new one. The list
		// reappears on the next browse.
		Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_list);
		if (fragment != null) {
			((FileBrowserFragment) fragment).cancelScan();
			android.support.v4.app.FragmentTransaction t = getChildFragmentManager().beginTransaction();
			t.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
			t.remove(fragment);
			t.commit();
		}
	}

	private void registerMediaReceiver() {
		IntentFilter f = new IntentFilter();
		// Media mount and eject broadcasts carry a file: URI, so the filter needs that data scheme
		// to match them.
		f.addDataScheme("file");
		f.addAction("android.intent.action.MEDIA_MOUNTED");
		f.addAction("android.intent.action.MEDIA_EJECT");
		// A new receiver is made on every resume, and onPause unregisters the latest one.
		mediaReceiver = new MediaMountReceiver();
		hostActivity.registerReceiver(mediaReceiver, f);
	}

	public class MediaMountReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any mount or eject rebuilds the device buttons. Only an eject that removed the
			// current volume moves browsing to the first volume's root.
			refreshDeviceButtons();
			boolean ejected = "android.intent.action.MEDIA_EJECT".equals(action); 
			if (ejected && !volumes.contains(currentVolume)) {
				browse(volumes.get(0), volumes.get(0).getPath(), -1, null);
			}
		}
	}

}
