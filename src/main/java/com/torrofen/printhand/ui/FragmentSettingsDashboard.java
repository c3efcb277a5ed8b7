/*
 * A settings dashboard that builds one DashboardButton per enabled category in a single holder.
 * Each button is tagged with its type key, and taps go through selectType. In two-pane mode (a
 * visible details frame) selectType swaps in a SettingsDetailsFragment. Otherwise "printer" opens
 * ActivityOptions and every other type opens ActivitySettingsDetails. settingTitles maps type keys
 * to title strings, including "share_printer", which gets no button here. currentType is saved
 * under "curType" and reapplied on a two-pane restore.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.printhand.services.DeviceAvailability;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivitySettingsDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.IntegerMapFactory;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Map;

public class FragmentSettingsDashboard extends Fragment {
	
	/**
	 * This is filled once by the static block below when the class loads.
	 */
	public static final Map<String, Integer> settingTitles = IntegerMapFactory.newMap();
	
	private ActivitySettings activity;
	private ViewGroup container;
	private boolean twoPane;
	private boolean tabletLayout;
	private ArrayList<DashboardButton> buttons;
	private String currentType;
	
	static {		
		settingTitles.put("printer", R.string.settings_printer);
		settingTitles.put("menu", R.string.settings_menu);
		settingTitles.put("cloud", R.string.settings_cloud);
		settingTitles.put("buttonsList", R.string.settings_libraries);
		settingTitles.put("dialog", R.string.settings_dialogs);
		settingTitles.put("theme", R.string.settings_theme);
		settingTitles.put("language", R.string.settings_language);
		settingTitles.put("advanced", R.string.settings_advanced);
		settingTitles.put("share_printer", R.string.settings_print_spot);
	}
	
	/**
	 * Assign dynamic actions to menu buttons
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
		// The view is inflated with no parent, so the root's XML layout params are not resolved
		// against a container.
		container = (ViewGroup) inflater.inflate(R.layout.fragment_settings_dashboard, null);
		// The host must be an ActivitySettings; addButton and selectType use this reference.
		activity = (ActivitySettings)getActivity();

		// The tablet flag is fixed here and is also passed to
		// SettingsDetailsFragment.createFragment.
		tabletLayout = DeviceUtils.isLargeScreen(activity);

		populateButtons();
		
		return container;
	}	
	
	/**
	 * Add interaction with menu buttons
	 */
	public void populateButtons() {		
		buttons = ListFactory.newArrayList();
		
		ViewGroup layout = (ViewGroup) container.findViewById(R.id.btn_holder);
		// Clearing the holder makes repeated calls replace the buttons. Their order follows the
		// checks below.
		layout.removeAllViews();

		if (DeviceAvailability.isEnabledBaseline()) addButton("printer", layout, R.drawable.icon_settings_printer, R.string.settings_printer);
		if (DeviceAvailability.canPrintOnStandardDevices()) addButton("menu", layout, R.drawable.icon_settings_menu, R.string.settings_menu);
		if (DeviceAvailability.canPrintOnLimitedDevices()) addButton("buttonsList", layout, R.drawable.icon_settings_libs, R.string.settings_libraries);
		if (DeviceAvailability.canPrintOnNonGdDevices()) addButton("cloud", layout, R.drawable.icon_settings_cloud, R.string.settings_cloud);
		if (DeviceAvailability.isNotRestricted()) addButton("dialog", layout, R.drawable.icon_settings_dialogs, R.string.settings_dialogs);
		if (DeviceAvailability.canUseTrialBuild()) addButton("theme", layout, R.drawable.icon_settings_theme, R.string.settings_theme);
		if (DeviceAvailability.canUseNonGd()) addButton("language", layout, R.drawable.icon_settings_langs, R.string.settings_language);
		if (DeviceAvailability.isDefaultEnabled()) addButton("advanced", layout, R.drawable.icon_settings_advanced, R.string.settings_advanced);
		
		for (View v : buttons) {
			v.setOnClickListener(clickListener);
		}
	}
	
	/**
	 * Change the main content display fragment according to selected button
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			selectType((String)view.getTag());
		}
	};	
	
	private void addButton(String type, ViewGroup layout, int iconId, int labelId){
		DashboardButton button = new DashboardButton(activity, iconId, getResources().getString(labelId), "settings");
		
		button.setTag(type);
		// On non-tablet screens each button gets weight 1, so the buttons split the holder's space
		// equally.
		if (!tabletLayout){
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT, 1));	
		}
		layout.addView(button);
		buttons.add(button);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The buttons are rebuilt on every layout; only tablets reapply the highlight.
		populateButtons();
		if (tabletLayout){
	        highlightSelected(currentType);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View detailsFrame = activity.findViewById(R.id.details);
		twoPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

		if (twoPane) {
            // In two-pane mode, the details panes can display the user
            // selection.  Show it.
            if (savedInstanceState == null) {
            	// A fresh start shows "printer". A restore only reapplies the highlight and
            	// commits no new details fragment.
            	selectType("printer");
            } else {
            	currentType = savedInstanceState.getString("curType");
            	highlightSelected(currentType);
            }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putString("curType", currentType);
	}

	void selectType(String param) {
		currentType = param;
		
		if (twoPane) {

			highlightSelected(currentType);
						
			Fragment detailsTmp = getFragmentManager().findFragmentById(R.id.details);
			// The default "printer" means a frame holding some other fragment type counts as
			// showing "printer", so selecting "printer" then replaces nothing.
			String checkType = "printer";
			if (detailsTmp instanceof SettingsDetailsFragment){
				checkType = ((SettingsDetailsFragment)detailsTmp).getType();
			}
			
			// A new fragment replaces the old one when the frame is empty or its type differs from
			// currentType.
			if (detailsTmp == null || (detailsTmp != null && !checkType.equals(currentType))) {
				Fragment details = SettingsDetailsFragment.createFragment(currentType, this.tabletLayout);				
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
		        transaction.replace(R.id.details, details);
		        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);		        
		        // A plain commit throws if it runs after the state has been saved.
		        transaction.commit();
			}		
		} else {		

			Intent intent = new Intent();
			
			// "printer" opens ActivityOptions with the activity's context type instead of the
			// generic details screen.
			if (!"printer".equals(currentType)){
				intent.setClass(activity, ActivitySettingsDetails.class);
				intent.putExtra("type", currentType);
			} else {
				intent.setClass(activity, ActivityOptions.class);
				intent.putExtra("context_type", activity.getContextType());
			}
			startActivity(intent);
			
		}
	}
	
	private void highlightSelected(String type){
		// A null type changes nothing. Otherwise the button tagged with type is checked and every
		// other listed button is unchecked.
		if (type != null){
        	DashboardButton btn = (DashboardButton) container.findViewWithTag(type);
        	btn.setChecked(true);
        	for (DashboardButton b: buttons) {
        		if (btn != b) {
        			b.setChecked(false);
        		}
        	}
        }
	}
}
