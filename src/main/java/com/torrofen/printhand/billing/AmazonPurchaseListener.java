package com.torrofen.printhand.billing;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;
import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

/**
 * Hears the Amazon Appstore answers for the "printhand.premium" purchase. A receipt counts only
 * once Amazon's receipt verification confirms it with the app's shared secret, which this build
 * does not carry, so no receipt is taken as a purchase: the upgrade is reported as failed.
 */
public class AmazonPurchaseListener implements PurchasingListener {

	private final BaseActivity activity;

	public AmazonPurchaseListener(BaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
	}

	/**
	 * Ends the progress the purchase started with. A purchase that went through is still refused,
	 * since its receipt can't be verified.
	 */
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		activity.dismissProgress();
		activity.showErrorRes(R.string.error_upgrade_failed);
	}

	/**
	 * Earlier purchases can't be verified either, so none is restored; further pages are still
	 * asked for so the Appstore finishes its update.
	 */
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && response.hasMore()) {
			PurchasingService.getPurchaseUpdates(false);
		}
	}

}
