/*
 * Opens a card payment page by POSTing the query of a WebPaymentRequest to that request's result
 * URL, while a bar shows the load progress. Every navigation goes through handlePaymentUrl. When
 * the page reaches a return URL, the activity sets result 2766 for status SUCCESS or
 * RESULT_CANCELED for any other status, tracks the outcome and finishes.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.billing.payment.PaymentAnalytics;
import com.torrofen.printhand.billing.payment.WebPaymentRequest;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

public class ActivityWebPayment extends BaseActivity {


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before setContentView so the base activity applies full-screen mode.
    fullScreen = true;
    setContentView(R.layout.activity_paypal_payment);
    ProgressBar progressBar = findViewById(R.id.progress_bar);
    TextView loadingText = findViewById(R.id.text_web_loading);
    WebView webView = findViewById(R.id.web_view);

    setupWebView(progressBar, loadingText, webView);

    // Any exception while building or posting is only printed, which leaves an empty page open.
    try {
      WebPaymentRequest req = buildPaymentRequest();
      String url = req.getResultUrl();
      String queryStr = req.buildQuery();

      // getBytes() encodes the query with the platform's default charset.
      webView.postUrl(url, queryStr.getBytes());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The open is tracked even when the request above failed.
    PaymentAnalytics.trackOpenCardPayment();

  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView(ProgressBar progressBar, TextView loadingText, WebView webView) {
    webView.requestFocus(View.FOCUS_DOWN);

    // Pages fall back to software rendering when WebView hardware acceleration is not supported.
    if (!DeviceUtils.isWebViewHardwareAccelerated()) {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // Wide viewport plus overview mode zoom a desktop-width page to fit the screen, which matches
    // the desktop user agent below.
    webView.getSettings().setUseWideViewPort(true);
    webView.getSettings().setLoadWithOverviewMode(true);
    webView.getSettings().setJavaScriptEnabled(true);

    // A desktop browser identity, so the server answers with its desktop layout.
    String desktopUserAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.113 Safari/537.36";
    webView.getSettings().setUserAgentString(desktopUserAgent);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        updateProgress(newProgress, progressBar, loadingText);
      }
    });

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading a return URL; false lets it load normally.
        return handlePaymentUrl(url);
      }
    });
  }

  @SuppressLint("DefaultLocale")
  private void updateProgress(int progress, ProgressBar progressBar, TextView loadingText) {
    if (progress < 100 && progressBar.getVisibility() == View.GONE) {
      progressBar.setVisibility(View.VISIBLE);
      loadingText.setVisibility(View.VISIBLE);
    }
    progressBar.setProgress(progress);
    // Example: progress 42 is shown as "42%".
    loadingText.setText(String.format("%d%%", progress));
    if (progress == 100) {
      progressBar.setVisibility(View.GONE);
      loadingText.setVisibility(View.GONE);
    }
  }

  private boolean handlePaymentUrl(String url) {
    if (WebPaymentRequest.isReturnUrl(url)) {
      // The status is compared ignoring case, so "success" also counts as paid.
      if (WebPaymentRequest.getStatus(url).equalsIgnoreCase("SUCCESS"))
        setResult(2766);
      else
        setResult(RESULT_CANCELED);

      // Analytics gets the mode and the raw status for both outcomes.
      PaymentAnalytics.trackCardPayment(WebPaymentRequest.getMode(url), WebPaymentRequest.getStatus(url));

      finish();
      return true;
    }
    return false;


  }

  private WebPaymentRequest buildPaymentRequest() {
    return new WebPaymentRequest.Builder().build();
  }
}
