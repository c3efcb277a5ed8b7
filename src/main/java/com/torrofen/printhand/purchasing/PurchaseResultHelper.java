package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.billing.payment.PaymentAnalytics;
import com.torrofen.printhand.billing.payment.WebPaymentRequest;

/**
 * Reads the browser's return from a web purchase: only a payment return url whose status is
 * SUCCESS makes the app premium, as in ActivityWebPayment.
 */
public final class PurchaseResultHelper {

    public static void handleResult(Activity activity, Intent intent) {
        String url = intent.getDataString();
        if (url == null || !WebPaymentRequest.isReturnUrl(url)) {
            return;
        }
        if (WebPaymentRequest.getStatus(url).equalsIgnoreCase("SUCCESS")) {
            PrintHand.setPremium(true);
        }
        PaymentAnalytics.trackCardPayment(WebPaymentRequest.getMode(url), WebPaymentRequest.getStatus(url));
    }

    private PurchaseResultHelper() {
    }
}
