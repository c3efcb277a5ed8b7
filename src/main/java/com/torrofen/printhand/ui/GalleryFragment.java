/*
 * Hosts either GalleryDashboardFragment or FacebookAlbumsFragment in the gallery_dashboard2
 * container, as chosen by the "type" argument, and clears its child fragments on refresh.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.happy2print.premium.R;

/**
 * Fragment for Gallery tab
 * 
 */
public class GalleryFragment extends SourceFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}
		
		View rootView = inflater.inflate(R.layout.fragment_details_gallery, null);
		rootView.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		// Children are added only on first creation; after recreation the child fragment manager
		// restores them.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_NONE);
			// Any other type adds nothing, and the empty transaction is still committed.
			if (getArguments().get("type").equals("gallery")) {
				ft.replace(R.id.gallery_dashboard2, new GalleryDashboardFragment());
            } else if (getArguments().get("type").equals("fb_albums")) {
				ft.replace(R.id.gallery_dashboard2, new FacebookAlbumsFragment());
            }
			ft.commit();
		}
		
		return rootView;
	}
	
	/**
	 * Only in a two-pane layout, removes the details child and then the dashboard child, each in
	 * its own transaction; in single-pane it does nothing.
	 */
	@Override
	public void refresh() {
		
		View details = getActivity().findViewById(R.id.details);
		boolean isTwoPane = (details != null && details.getVisibility() == View.VISIBLE);
		if (isTwoPane) {
			Fragment fragment = getChildFragmentManager().findFragmentById(R.id.gallery_details2);
			if (fragment != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
			fragment = getChildFragmentManager().findFragmentById(R.id.gallery_dashboard2);
			if (fragment != null) {
				FragmentTransaction ft = getChildFragmentManager().beginTransaction();
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				ft.remove(fragment);
				ft.commit();
			}
		}
	}
	
}
