/*
 * Base for every wizard step. A factory maps a step type string to the matching fragment subclass
 * and stores the type and optional value in its arguments, so they survive fragment recreation.
 * createView inflates a step layout and wires the shared step text and navigation buttons for
 * subclasses. WizardHandler turns numbered messages into wizard calls, such as closing the
 * progress dialog, updating its percentage, or moving to the driver or test-print step. The wizard
 * field is filled in onActivityCreated and is null before that, which the handler checks.
 */
package com.torrofen.printhand.ui.wizard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

public class WizardStepFragment extends Fragment {

	public static WizardStepFragment create(String type, String value) {
		WizardStepFragment fragment = null;
		// Several types share one class; for example, wifi and smb both map to WifiSmbFragment,
		// which can tell them apart through getType. A type with no match leaves fragment null, so
		// setArguments below throws NullPointerException.
		if ("connection".equals(type)) {
			fragment = new ConnectionFragment();
		} else if ("computer".equals(type)) {
			fragment = new ComputerFragment();
		} else if ("remote".equals(type)) {
			fragment = new RemoteFragment();
		} else if ("wifi".equals(type) || "smb".equals(type)) {
			fragment = new WifiSmbFragment();
		} else if ("wifi_no_printer".equals(type) || "smb_no_printer".equals(type)) {
			fragment = new WifiSmbNoPrinterFragment();
		} else if ("bluetooth".equals(type)) {
			fragment = new BluetoothStepFragment();
		} else if ("bluetooth_no_printer".equals(type)) {
			fragment = new BluetoothNoPrinterFragment();
		} else if ("wifidirect".equals(type)) {
			fragment = new WifiDirectFragment();
		} else if ("wifidirect_no_printer".equals(type)) {
			fragment = new WifiDirectNoPrinterFragment();
		} else if ("usb".equals(type)) {
			fragment = new UsbWizardFragment();
		} else if ("usb_no_printer".equals(type)) {
			fragment = new UsbNoPrinterFragment();
		} else if ("google_cloud_acc".equals(type)) {
			fragment = new GoogleCloudAccountFragment();
		} else if ("google_cloud_no_printer".equals(type)) {
			fragment = new GcloudNoPrinterFragment();
		} else if ("google_cloud".equals(type)) {
			fragment = new GoogleCloudFragment();
		} else if ("business".equals(type)) {
			fragment = new BusinessFragment();
		} else if ("business_no_printer".equals(type)) {
			fragment = new BusinessNoPrinterFragment();
		} else if ("choose_driver".equals(type)) {
			fragment = new ChooseDriverFragment();
		} else if ("driver".equals(type)) {
			fragment = new DriverFragment();
		} else if ("test_print".equals(type)) {
			fragment = new TestPrintFragment();
		} else if ("print_result".equals(type)) {
			fragment = new PrintResultFragment();
		} else if ("wrong_print".equals(type)) {
			fragment = new WrongPrintFragment();
		} else if ("finish".equals(type)) {
			fragment = new FinishFragment();
		} else if ("install_our".equals(type)) {
			fragment = new InstallOurFragment();
		} else if ("wifidirect_enable".equals(type)) {
			fragment = new WifiDirectEnableFragment();
		}

		// The value is stored only when given, so getValue returns null for steps created without
		// one.
		Bundle arguments = new Bundle();
		arguments.putString("type", type);
		if (value != null) {
			arguments.putString("value", value);
		}
		fragment.setArguments(arguments);
		return fragment;
	}

	protected class WizardHandler extends Handler {
		/**
		 * When set, the driver and test-print steps opened by messages 11 and 14 get the value
		 * NO_DRIVER_SELECTION instead of none.
		 */
		public boolean noDriverSelection;

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the wizard is gone or closing are dropped.
			if (wizard == null) return;
			if (wizard.isFinishing()) return;
			switch (msg.what) {
				case 10:
					wizard.dismissProgress();
					break;
				case 11:
					wizard.showStepWithValue("driver", noDriverSelection ? "NO_DRIVER_SELECTION" : null);
					wizard.dismissProgress();
					break;
				case 12:
					// Message 12 expects the percentage under the key percent in its data bundle;
					// a missing key reads as 0.
					Bundle bundle = msg.getData();
					int percent = bundle.getInt("percent");
					wizard.setProgressPercent(percent);
					break;
				case 13:
					String text = getResources().getString(R.string.label_processing);
					wizard.showProgressMessage(text);
					break;
				case 14:
					wizard.showStepWithValue("test_print", noDriverSelection ? "NO_DRIVER_SELECTION" : null);
					wizard.dismissProgress();
					break;
				case 15:
					wizard.dismissProgress();
					// Message 15 passes a Result object on to the wizard. Any other obj shows a
					// setup error using the message string from the data bundle.
					if (msg.obj instanceof Result) {
						wizard.handleResult((Result) msg.obj);
					} else {
						wizard.showErrorWithText(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
					}
					break;
			}
		}
	}

	protected TextView stepText;
	protected View backButton;
	protected View nextButton;
	protected View rootView;
	/**
	 * Created along with the fragment, so it binds to the looper of the thread that builds the
	 * fragment.
	 */
	protected WizardHandler handler = new WizardHandler();
	protected ActivityWizard wizard;

	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		// Without a container nothing is inflated and the view fields stay null.
		if (container == null) {
			return null;
		}
		// Inflated without a parent, so match-parent layout params are set by hand.
		rootView = inflater.inflate(layout, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		stepText = (TextView) rootView.findViewById(R.id.wizard_step_text);
		nextButton = rootView.findViewById(R.id.next_button);
		backButton = rootView.findViewById(R.id.back_button);
		return rootView;
	}

	public String getType() {
		return getArguments().getString("type");
	}

	public String getValue() {
		return getArguments().getString("value");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		wizard = (ActivityWizard) getActivity();
	}

	protected boolean isSupported() {
		// True unless the current printer's type equals 2.
		return PrintHand.printersManager.getCurrentPrinter().getType() != 2;
	}

	protected void goBack() {
		// getFragmentManager is null once the fragment is detached, so a late press does nothing.
		if (getFragmentManager() != null) {
			getFragmentManager().popBackStack();
		}
	}

}
