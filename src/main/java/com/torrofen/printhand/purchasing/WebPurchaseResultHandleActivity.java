package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

public class WebPurchaseResultHandleActivity extends Activity {

    /**
     * Handles the result from both onCreate and onNewIntent, then finishes at once. The app is
     * initialized first so the helper can rely on it.
     */
    private void handlePurchaseResult(Intent intent) {
        App app = (App) getApplication();
        app.ensureInitialized();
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
