/*
 * Lists the ways to restore a premium purchase that fit the current vendor, then sends the chosen
 * one to its restore flow. start() runs on a worker thread: for the amazon vendor it registers the
 * Amazon listener, then it sends message 2 to the inherited resultHandler and starts the inherited
 * serverCheckThread. showUpgradeOptions shows one radio for each channel whose vendor list holds
 * the vendor, then selects the first usable one. handleOptionSelected then starts Google Play
 * billing, a code-entry prompt, ActivityBNPaymentActivity, an Amazon purchase-update query or the
 * inherited upgrade check. Code checks run on their own thread and report back through
 * resultHandler.
 */
package com.torrofen.printhand.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.ui.ActivityBNPaymentActivity;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.ActivationCodeChecker;
import com.happy2print.premium.R;

public class RestorePaymentDialog extends PaymentUpgradeDialog {

	private FragmentManager fragmentManager;
	/**
	 * Vendor values for which the Google Play radio can appear. Matching uses equals, so it is
	 * exact and case-sensitive, and this list is read only when Play services are available.
	 */
	private String [] googlePlayVendors = new String [] {
		"",
		"altarix",
		"blackberry",
		"lenovo",
		"toshiba_eu",
		"toshiba_row",
		"toshiba_us",
	    "prestigio",
	    "viewsonic",
	    "intel",
	    "moverio",
	    "tcl",
        "happy2print",
	};
	/**
	 * A vendor can appear in several lists, and then several radios show: for "tcl", the carrier
	 * and PayPal radios appear, and with Play services the Google Play radio too.
	 */
	private String [] carrierVendors = new String [] {
		"fortumo",
		"prestigio",
	    "tcl",
	    "barnesnoble",
	};
	private String [] paypalVendors = new String [] {
		"",
		"altarix",
		"blackberry",
		"lenovo",
		"panasonic_germany",
		"snappcloud",
		"toshiba_eu",
		"toshiba_row",
		"toshiba_us",
	    "prestigio",
	    "viewsonic",
	    "intel",
	    "cpwm",
	    "denovix",
		"gibdd",
	    "moverio",
	    "pressureprofile",
	    "enginasion",
	    "tcl",
	    "china",
	    "ais",
	    "teamprinter",
	    "australian_post",
        "happy2print",
	};
	private String [] cloudlinkVendors = new String [] {
		"cloudlink",
	};
    private String [] amazonVendors = new String [] {
        "amazon",
    };
    /**
     * "barnesnoble" is also in carrierVendors, so that vendor gets both the restore_barnesnoble
     * and restore_carrier radios, and handleOptionSelected sends both to the same activity.
     */
    private String [] barnesNobleVendors = new String [] {
            "barnesnoble",
    };
    private String [] alipayVendors = new String [] {
            "china",
    };

	/**
	 * Set in start(). The getPurchaseUpdates call in handleOptionSelected delivers its response to
	 * the listener registered with PurchasingService, so for the amazon vendor start() has to run
	 * first.
	 */
	private AmazonPurchaseListener amazonListener;

	@SuppressLint("NewApi")
	public RestorePaymentDialog(BaseActivity activity, FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
		// The PayPal radio's enabled state reads pending, so setting it here makes that option
		// usable from construction, before start() runs.
		pending = true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		getDialog().setTitle(getResources().getString(R.string.upgrade_premium));
		return v;
	}

    public void start(){
        // Set before the worker thread is created, so it is already 1 when serverCheckThread runs.
        pendingCount = 1;
		Thread thread = new Thread() {
			@Override
			public void run() {
				awaitingResult = true;
				if (PrintHand.getVendor().equals("amazon")) {
					amazonListener = new AmazonPurchaseListener(activity);
					PurchasingService.registerListener(activity, amazonListener);
				}
				resultHandler.sendEmptyMessage(2);
                // A Thread can be started only once, so a second call to start() would throw
                // IllegalThreadStateException on the worker thread.
                serverCheckThread.start();
			}
		};
		thread.start();
    }

	@Override
	protected void showUpgradeOptions() {

		String vendor = PrintHand.getVendor();

		// True only when Play services are present and the vendor matches; the PayPal block below
		// reads it.
		boolean googlePlayFlag = false;
		if (PrintUtils.isPlayServicesAvailable(activity)) {
			for (int i = 0; i < googlePlayVendors.length; i++) {
				if (googlePlayVendors[i].equals(vendor)) {
					googlePlayFlag = true;
					RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_google_play);
					radio.setVisibility(View.VISIBLE);
					radio.setEnabled(allowed);
					break;
				}
			}
		}

