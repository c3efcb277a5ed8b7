/*
 * Runs PayPal express checkout in a WebView for the token from the "checkoutToken" extra. A URL
 * containing "cancel" finishes with RESULT_CANCELED, and one containing "continue" calls
 * startCheckout, which posts the token to a checkout service on a background thread. When the
 * response holds a transaction id, a license check starts and the activity finishes with
 * RESULT_OK. The progress bar and percent text follow page loading.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.happy2print.premium.R;

import java.io.IOException;

public class ActivityPayPalPayment extends BaseActivity {

	private View rootView;
	private WebView webView;
	
	@Override    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		rootView = getLayoutInflater().inflate(R.layout.activity_paypal_payment, null);
		webView = (WebView) rootView.findViewById(R.id.web_view);
		
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		final TextView loadingText = (TextView) rootView.findViewById(R.id.text_web_loading);
		
		
		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The bar is shown again when a new load starts below 100 while hidden, and hidden
				// at 100; a progress of 40 shows "40%".
				if (progress < 100 && progressBar.getVisibility() == View.GONE) {
					progressBar.setVisibility(View.VISIBLE);
					loadingText.setVisibility(View.VISIBLE);
				}
				progressBar.setProgress(progress);
				loadingText.setText(progress + "%");
				if (progress == 100) {
					progressBar.setVisibility(View.GONE);
					loadingText.setVisibility(View.GONE);
				}
			}
		});
		
		Intent intent = getIntent();
		final String checkoutToken = intent.getStringExtra("checkoutToken");
		String url = "https://www.paypal.com/cgi-bin/webscr?" +
			"cmd=_express-checkout-mobile&useraction=commit&token="+checkoutToken;
		webView.loadUrl(url);
		
		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() { 
		    // Matches substrings anywhere in the URL and tests "cancel" first, so a URL containing
		    // both words cancels; returning true stops the WebView from loading it.
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	if (url.contains("cancel")) {
		    		setResult(RESULT_CANCELED);
		    		finish();
		    		return true;
		    	} else if (url.contains("continue")) {
		    		startCheckout(checkoutToken);
		    		return true;
		    	} else {
		    		return false;
		    	}
		    }
		});
		
		fullScreen = true;
		// rootView was inflated with no parent and becomes the content only after both clients are
		// set.
		setContentView(rootView);
	}
	
	/**
	 * Runs on the main thread: 0 finishes with RESULT_OK, and 1 shows a dialog whose click
	 * finishes with RESULT_CANCELED.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public synchronized void handleMessage(Message msg) {
			dismissProgress();
			switch (msg.what) {
			case 0:
				setResult(RESULT_OK);
				finish();
			break;
			case 1:
				showErrorWithRetry(R.string.error_paypal_payment, new DialogInterface.OnClickListener() {							
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
			break;
			}
		}
	};
	
	public void startCheckout(final String token) {
		showProgressMessage(getResources().getString(R.string.label_processing));
		Thread checkoutThread = new Thread() {

			@Override
			public void run() {
				String result = null;
				// "\\n" in Java source is a backslash followed by n, so this removes that
				// two-character sequence, not newlines.
				String url = "https://www.checkout-service.example/php/ECDoExpressCheckout.php?token=" + token.replace( "\\n" , "" );
				HttpTransportBase transport = HttpTransportBase.createTransport(ActivityPayPalPayment.this);
				try {
					transport.post(url);
					transport.logResponse();
					result = transport.getResponseText();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The connection is closed even after an IOException, and result then stays
					// null, which leads to the failure message.
					if (transport != null)
						transport.closeConnection();
				}

				// Needs "transaction_id=" and at least two characters after the first '='; for
				// "transaction_id=AB" the '=' is at 14, 16 < 17 holds and t becomes "AB", while
				// "transaction_id=A" fails.
				if (result != null && result.contains("transaction_id=") && result.indexOf("=")+2 < result.length()) {
					String t = result.substring(result.indexOf("=") + 1);
					// The license check runs with a null callback, and success is reported without
					// waiting for it.
					new ServiceLocator.LicenseCheckThread(t, null, null).start();
					messageHandler.sendEmptyMessage(0);
				} else
					messageHandler.sendEmptyMessage(1);
			}
		};
		checkoutThread.start();
	}
}
