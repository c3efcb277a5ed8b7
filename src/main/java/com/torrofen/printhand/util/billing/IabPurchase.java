package com.torrofen.printhand.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase the store reports: its item type ("inapp" or "subs") and the product bought.
 */
public class IabPurchase {

	private final String itemType;
	private final String sku;

	public IabPurchase(String itemType, String jsonPurchaseInfo) throws JSONException {
		this.itemType = itemType;
		this.sku = new JSONObject(jsonPurchaseInfo).optString("productId");
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

}
