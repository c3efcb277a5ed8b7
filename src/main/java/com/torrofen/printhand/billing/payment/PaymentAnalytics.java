package com.torrofen.printhand.billing.payment;

import java.util.Hashtable;

import com.flurry.android.FlurryAgent;

/**
 * Card payment Flurry analytics helper.
 */
public class PaymentAnalytics {

    /**
     * Track 'Open card payment' event.
     */
    public static void trackOpenCardPayment() {
        FlurryAgent.logEvent("Open card payment");
    }

    /**
     * Track 'Card payment' with type and status params and 'Card payment &lt;type&gt;' with status param.
     *
     * @param type   of payment
     * @param status of payment
     */
    public static void trackCardPayment(String type, String status) {
        Hashtable<String, String> params = new Hashtable<>();

        // track 'Card payment'
        params.put("type", type);
        params.put("status", status);
        FlurryAgent.logEvent("Card payment", params);

        // track 'Card payment <type>' -> 'status' params
        params = new Hashtable<>();
        params.put("status", status);
        FlurryAgent.logEvent("Card payment " + type, params);
    }
}
