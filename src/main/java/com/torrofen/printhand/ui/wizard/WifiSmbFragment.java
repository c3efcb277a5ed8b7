/*
 * Step shared by the Wi-Fi and SMB paths; getType decides the mode, which picks titles, texts,
 * step labels, the no-printer step and the details type. updateForState draws either a success
 * layout (printer list and details fragment) or a failure layout (Wi-Fi status, radio choices and
 * a clickable link). A receiver registered from onResume to onPause follows Wi-Fi state changes,
 * and a handler polls until the network is associated before switching to success. The status
 * field holds the last state drawn, so the receiver can spot transitions.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.happy2print.premium.R;

public class WifiSmbFragment extends WizardStepFragment {

	protected View dontSeePrinterButton;
	protected View radioGroup;
	protected TextView wifiStatusText;
	protected TextView wizardText;
	protected View listPanel;
	
	/**
	 * setStatusText indexes this array directly by the WifiManager state value, so it needs an
	 * entry for each value 0 through 4.
	 */
	protected String[] statusNames;
	protected boolean smbMode;
	/**
	 * Set by tapping the link in the failure text and never cleared here, so after one tap every
	 * redraw uses the success layout whatever the Wi-Fi state.
	 */
	protected boolean linkClicked;
	protected BroadcastReceiver wifiStateReceiver;
	/**
	 * Last Wi-Fi state drawn; the receiver compares each new state with it.
	 */
	protected int status;
	
	// Polls every 200 ms until Wi-Fi is associated, then shows the enabled state
	protected Handler wifiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is handled. Each check that finds no association sends message 0 again,
			// so the loop runs until association, until the activity is finishing, or until the
			// fragment leaves its activity.
			switch (msg.what) {
				case 0:
					postDelayed(new Runnable() {						
						@Override
						public void run() {
							if (wizard == null || wizard.isFinishing() || !isAdded()) {
								return;
							}
							if (!PrintUtils.isWifiAssociated(wizard)) {
								sendEmptyMessage(0);
							} else {
								updateForState(WifiManager.WIFI_STATE_ENABLED);
							}
						}
					}, 200);
					break;
				default:
					break;
			}
		}
	}; 
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {		

		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_wifi_smb);
		statusNames = getResources().getStringArray(R.array.wifi_statuses);
		smbMode = "smb".equals(getType());
		
		dontSeePrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		radioGroup = rootView.findViewById(R.id.radiogroup);
		wifiStatusText = (TextView) rootView.findViewById(R.id.wizard_wifi_status_text);
		((TextView) rootView.findViewById(R.id.wizard_step_title)).setText(smbMode ? R.string.wizard_title_smb : R.string.wizard_title_wifi);
		wizardText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		
		final RadioButton switchWifiOn = (RadioButton) rootView.findViewById(R.id.switch_wifi_on);
		final RadioButton wifiSettings = (RadioButton) rootView.findViewById(R.id.wifi_settings);
		
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (switchWifiOn.isChecked()) {
					// setWifiEnabled is only tried from the disabled state; while Wi-Fi is
					// enabling or disabling, this choice does nothing. If the platform refuses
					// with SecurityException, the Wi-Fi settings screen opens instead and the
					// error is reported.
					if (getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
						try {
							((WifiManager) wizard.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
						} catch (SecurityException e) {
							WifiSettings.openWifiSettings(wizard, 0);
							e.printStackTrace();
							CrashReporter.report(e);
						}
					}
				} else if (wifiSettings.isChecked()) {
					WifiSettings.openWifiSettings(wizard, 0);
				} else {
					Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
				}
				
			}
		});	
		
		dontSeePrinterButton.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View view) {
				wizard.showStep(smbMode ? "smb_no_printer" : "wifi_no_printer");
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		wifiStateReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Example: with status 1 (disabled), a broadcast with state 2 (enabling) takes the
				// last branch, so only the status text changes and status becomes 2. A later state
				// 3 starts the poll, and the layout turns to success only when the poll sees
				// association, which also sets status to 3.
				int state = getWifiState();
				// Being enabled is not treated as enough, so a switch to enabled starts the
				// association poll instead of drawing success at once. Leaving the enabled state
				// redraws the whole failure layout.
				if (state == WifiManager.WIFI_STATE_ENABLED && status != WifiManager.WIFI_STATE_ENABLED) {
					wifiHandler.sendEmptyMessage(0);
				} else if (state != WifiManager.WIFI_STATE_ENABLED && status == WifiManager.WIFI_STATE_ENABLED) {
					updateForState(state);
				} else {
					setStatusText(state);
					status = state;
				}
			}
		};
		
		return rootView;
	}
	
	private int getWifiState() {
		return ((WifiManager) wizard.getSystemService(Context.WIFI_SERVICE)).getWifiState();
	}
	
	private void updateForState(int state) {
		status = state;
		
		// Example: Wi-Fi enabling (state 2) with no link tap gives false, so the failure text with
		// its link, the status and the radio choices are drawn. State 3, or an earlier tap, gives
		// true.
		boolean success = linkClicked || (state == WifiManager.WIFI_STATE_ENABLED);

		stepText.setText(smbMode ? "#2.4" : "#2.1");
		CharSequence text = getResources().getString(smbMode ? (success ? R.string.wizard_text_smb : R.string.wizard_text_no_smb) : (success ? R.string.wizard_text_wifi : R.string.wizard_text_no_wifi));
		
		if (!success) {
			MovementMethod m = wizardText.getMovementMethod();
			// Clickable spans only respond to taps when the TextView uses LinkMovementMethod, so
			// it is installed once and then kept.
			if ((m == null) || !(m instanceof LinkMovementMethod)) {
				wizardText.setMovementMethod(LinkMovementMethod.getInstance());
			}
			// The clickable span sets linkClicked and redraws with the current status, which then
			// yields the success layout.
			text = PrintUtils.applySpans(text, "***", new ForegroundColorSpan(0xFF4444FF), new UnderlineSpan(), new ClickableSpan() {
				
				@Override
				public void onClick(View widget) {
					linkClicked = true;
					updateForState(status);
				}
			});
		}
		wizardText.setText(text, TextView.BufferType.SPANNABLE);	
		
		setStatusText(state);		
		wifiStatusText.setVisibility(success ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(success ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(success ? View.GONE : View.VISIBLE);		
		dontSeePrinterButton.setVisibility(success ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(success ? View.VISIBLE : View.GONE);
		if (success) {
			PrinterDetailsFragment prev = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			PrinterDetailsFragment printerDetailsFragment = PrinterDetailsFragment.newInstance2(smbMode ? "smb" : "wifi", true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, printerDetailsFragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			// This can run from a broadcast or handler callback after the fragment's state was
			// saved, where commit would throw IllegalStateException; commitAllowingStateLoss does
			// not.
			transaction.commitAllowingStateLoss();
		}
	}
	
	private void setStatusText(int state) {
		wifiStatusText.setText(statusNames[state]);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Broadcasts are not received while paused, so the layout is redrawn from the current
		// state before the receiver is registered again.
		updateForState(getWifiState());
		wizard.registerReceiver(wifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		wizard.unregisterReceiver(wifiStateReceiver);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		wifiStateReceiver = null;
	}	
}
