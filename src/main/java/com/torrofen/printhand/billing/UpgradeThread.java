package com.torrofen.printhand.billing;

import android.content.Intent;

import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

/**
 * Runs the premium upgrade through Google Play; the purchase screen answers to request code 10001.
 * This build carries no Play billing client, so the upgrade is reported as failed and no result
 * is ever taken as a purchase.
 */
public class UpgradeThread extends Thread {

	public static final int REQUEST_CODE = 10001;

	private final BaseActivity activity;

	public UpgradeThread(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.showErrorRes(R.string.error_upgrade_failed);
			}
		});
	}

	/**
	 * A purchase result can't be verified without the billing client, so it is refused.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE) {
			run();
		}
	}

}
