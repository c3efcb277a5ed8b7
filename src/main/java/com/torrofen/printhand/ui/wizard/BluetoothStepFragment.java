/*
 * Drives the Bluetooth step of the printer wizard. While Bluetooth is off it offers to turn it on
 * or open system settings; once it is on, it shows a printer list in a child fragment. onResume
 * syncs the UI with the adapter's current state and registers a receiver for state broadcasts,
 * which onPause removes. The receiver and the delayed handler both lead into setState, which keeps
 * bluetoothState and every control's visibility in step. The wizard field is set by the base class
 * after the view exists, so listeners use it only when events fire.
 */
package com.torrofen.printhand.ui.wizard;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.happy2print.premium.R;

public class BluetoothStepFragment extends WizardStepFragment {

	/**
	 * Maps adapter states to status labels. getAdapterState only returns ON, OFF or ERROR, all of
	 * which are mapped here.
	 */
	protected static SparseIntArray statusLabels = new SparseIntArray(5);

	static {
		statusLabels.put(BluetoothAdapter.STATE_ON, R.string.bluetooth_status_enabled);
		statusLabels.put(BluetoothAdapter.STATE_OFF, R.string.bluetooth_status_disabled);
		statusLabels.put(BluetoothAdapter.STATE_TURNING_ON, R.string.bluetooth_status_enabling);
		statusLabels.put(BluetoothAdapter.STATE_TURNING_OFF, R.string.bluetooth_status_disabling);
		statusLabels.put(BluetoothAdapter.ERROR, R.string.bluetooth_status_unknown);
	}

	/**
	 * Message 0 switches the UI to the enabled state 200 ms later. It does so only if the wizard
	 * is still alive and the fragment is still added, since the broadcast may arrive after the
	 * user left the step.
	 */
	protected Handler handler3 = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
						case 0:
							postDelayed(new Runnable() {
									@Override
									public void run() {
										if (wizard == null) return;
										if (wizard.isFinishing()) return;
										if (!isAdded()) return;
										setState(BluetoothAdapter.STATE_ON);
									}
							}, 200);
							break;
					}
				}
		};

	BluetoothAdapter adapter;

	protected int bluetoothState;
	protected TextView descriptionText;
	protected View listPanel;
	protected View noPrinterButton;
	protected View radioGroup;
	protected BroadcastReceiver stateReceiver;
	protected TextView statusText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		createView(inflater, container, savedInstanceState, R.layout.fragment_wizard_bluetooth);
		adapter = BluetoothAdapter.getDefaultAdapter();
		noPrinterButton = rootView.findViewById(R.id.dont_see_my_printer_button);
		radioGroup = rootView.findViewById(R.id.radiogroup);
		statusText = (TextView) rootView.findViewById(R.id.wizard_bluetooth_status_text);
		descriptionText = (TextView) rootView.findViewById(R.id.wizard_text);
		listPanel = rootView.findViewById(R.id.list_panel);
		final RadioButton switchOn = (RadioButton) rootView.findViewById(R.id.switch_bluetooth_on);
		final RadioButton settingsRadio = (RadioButton) rootView.findViewById(R.id.bluetooth_settings);
		// For this vendor the system-settings choice is hidden, leaving only the turn-on option.
		if (PrintHand.getVendor().equals("enginasion")) {
			settingsRadio.setVisibility(View.GONE);
		}
		nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (switchOn.isChecked()) {
						// The enable request is sent only when the adapter reports off. When
						// Bluetooth is already on, or the device has no adapter, nothing happens.
						if (getAdapterState() == BluetoothAdapter.STATE_OFF) {
							wizard.startActivity(Intent.createChooser(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
									getResources().getString(R.string.error_open_bluetooth_settings)));
						}
					} else if (settingsRadio.isChecked()) {
						wizard.startActivity(Intent.createChooser(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS),
								getResources().getString(R.string.error_open_bluetooth_settings)));
					} else {
						Toast.makeText(wizard, R.string.toast_choose, Toast.LENGTH_SHORT).show();
					}
				}
		});
		noPrinterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wizard.showStep("bluetooth_no_printer");
				}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					goBack();
				}
		});
		stateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
						int state = intent.getIntExtra(
								BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
						// A change into ON goes through the delayed handler, while a change out of
						// ON calls setState at once to bring back the enable controls. Any other
						// change only updates the status text and the stored state; for example,
						// OFF to TURNING_ON just relabels the status.
						if (state == BluetoothAdapter.STATE_ON &&
								bluetoothState != BluetoothAdapter.STATE_ON) {
							handler3.sendEmptyMessage(0);
						} else if (state != BluetoothAdapter.STATE_ON &&
								bluetoothState == BluetoothAdapter.STATE_ON) {
							setState(state);
						} else {
							showStatus(state);
							bluetoothState = state;
						}
					}
				}
		};
		return rootView;
	}

	/**
	 * Returns ERROR on devices with no Bluetooth adapter, and otherwise only ON or OFF, never a
	 * turning state.
	 */
	private int getAdapterState() {
		if (adapter == null) {
			return BluetoothAdapter.ERROR;
		}
		return adapter.isEnabled()
				? BluetoothAdapter.STATE_ON
				: BluetoothAdapter.STATE_OFF;
	}

	private void setState(int state) {
		bluetoothState = state;
		boolean enabled = state == BluetoothAdapter.STATE_ON;
		// Enabled hides the status, the choices and the next button, and shows the printer list
		// and the no-printer button; otherwise the reverse.
		stepText.setText("#2.2");
		descriptionText.setText(getResources().getString(
				enabled ? R.string.wizard_text_bluetooth : R.string.wizard_text_no_bluetooth));
		showStatus(state);
		statusText.setVisibility(enabled ? View.GONE : View.VISIBLE);
		radioGroup.setVisibility(enabled ? View.GONE : View.VISIBLE);
		nextButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
		noPrinterButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		listPanel.setVisibility(enabled ? View.VISIBLE : View.GONE);
		if (enabled) {
			// Each switch to on replaces the details container with a new Bluetooth printer list.
			PrinterDetailsFragment fragment = (PrinterDetailsFragment) getChildFragmentManager().findFragmentById(R.id.details);
			fragment = PrinterDetailsFragment.newInstance2("bluetooth", true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.details, fragment);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			transaction.commit();
		}
	}

	private void showStatus(int state) {
		statusText.setText(wizard.getString(statusLabels.get(state)));
	}

    @Override
    public void onResume() {
        super.onResume();
        // State is synced before the receiver is registered, because changes made while paused,
        // such as in system settings, produced no broadcast here.
        setState(getAdapterState());
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        wizard.registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the step
        // is in the foreground.
        wizard.unregisterReceiver(stateReceiver);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		stateReceiver = null;
	}
	
}
