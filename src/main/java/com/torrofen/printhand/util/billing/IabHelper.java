package com.torrofen.printhand.util.billing;

/**
 * In-app billing helper; here it names the billing response codes.
 */
public class IabHelper {

	/**
	 * A readable description of a billing response code: 0..8 are the store's codes, -1000 and
	 * below the helper's own.
	 */
	public static String getResponseDesc(int code) {
		String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
				+ "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
		String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
				+ "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
				+ "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/"
				+ "-1009:Subscriptions not available/-1010:Invalid consumption attempt").split("/");

		if (code <= -1000) {
			int index = -1000 - code;
			if (index >= 0 && index < iabhelperMsgs.length) {
				return iabhelperMsgs[index];
			}
			return String.valueOf(code) + ":Unknown IAB Helper Error";
		} else if (code < 0 || code >= iabMsgs.length) {
			return String.valueOf(code) + ":Unknown";
		}
		return iabMsgs[code];
	}

}
