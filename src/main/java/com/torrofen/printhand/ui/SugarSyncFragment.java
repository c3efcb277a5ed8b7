/*
 * Hosts the SugarSync source screen. After the activity exists, it copies saved tokens from an
 * older preferences file into the "CLOUD" file. It then either shows a login dialog or puts an
 * authorized dashboard into the child container. A Handler given to the login dialog maps message
 * codes 0, 1 and 2 to a fresh dashboard. onResume replaces the dashboard when its "authorized"
 * argument disagrees with whether a refresh token is stored. refresh removes the child panes.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.SugarSyncLoginDialog;
import com.happy2print.premium.R;

public class SugarSyncFragment extends SourceFragment {

	/**
	 * Set in onActivityCreated and null before it; the token migration and the message handler
	 * both use it.
	 */
	BaseActivity activity;

	/**
	 * The "CLOUD" preferences that hold the SugarSync tokens; set in onActivityCreated before any
	 * token check.
	 */
	SharedPreferences cloudPrefs;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		// With no parent container the fragment shows no UI, so no view is inflated.
		if (container == null) {
			return null;
		}

		// Inflating without a parent gives the root no layout params, so match-parent params are
		// set on the next line.
		View view = inflater.inflate(R.layout.fragment_details_sugarsync, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (BaseActivity) getActivity();
		cloudPrefs = activity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);
		// Runs before the token checks below, so tokens moved from the older file already count as
		// authorized.
		migrateLegacyTokens();

		// Looked up by tag so a dialog that survived recreation is reused rather than shown a
		// second time.
		SugarSyncLoginDialog dialogFragment = (SugarSyncLoginDialog) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
		// On a restore the fragment manager brings back existing children, so only the handler is
		// attached again; the handler belongs to this new instance.
		if (savedInstanceState == null) {
			if (!hasRefreshToken()) {
				if (dialogFragment == null) {
					dialogFragment = new SugarSyncLoginDialog();
					dialogFragment.setHandler(messageHandler);
					dialogFragment.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
				} else {
					dialogFragment.setHandler(messageHandler);
				}
			} else {
				Fragment fragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
				// A dashboard is added only when the slot is empty or holds some other fragment
				// type.
				if (fragment == null || !(fragment instanceof SugarSyncDashboardFragment)) {
					fragment = SugarSyncDashboardFragment.newInstance(true);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, fragment);
					transaction.commit();
				}
			}
		} else if (dialogFragment != null) {
			dialogFragment.setHandler(messageHandler);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		Fragment dashboardFragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (dashboardFragment != null && dashboardFragment instanceof SugarSyncDashboardFragment) {
			// Example: a dashboard built with true, whose refresh token has since been removed, is
			// replaced by newInstance(false); the reverse case swaps false for true.
			boolean isAuthorized = dashboardFragment.getArguments().getBoolean("authorized");
			if (isAuthorized) {
				if (!hasRefreshToken()) {
					dashboardFragment = SugarSyncDashboardFragment.newInstance(false);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, dashboardFragment);
					transaction.commit();
				}
			} else {
				if (hasRefreshToken()) {
					dashboardFragment = SugarSyncDashboardFragment.newInstance(true);
					FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
					transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
					transaction.replace(R.id.sugarsync_dashboard2, dashboardFragment);
					transaction.commit();
				}
			}
		}

	}

	/**
	 * Only the key's presence is checked, not its value or expiry.
	 */
	private boolean hasRefreshToken() {
		String token = cloudPrefs.getString("SugarSyncRefreshToken", null);
		return token != null;
	}

	private void migrateLegacyTokens() {
		SharedPreferences legacy = activity.getSharedPreferences("sugarsync", Context.MODE_PRIVATE);
		String oldRefreshToken = legacy.getString("SugarSyncRefreshToken", null);
		String oldAccessToken = legacy.getString("SugarSyncAccessToken", null);
		long oldExpiration = legacy.getLong("SugarSyncExpiration", 0L);
		// All three values must exist, with a nonzero expiration; otherwise nothing moves and the
		// older file is left untouched.
		if (oldRefreshToken == null || oldAccessToken == null || oldExpiration == 0L) {
			return;
		}
		SharedPreferences.Editor cloudEditor = cloudPrefs.edit();
		cloudEditor.putString("SugarSyncRefreshToken", oldRefreshToken);
		cloudEditor.putString("SugarSyncAccessToken", oldAccessToken);
		cloudEditor.putLong("SugarSyncExpiration", oldExpiration);
		// The copy is committed before the older keys are removed, so a failure between the two
		// commits leaves the tokens in both files rather than in neither.
		cloudEditor.commit();
		SharedPreferences.Editor legacyEditor = legacy.edit();
		legacyEditor.remove("SugarSyncRefreshToken");
		legacyEditor.remove("SugarSyncAccessToken");
		legacyEditor.remove("SugarSyncExpiration");
		legacyEditor.commit();
	}

	/**
	 * Code 0 gives an unauthorized dashboard, 1 an authorized one, and 2 an unauthorized one plus
	 * an error; codes 1 and 2 also hide the progress display.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Fragment newFragment = null;
			switch (msg.what) {
			case 0:
				newFragment = SugarSyncDashboardFragment.newInstance(false);
				break;
			case 1:
				newFragment = SugarSyncDashboardFragment.newInstance(true);
				activity.dismissProgress();
				break;
			case 2:
				newFragment = SugarSyncDashboardFragment.newInstance(false);
				activity.dismissProgress();
				// An arg1 of 0 means obj carries the whole message text; otherwise arg1 is a
				// string resource, with obj as optional extra text.
				if (msg.arg1 == 0) {
					activity.showErrorMessage((String) msg.obj);
				} else if (msg.obj == null) {
					activity.showErrorRes(msg.arg1);
				} else {
					activity.showErrorWithText(msg.arg1, (String) msg.obj);
				}
				break;
			}
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.replace(R.id.sugarsync_dashboard2, newFragment);
			transaction.commit();
		};
	};

	@Override
	public void refresh() {
		boolean doubleFragment;

		// A visible details view marks the two-pane layout, whose extra detail and file-list panes
		// must also be cleared.
		View details = getActivity().findViewById(R.id.details);
		doubleFragment = (details != null && details.getVisibility() == View.VISIBLE);

		if (doubleFragment) {
			Fragment detailsFragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (detailsFragment != null) {
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(detailsFragment);
				// A failed commit is reported and printed, not rethrown, so the later removals
				// still run.
				try {
					transaction.commit();
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
			detailsFragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
			if (detailsFragment != null) {
				// Loading is cancelled before the file list is removed.
				if (detailsFragment instanceof FileBrowserFragment2) {
					((FileBrowserFragment2) detailsFragment).cancelLoading();
				}
				FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
				transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
				transaction.remove(detailsFragment);
				try {
					transaction.commit();
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
		}
		// The dashboard is removed in both the one-pane and the two-pane layout.
		Fragment detailsFragment = getChildFragmentManager().findFragmentById(R.id.sugarsync_dashboard2);
		if (detailsFragment != null) {
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
			transaction.remove(detailsFragment);
			try {
				transaction.commit();
			} catch (Exception e) {
				CrashReporter.report(e);
				e.printStackTrace();
			}
		}
	}

}
