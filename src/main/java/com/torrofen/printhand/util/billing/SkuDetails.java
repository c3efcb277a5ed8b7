package com.torrofen.printhand.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product offered in the store, as the store describes it in JSON.
 */
public class SkuDetails {

	private final String sku;
	private final String type;
	private final String price;

	public SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		sku = details.optString("productId");
		type = details.optString("type");
		price = details.optString("price");
	}

	public String getSku() {
		return sku;
	}

	/** The plan: "monthly", "annual" or "onetime". */
	public String getType() {
		return type;
	}

	/** The price as the store formats it. */
	public String getPrice() {
		return price;
	}

}
