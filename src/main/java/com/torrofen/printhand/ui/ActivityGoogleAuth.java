package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.torrofen.printhandutils.ServiceHosts;
import com.torrofen.printservice.util.GoogleOAuthClient;
import com.happy2print.premium.R;

/**
 * Google's consent page for the scope in the "scope" extra. The authorization code it gives goes
 * back in the "code" extra with RESULT_OK; a refusal or Back ends with RESULT_CANCELED.
 */
public class ActivityGoogleAuth extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudapi_activity_auth);
		setResult(RESULT_CANCELED);

		final WebView webView = (WebView) findViewById(R.id.cloudapi_web_oauth);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.cloudapi_auth_activity_progress_bar);

		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(ProgressBar.GONE);
			}
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The redirect is not loaded: it carries the answer, code or error.
				if (url.startsWith(GoogleOAuthClient.REDIRECT_URI)) {
					String code = Uri.parse(url).getQueryParameter("code");
					if (code != null) {
						setResult(RESULT_OK, new Intent().putExtra("code", code));
					}
					finish();
					return true;
				}
				return false;
			}
		});

		// Passwords typed into the sign-in page are not kept by the WebView.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(ServiceHosts.url(GoogleOAuthClient.getAuthUrl(getIntent().getStringExtra("scope"))));
	}

}