		for (int i = 0; i < carrierVendors.length; i ++) {
			if (carrierVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_carrier);
				radio.setVisibility(View.VISIBLE);
				radio.setEnabled(true);
				break;
			}
		}

		for (int i = 0; i < cloudlinkVendors.length; i ++) {
			if (cloudlinkVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_cloudlink);
				radio.setVisibility(View.VISIBLE);
				// Enabled by the inherited allowedFlag. Google Play uses allowed and PayPal uses
				// pending, while the carrier, restore_barnesnoble, Amazon and Alipay radios are
				// always enabled.
				radio.setEnabled(allowedFlag);
				break;
			}
		}

        for (int i = 0; i < barnesNobleVendors.length; i ++) {
            if (barnesNobleVendors[i].equals(vendor)) {
                RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_barnesnoble);
                radio.setVisibility(View.VISIBLE);
                radio.setEnabled(true);
                break;
            }
        }

        for (int i = 0; i < amazonVendors.length; i ++) {
            if (amazonVendors[i].equals(vendor)) {
                RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_amazon);
                radio.setVisibility(View.VISIBLE);
                radio.setEnabled(true);
                break;
            }
        }

		for (int i = 0; i < paypalVendors.length; i ++) {
			if (paypalVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_paypal);
				radio.setVisibility(View.VISIBLE);
				radio.setEnabled(pending);
				// google play
				synchronized (serverCheckThread) {
					if (("".equals(vendor)) && !licensed && (googlePlayFlag)) {
						radio.setText(R.string.button_restore_activation_code);
					}
				}
				break;
			}
		}

        for (int i = 0; i < alipayVendors.length; i ++) {
            if (alipayVendors[i].equals(vendor)) {
                RadioButton radio = (RadioButton) dialogView.findViewById(R.id.restore_alipay);
                radio.setVisibility(View.VISIBLE);
                radio.setEnabled(true);
                break;
            }
        }

		// Selects the first child that is both visible and enabled, in layout order; if none
		// qualifies, nothing is selected and handleOptionSelected takes no branch. Example: vendor
		// "china" with pending true shows the PayPal and Alipay radios, and whichever comes first
		// in the layout is selected.
		for (int i = 0; i < upgradeOptions.getChildCount(); i++) {
			View option = upgradeOptions.getChildAt(i);
			if (option.getVisibility() == View.VISIBLE && option.isEnabled()) {
				upgradeOptions.check(option.getId());
				break;
			}
		}

	}

	@Override
	protected void handleOptionSelected(int buttonPressed) {
		// The radios are tested as one else-if chain, so at most one branch runs; buttonPressed is
		// not read.
		if (((RadioButton) dialogView.findViewById(R.id.restore_google_play)).isChecked()) {

			activity.startBilling();

		} else if (((RadioButton) dialogView.findViewById(R.id.restore_paypal)).isChecked()) {

			restorePaypal();

		} else if (((RadioButton) dialogView.findViewById(R.id.restore_barnesnoble)).isChecked() ||
                ((RadioButton) dialogView.findViewById(R.id.restore_carrier)).isChecked()
                ) {

            // This local shadows the activity field and comes from getActivity(). The extra
            // "upgrade" is passed as false for the opened activity to read.
            Activity activity = getActivity();
            Intent intent = new Intent(activity, ActivityBNPaymentActivity.class);
            intent.putExtra("upgrade", false);
            activity.startActivity(intent);

        } else if (((RadioButton) dialogView.findViewById(R.id.restore_amazon)).isChecked()) {

            ((BaseActivity) getActivity()).showProgressMessage(getResources().getString(R.string.label_processing));
            // With reset set to true, Amazon IAP returns the full purchase history rather than
            // only changes since the last call. The response goes to the listener registered in
            // start().
            PurchasingService.getPurchaseUpdates(true);

        } else if (((RadioButton) dialogView.findViewById(R.id.restore_cloudlink)).isChecked()) {

			startUpgradeCheck();

		} else if (((RadioButton) dialogView.findViewById(R.id.restore_alipay)).isChecked()) {

            // Opens the same code-entry prompt as PayPal, with the Alipay title and label strings.
            showPromoCodeDialog();
        }
    }

    /**
     * Shows a prompt built from dialog_transaction that can't be cancelled by tapping outside;
     * title and message are string resource ids. On OK, the entered code is checked on a new
     * thread, so ActivationCodeChecker never runs on the UI thread.
     */
    private void showCodeEntryDialog(int title, int message) {

        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
        TextView label = (TextView) view.findViewById(R.id.password_label);
        label.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
                    // Uppercased before checking, so "ab12" and "AB12" are checked the same way.
                    final String code = ((EditText) view.findViewById(R.id.password_edit)).getText().toString().toUpperCase();

                    new Thread() {

                        public void run() {

                            Pair<Integer, String> pair = new ActivationCodeChecker(PrintHand.getContext()).checkPhLicense(code);

                            // A null result sends message 10 with no object. A pair with error 100
                            // sends message 12 and stores its device id. Any other error sends
                            // message 10 with the error as an Integer in msg.obj.
                            if (pair != null) {

                            int error = pair.first;
                            String deviceId = pair.second;

                            if (error == 100) {

                            resultHandler.sendEmptyMessage(12);
                            // Stores the id returned with code 100 under "device_id"; apply()
                            // writes it to disk in the background.
                            PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().
                            putString("device_id", deviceId).apply();

                            } else {

                            Message msg = resultHandler.obtainMessage(10, Integer.valueOf(error));
                            resultHandler.sendMessage(msg);

                            }

                            } else {
                                resultHandler.sendEmptyMessage(10);
                            }
                        }
                    }.start();
                }
            })
            .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            builder.show();
    }

    private void showPromoCodeDialog() {
        showCodeEntryDialog(R.string.label_restore_alipay_transaction, R.string.label_restore_alipay_transaction_id);
    }

	private void restorePaypal() {
        showCodeEntryDialog(R.string.label_restore_paypal_transaction, R.string.label_restore_paypal_transaction_id);
	}

	@Override
	protected void onUpgradeFinished() {
		// The progress message is dismissed first. Then this dialog is shown under its tag through
		// the fragmentManager captured in the constructor.
		activity.dismissProgress();
		show(fragmentManager, "DialogFragmentPaymentRestore");
	}

}
