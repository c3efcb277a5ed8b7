/*
 * Shows an albums screen from an inflated layout; s0 places a new FragmentDetailsFBAlbumsDashboard
 * into gallery_dashboard2, and removeChildFragments takes child fragments out again.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.happy2print.premium.R;

public class FragmentDetailsFBAlbums extends FragmentDetails {

	@Override
	public View C0(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		// Without a container no view is built.
		if (container == null) {
			return null;
		}

		View rootView = inflater.inflate(R.layout.fragment_details_fb_albums, container,
                false);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return rootView;
	}
	
	@Override
	public void removeChildFragments() {
		// Children are removed only when the host has a details view that is visible; otherwise
		// this method does nothing.
		boolean tablet = o().findViewById(R.id.details) != null && o().findViewById(R.id.details).getVisibility() == View.VISIBLE;

		if (tablet) {
			
			// The details and dashboard containers are each cleared in their own transaction, and
			// only if they hold a fragment.
			Fragment fragmentDetails = u().i0(R.id.gallery_details2);
			if (fragmentDetails != null) {
				final FragmentTransaction fragmentTransaction = u().n();
				fragmentTransaction.u(FragmentTransaction.TRANSIT_NONE);
				fragmentTransaction.o(fragmentDetails);
				fragmentTransaction.h();
			}
			
			Fragment fragmentDashboard = u().i0(R.id.gallery_dashboard2);
			if (fragmentDashboard != null) {
				final FragmentTransaction fragmentTransaction2 = u().n();
				fragmentTransaction2.u(FragmentTransaction.TRANSIT_NONE);
				fragmentTransaction2.o(fragmentDashboard);
				fragmentTransaction2.h();
			}
		}
		

	}

	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);
		
		// Replaces any fragment already in gallery_dashboard2, so repeated calls leave a single
		// dashboard.
		FragmentTransaction fragmentTransaction = u().n();
		fragmentTransaction.u(FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.p(R.id.gallery_dashboard2, new FragmentDetailsFBAlbumsDashboard());
        fragmentTransaction.h();

	}


}
