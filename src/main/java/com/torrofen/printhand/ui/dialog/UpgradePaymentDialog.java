/*
 * Lists the ways to buy premium that fit the current vendor and starts the chosen purchase.
 * start() shows a progress message and then works on a worker thread: for the amazon vendor it
 * registers the Amazon listener and requests user data and purchase updates. It then sends message
 * 2 to the inherited resultHandler, starts serverCheckThread and sets pending. showUpgradeOptions
 * shows the matching radios and selects the first usable one. handleOptionSelected starts Google
 * Play billing, a web payment, an Amazon purchase, the inherited upgrade check or the Alipay
 * activity. The web payment reports back through two Runnables, each of which moves to the UI
 * thread.
 */
package com.torrofen.printhand.ui.dialog;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RadioButton;

import com.amazon.device.iap.PurchasingService;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.AmazonPurchaseListener;
import com.torrofen.printhand.billing.payment.PaymentAnalytics;
import com.torrofen.printhand.billing.payment.WebPaymentRequest;
import com.torrofen.printhand.ui.ActivityAlipayPayment;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

public class UpgradePaymentDialog extends PaymentUpgradeDialog {

	private FragmentManager fragmentManager;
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
	 * There is no separate list for "barnesnoble" in this dialog; that vendor gets only the
	 * carrier radio.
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
	    "moverio",
		"cpwm",
	    "denovix",
	    "pressureprofile",
	    "enginasion",
	    "tcl",
	    "china",
	    "ais",
		"teamprinter",
        "happy2print",
	};
	private String [] cloudlinkVendors = new String [] {
		"cloudlink",
	};
    private String [] amazonVendors = new String [] {
            "amazon",
    };
    private String [] alipayVendors = new String [] {
            "china",
    };

	/**
	 * Set in start(); the purchase call in handleOptionSelected reports to this listener through
	 * PurchasingService.
	 */
	private AmazonPurchaseListener amazonListener;

    /**
     * No-argument constructor. Any exception from the two lookups is reported to CrashReporter and
     * printed, not thrown.
     */
    public UpgradePaymentDialog() {
        try {
            activity = (BaseActivity)getActivity();
            fragmentManager = getFragmentManager();
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
        }
    }

	public UpgradePaymentDialog(BaseActivity activity, FragmentManager fragmentManager) {
		super(activity);
		this.fragmentManager = fragmentManager;
	}

    public void start(){
        // The progress message is shown before any check starts; onUpgradeFinished dismisses it.
        activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
		pendingCount = 1;
		Thread thread = new Thread() {
			@Override
			public void run() {
				awaitingResult = true;
				if (PrintHand.getVendor().equals("amazon")) {
					amazonListener = new AmazonPurchaseListener(activity);
					PurchasingService.registerListener(activity, amazonListener);
					// With reset set to false, only changes since the last call are returned; both
					// this response and the user data go to amazonListener.
					PurchasingService.getUserData();
					PurchasingService.getPurchaseUpdates(false);
				}
				resultHandler.sendEmptyMessage(2);
                serverCheckThread.start();
				// pending becomes true only after serverCheckThread has started, and
				// showUpgradeOptions uses it to enable the PayPal radio.
				pending = true;
			}
		};
		thread.start();
    }

	@Override
	protected void showUpgradeOptions() {

		String vendor = PrintHand.getVendor();

		// True only when Play services are present and the vendor matches; the PayPal block reads
		// it.
		boolean googlePlayFlag = false;
		if (PrintUtils.isPlayServicesAvailable(activity)) {
			for (int i = 0; i < googlePlayVendors.length; i ++) {
				if (googlePlayVendors[i].equals(vendor)) {
					googlePlayFlag = true;
					RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_google_play);
					radio.setVisibility(View.VISIBLE);
					radio.setEnabled(allowed);
					break;
				}
			}
		}

		for (int i = 0; i < carrierVendors.length; i ++) {
			if (carrierVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_carrier);
				radio.setVisibility(View.VISIBLE);
				radio.setEnabled(true);
				break;
			}
		}

		for (int i = 0; i < cloudlinkVendors.length; i ++) {
			if (cloudlinkVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_cloudlink);
				radio.setVisibility(View.VISIBLE);
				radio.setEnabled(allowedFlag);
				break;
			}
		}

        for (int i = 0; i < amazonVendors.length; i ++) {
            if (amazonVendors[i].equals(vendor)) {
                RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_amazon);
                radio.setVisibility(View.VISIBLE);
                radio.setEnabled(true);
                break;
            }
        }

		for (int i = 0; i < paypalVendors.length; i ++) {
			if (paypalVendors[i].equals(vendor)) {
				RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_paypal);
				radio.setVisibility(View.VISIBLE);
				radio.setEnabled(pending);
				// google play
				synchronized (serverCheckThread) {
					if (("".equals(vendor)) && !licensed && (googlePlayFlag)) {
						radio.setVisibility(View.GONE);
						radio.setEnabled(false);
						radio.invalidate();
					}
				}
				break;
			}
		}

        for (int i = 0; i < alipayVendors.length; i ++) {
            if (alipayVendors[i].equals(vendor)) {
                RadioButton radio = (RadioButton) dialogView.findViewById(R.id.upgrade_alipay);
                radio.setVisibility(View.VISIBLE);
                radio.setEnabled(true);
                break;
            }
        }

		// Selects the first child that is visible and enabled, in layout order. Example: vendor
		// "tcl" with Play services, allowed false and pending true: Google Play is visible but
		// disabled, so carrier or PayPal is selected, whichever comes first.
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
		// The first four radios form one else-if chain; buttonPressed is not read.
		if (((RadioButton) dialogView.findViewById(R.id.upgrade_google_play)).isChecked()) {
			activity.startBilling();
		} else if (((RadioButton) dialogView.findViewById(R.id.upgrade_paypal)).isChecked()) {
			startPaypal();
		} else if (((RadioButton) dialogView.findViewById(R.id.upgrade_amazon)).isChecked()) {
            ((BaseActivity)getActivity()).showProgressMessage(getResources().getString(R.string.label_processing));
            // Buys the SKU "printhand.premium"; the result goes to the listener registered in
            // start(), so start() has to run first.
            PurchasingService.purchase("printhand.premium");
		} else if (((RadioButton) dialogView.findViewById(R.id.upgrade_cloudlink)).isChecked()) {
			startUpgradeCheck();
        }
        if (((RadioButton) dialogView.findViewById(R.id.upgrade_alipay)).isChecked()) {
            showPromoCodeDialog();
		}
	}

    /**
     * Opens ActivityAlipayPayment with request code 98 through startActivityForResult, so the
     * result goes to the host activity. The worker thread only posts to the UI thread, where the
     * progress message is dismissed before the launch.
     */
    protected void showPromoCodeDialog() {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.showProgressMessage(getResources().getString(R.string.label_processing));
        Thread thread = new Thread() {
            @Override
            public void run() {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        baseActivity.dismissProgress();
                        Intent intent = new Intent(baseActivity, ActivityAlipayPayment.class);
                        baseActivity.startActivityForResult(intent, 98);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Builds a default WebPaymentRequest and gives sendPayment two callbacks: one opens the
     * request's result URL in a chooser, the other shows its error message.
     */
    protected void startPaypal() {
        WebPaymentRequest request = new WebPaymentRequest.Builder().build();

        String chooserTitle = getResources().getString(R.string.webpayment_chooser_title);
        // the progress message, the analytics event and the stored web-payment setting all happen
        // before sendPayment is called.
        activity.showProcessing();

        PaymentAnalytics.trackOpenCardPayment();
        saveWebPaymentSetting();
        request.sendPayment(buildChooserRunnable(request, chooserTitle), buildResultRunnable(request));
    }

    private void saveWebPaymentSetting() {
        WebPaymentRequest.enableWebPayment(PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()));
    }

    /**
     * The returned Runnable may run on any thread because it posts to the UI thread. There it
     * dismisses the progress message and opens request.getResultUrl() with ACTION_VIEW through a
     * chooser titled with title.
     */
    private Runnable buildChooserRunnable(final WebPaymentRequest request, final String title) {
        return new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgress();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(request.getResultUrl()));
                        final Intent chooserIntent = Intent.createChooser(intent, title);
                        activity.startActivity(chooserIntent);
                    }
                });
            }
        };
    }

    /**
     * On the UI thread, dismisses progress and then shows request.getErrorMessage();
     * WebPaymentRequest decides which of the two callbacks runs.
     */
    private Runnable buildResultRunnable(final WebPaymentRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.dismissProgress();
                        activity.showErrorMessage(request.getErrorMessage());
                    }
                });
            }
        };
    }

	@Override
	protected void onUpgradeFinished() {
		// The progress message is dismissed first. Then this dialog is shown under its tag through
		// the stored fragmentManager.
		activity.dismissProgress();
		show(fragmentManager, "DialogFragmentPaymentUpgrade");
	}

}
