package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import com.happy2print.premium.R;

/**
 * Carrier and Barnes & Noble purchase screen ("upgrade" false: restore). Their billing services are
 * not part of this build, so the screen tells the user and returns RESULT_CANCELED: nothing is
 * bought or restored.
 */
public class ActivityBNPaymentActivity extends BaseActivity {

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
