package com.torrofen.printhand.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product offered in the store, as the store describes it in JSON.
 */
public class SkuDetails {

	private final String sku;

	public SkuDetails(String json) throws JSONException {
		sku = new JSONObject(json).optString("productId");
	}

	public String getSku() {
		return sku;
	}

}
