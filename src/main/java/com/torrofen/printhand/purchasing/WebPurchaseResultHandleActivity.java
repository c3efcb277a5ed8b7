package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WebPurchaseResultHandleActivity extends Activity {

    /**
     * Handles the result from both onCreate and onNewIntent, then finishes at once. PrintHand,
     * the application, is initialized before any activity starts.
     */
    private void handlePurchaseResult(Intent intent) {
        PurchaseResultHelper.handleResult(this, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handlePurchaseResult(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePurchaseResult(intent);
    }
}
