/*
 * Shows the Facebook source dashboard inside ActivityFacebook, with one "fb_albums" button. A tap
 * opens that source only when a current, unexpired access token exists; otherwise it clicks the
 * layout's login button. Opening works like the main dashboard: in a two-pane layout the details
 * fragment is replaced, and otherwise ActivityDetails is started. loadButtons runs from
 * onCreateView and again on every configuration change.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.facebook.login.widget.LoginButton;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class FragmentDashboardFacebook extends Fragment {

	private ActivityFacebook activity;
	boolean isTablet;
	String currentType;
	ArrayList<DashboardButton> menuItems;
	private ViewGroup container;
	boolean hasDetails;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored in an instance field. onCreateView must run before loadButtons or
		// onConfigurationChanged uses it.
		this.container = (ViewGroup) inflater.inflate(R.layout.fragment_facebook_dashboard, null);
		activity = (ActivityFacebook) getActivity();
		isTablet = DeviceUtils.isLargeScreen(activity);
		loadButtons();

		return this.container;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Gets the activity again if it has not been set yet.
		if (activity == null) {
			activity = (ActivityFacebook) getActivity();
		}
	}

	/**
	 * Clears btn_holder, adds the albums button and wires its click listener. On phones it also
	 * refreshes and removes any fragment in the details container; a failure there is reported,
	 * not thrown.
	 */
	public void loadButtons() {
		menuItems = ListFactory.newArrayList();
		ViewGroup buttonsFrame = (ViewGroup) container.findViewById(R.id.btn_holder);
		buttonsFrame.removeAllViews();
		addButton("fb_albums", buttonsFrame, R.drawable.icon_facebook_gallery, R.string.btn_fb_albums);
		
		View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openType((String) v.getTag());
			}
		};
		for (View v : menuItems) {
			v.setOnClickListener(itemClickListener);
		}

		if (!isTablet) {
			SourceFragment fr = (SourceFragment) getFragmentManager().findFragmentById(R.id.details);
			if (fr != null) {
				try {
					fr.refresh();
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(fr);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				} catch (Exception ex) {
					ex.printStackTrace();
					CrashReporter.report(ex);
				}
			}
		}
	}

	private void addButton(String type, ViewGroup layout, int id, int label) {
		// This constructor takes no position argument, unlike the one used by the main dashboard.
		DashboardButton button = new DashboardButton(getActivity(), id, getResources().getString(label), null);
		button.setTag(type);
		if (!isTablet) {
			button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
		}
		layout.addView(button);
		menuItems.add(button);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		loadButtons();
		if (isTablet && currentType != null && !"splash".equals(currentType)) {
			// The button for the current type is assumed to exist, since only "fb_albums" can be
			// selected here.
			DashboardButton button = (DashboardButton)container.findViewWithTag(currentType);
			button.setChecked(true);
			for (DashboardButton b : menuItems) {
				if (button != b) {
					b.setChecked(false);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View f = getActivity().findViewById(R.id.details);
	    hasDetails = f != null && f.getVisibility() == View.VISIBLE;
		
	    if (savedInstanceState != null) {
	    	currentType = savedInstanceState.getString("curType");
		}
	    
	    // Splash becomes the default only in the field; nothing is opened here.
	    if (hasDetails && currentType == null) {
			currentType = "splash";
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saved every time, including null.
		outState.putString("curType", currentType);
	}
	
	void openType(String type) {
		// When logged out only the login flow starts; currentType is left unchanged and nothing
		// opens until the next tap.
		if (!isFacebookLoggedIn()) {
			clickLoginButton();
		} else {
			currentType = type;
			
			if (hasDetails) {
				activity.selectedType = type;
				
				if (currentType != null && !"splash".equals(currentType)) {
					DashboardButton button = (DashboardButton)container.findViewWithTag(currentType);
					button.setChecked(true);
					for (DashboardButton b : menuItems) {
						if (button != b) {
							b.setChecked(false);
						}
					}
				}
				
		        Fragment fr = getFragmentManager().findFragmentById(R.id.details);
		        // Replaces the details fragment only when its type differs from the tapped one.
		        if (fr == null || fr != null && !type.equals(((SourceFragment)fr).getType())) {
		        	if (fr != null) {
		        		((SourceFragment)fr).refresh();
					}
		            fr = SourceFragment.newInstance(type, isTablet);
		            FragmentTransaction ft = getFragmentManager().beginTransaction();
		            ft.replace(R.id.details, fr);
		            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		            ft.commit();
		        }
		    } else {
				Intent intent = new Intent();
				intent.setClass(getActivity(), ActivityDetails.class);
				intent.putExtra("type", type);
				startActivity(intent);
		    }
		}
	}
	
	/**
	 * The token is read afresh on each call, so an expired one sends the user back to the login
	 * flow.
	 */
	private boolean isFacebookLoggedIn() {
		com.facebook.AccessToken session = com.facebook.AccessToken.getCurrentAccessToken();

		return session != null && !session.isExpired();
	}
	
	private void clickLoginButton() {
		// The layout must contain fb_login_button; performClick runs the login flow that the
		// button itself triggers.
		LoginButton authButton = (LoginButton) container.findViewById(R.id.fb_login_button);
		authButton.performClick();
	}
	
}
