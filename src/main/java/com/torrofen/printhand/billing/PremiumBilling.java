package com.torrofen.printhand.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Google Play purchase of the premium upgrade, reporting to the payment dialog's handler:
 * 2 billing supported, 3 not supported, 6 purchased, 7 purchase failed, 9 restored,
 * 10 restore failed. This build carries no Play billing client, so the service is reported
 * unsupported and every purchase or restore fails: nothing is ever bought here.
 */
public class PremiumBilling {

	private Activity activity;
	private Handler handler;

	public void init(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
		handler.sendEmptyMessage(3);
	}

	public void startPurchase() {
		if (handler != null) {
			handler.sendEmptyMessage(7);
		}
	}

	public void restorePurchases() {
		if (handler != null) {
			handler.sendEmptyMessage(10);
		}
	}

	public void dispose() {
		activity = null;
		handler = null;
	}

}
