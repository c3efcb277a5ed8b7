/*
 * Wizard step for cloud printing whose views track the network state. A BroadcastReceiver,
 * registered in onResume and removed in onPause, compares each connectivity broadcast with the
 * connected field. A lost connection updates the views at once, while a regained one goes through
 * handler5, which checks again after 200 ms. updateConnectionState applies each reading, and while
 * online it loads the cloud PrinterDetailsFragment list into the details container.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

public class GoogleCloudFragment extends WizardStepFragment {

	/**
	 * Created in onCreateView; the register call in onResume and the unregister call in onPause
	 * must stay paired, as unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	protected BroadcastReceiver connectivityReceiver;
	
	protected View settingsButton;
	
	protected View dontSeeButton;
	
	protected TextView wizardText;
	
	protected View listPanel;
	
	protected TextView onlineStatusText;

	/**
	 * Network state last applied to the views; each broadcast is compared against it so only real
	 * transitions change the screen.
	 */
	boolean connected;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud);
		
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean networkConnected = isNetworkConnected();
				// Example: connected is true and a broadcast finds no network, so the views switch
				// offline immediately. If the network then returns, message 0 goes to handler5 and
				// the online views follow about 200 ms later. Matching readings just store the
				// value.
				if (networkConnected && !connected) {
					handler5.sendEmptyMessage(0);	
				} else if (!networkConnected && connected) {
					updateConnectionState(networkConnected);	
				} else {
					connected = networkConnected;
				}
			}
		};

		settingsButton = rootView.findViewById(R.id.settings_button);
		dontSeeButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		
		onlineStatusText = (TextView) rootView.findViewById(R.id.wizard_online_status_text);
		
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		
		listPanel = rootView.findViewById(R.id.list_panel);
		
		settingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	wizard.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
            }
        });

		dontSeeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                wizard.showStep("google_cloud_no_printer");
            }
        });
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		return rootView;
	}

	/**
	 * Single place where a reading reaches the views: online shows the list and the don't-see
	 * button, offline shows the status text and the settings button. Every online call commits a
	 * fresh cloud PrinterDetailsFragment into R.id.details, replacing any previous one.
	 */
	private void updateConnectionState(boolean networkState) {
		connected = networkState;
		stepText.setText("#2.5.2");
		wizardText.setText(getResources().getString(networkState ? R.string.wizard_text_google_cloud : R.string.wizard_text_no_internet));
		showServiceOffline(networkState);
		onlineStatusText.setVisibility(networkState ? View.GONE : View.VISIBLE);
		settingsButton.setVisibility(networkState ? View.GONE : View.VISIBLE);
		dontSeeButton.setVisibility(networkState ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(networkState ? View.VISIBLE : View.GONE);
		
		if (networkState) {
			PrinterDetailsFragment fragmentDetails = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			PrinterDetailsFragment fr = PrinterDetailsFragment.newInstance2("cloud", true);
			android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, fr);
			transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	private void showServiceOffline(boolean networkState) {
		onlineStatusText.setText(getResources().getString(
				R.string.label_connectivity_service_off));
	}

	protected Handler handler5 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The state is read again when the task runs rather than reused from the
				// broadcast, so a connection lost during the delay leaves the views offline.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// The delayed task can outlive the step; this guard keeps getResources and
						// getChildFragmentManager from being reached once the fragment is detached
						// or the wizard is closing.
						if (wizard == null || wizard.isFinishing() || !isAdded()) {
							return;
						}
						boolean networkConnected = isNetworkConnected();
						updateConnectionState(networkConnected);
					}
				}, 200);
			}
		}
	};

	public boolean isNetworkConnected() {
		return PrintUtils.hasActiveNetwork(wizard);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The views are refreshed before registering, so network changes made while paused appear
		// as soon as the step returns.
		boolean networkConnected = isNetworkConnected();
		updateConnectionState(networkConnected);
		wizard.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
 
	@Override
	public void onPause() {
		super.onPause();
		wizard.unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		connectivityReceiver = null;
	}
	
}
