package com.torrofen.printhand.util.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
	Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	Map<String, IabPurchase> purchases = new HashMap<String, IabPurchase>();
	
	Inventory() {}
	
	/** 
	 * Returns the purchase for the given SKU, or null if there is none.
	 */
	public IabPurchase getPurchase(String sku) {
		return purchases.get(sku);
	}
	
	List<String> getSkusOfType(String type) {
		List<String> result = new ArrayList<String>();
		for (IabPurchase p : purchases.values()) {
			if (p.getItemType().equals(type)) {
				result.add(p.getSku());
			}
		}
		return result;
	}
	
	void addSkuDetails(SkuDetails d) {
		skuDetails.put(d.getSku(), d);
	}
	
	void addPurchase(IabPurchase p) {
		purchases.put(p.getSku(), p);
	}
}
