package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.happy2print.premium.R;

/**
 * Alipay checkout, started for a result by the upgrade dialog. Alipay's payment service is not
 * part of this build, so the screen tells the user and returns RESULT_CANCELED: no purchase is made.
 */
public class ActivityAlipayPayment extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		showErrorWithRetry(R.string.error_payment_unavailable, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}
}
