/*
 * Runs one sign-in flow for the service named by the "service" extra and hands the outcome back
 * with setResult. For two services, a WebView loads the provider's auth page. When a redirect
 * carries "code=", the code is exchanged on a background thread and finishWithTokens returns the
 * tokens on the UI thread. For "dropbox", an external flow is started from onResume, and
 * authStarted, which survives recreation, tells a later onResume that the user has come back. For
 * "adobe", a session helper's callback maps the login status to OK or CANCELED.
 */
package com.torrofen.cloudapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;
import com.adobe.creativesdk.foundation.auth.AdobeAuthSessionHelper;
import com.torrofen.cloudapi.auth.AuthProvider;
import com.torrofen.cloudapi.box.BoxAuthenticator;
import com.torrofen.cloudapi.dropbox.DropboxAuth;
import com.torrofen.cloudapi.http.HttpTransportFactory;
import com.torrofen.cloudapi.onedrive.OneDriveAuth;
import com.torrofen.printhandutils.ServiceHosts;

public class AuthActivity extends Activity {

	private WebView webView;
	private AppConfig credentials;
	private String service;
	/**
	 * Set true once the external flow has been launched. It is saved under "dropboxAuthStarted" so
	 * that a recreated activity does not launch the flow again.
	 */
	private boolean authStarted;
	private AdobeAuthSessionHelper adobeSession;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloudapi_activity_auth);

		service = getIntent().getStringExtra("service");
		credentials = getIntent().getParcelableExtra("credentials");
		HttpTransportFactory transportProvider = getIntent().getParcelableExtra("transport_provider");
		// The reset here is overridden by onRestoreInstanceState, which runs before onResume when
		// state was saved.
		authStarted = false;
	
		if ("adobe".equals(service)) {
			startAdobeAuth();
		}
		if ("onedrive".equals(service)) {
			loadOAuthPage(new OneDriveAuth(this, transportProvider, credentials));
		}
		if ("box".equals(service)) {
			loadOAuthPage(new BoxAuthenticator(this, transportProvider, credentials));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first resume launches the flow. The resume after the user returns reads the token,
		// and a null token counts as cancelled.
		if ("dropbox".equals(service)) {
			if (authStarted) {
				String token = DropboxAuth.getAccessToken();
				if (token != null) {
					Intent data = new Intent();
					data.putExtra("access_token", token);
					setResult(RESULT_OK, data);
				}
				else {
				   setResult(RESULT_CANCELED);
				}
				finish();
			}
			else {
				startDropboxAuth();
			}
		}
		if ("adobe".equals(service)) {
			// adobeSession is set by startAdobeAuth in onCreate for this same service, so it is
			// non-null here.
			adobeSession.onResume();
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("dropboxAuthStarted", authStarted);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			// The spinner is hidden only when the activity is actually closing.
			findViewById(R.id.cloudapi_auth_activity_progress_bar).setVisibility(ProgressBar.GONE);
		}
		super.onPause();
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		authStarted = savedInstanceState.getBoolean("dropboxAuthStarted");
	}

	private void startDropboxAuth() {
		// The flag is set before launching, so it is included in any state saved while the flow
		// runs.
		authStarted = true;
		DropboxAuth.start(this, credentials.getAppKey());
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadOAuthPage(final AuthProvider authProvider) {
		webView = (WebView) findViewById(R.id.cloudapi_web_oauth);
		
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.cloudapi_auth_activity_progress_bar);

		webView.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Every page load hides the web view behind the spinner until onPageFinished
				// decides to show it.
				webView.setVisibility(WebView.GONE);
				progressBar.setVisibility(ProgressBar.VISIBLE);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Redirect pages carrying a code or an error stay hidden, because the activity is
				// about to finish.
				if (!url.contains("code=") && !url.contains("error=")) {
					webView.requestFocus();
					webView.setVisibility(WebView.VISIBLE);
					progressBar.setVisibility(ProgressBar.GONE);
				}
			}
			public boolean shouldOverrideUrlLoading(WebView view, final String url) {
				// exchangeCode is called on a new thread, not the UI thread. Whatever it returns,
				// including null, decides between OK and CANCELED.
				if (url.contains("code=")) {
					String code = Uri.parse(url).getQueryParameter("code");
					new Thread(new Runnable() { 
						public void run() {
							Pair<String, String> tokens = authProvider.exchangeCode(code);
							finishWithTokens(tokens);
						}
					}).start();
					// Returning true stops the WebView from loading the redirect URL.
					return true;
				}
				else if (url.contains("error=")) {
					finishWithTokens(null);
					return true;
				}
				else {
					// Returning false lets the WebView load all other URLs itself.
					return false;
				}
			}
		});

		webView.getSettings().setSavePassword(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(ServiceHosts.url(authProvider.getAuthUrl()));
	}

	private void finishWithTokens(final Pair<String, String> tokens) {
		// Posting to the UI thread is needed because the code-exchange path calls this from a
		// worker thread.
		runOnUiThread(new Runnable() { 
			public void run() {
				if (tokens != null) {
					Intent data = new Intent();
					// The pair's first value is returned as access_token and its second as
					// refresh_token.
					data.putExtra("access_token", tokens.first);
					data.putExtra("refresh_token", tokens.second);
					setResult(RESULT_OK, data);
				}
				else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});
	}

	private void startAdobeAuth() {
	   AdobeAuthSessionHelper.IAdobeAuthStatusCallback helperListener = new AdobeAuthSessionHelper.IAdobeAuthStatusCallback() {
	      public void call(AdobeAuthSessionHelper.AdobeAuthStatus status, AdobeAuthException e) {
	         // Only the logged-in status gives RESULT_OK, and its Intent carries no tokens. Every
	         // other status cancels, and any exception that comes with it is printed.
	         if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn == status) {
	            Intent data = new Intent();
	            setResult(RESULT_OK, data);
	            finish();
	         }
	         else if (AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed == status) {
	            Intent data = new Intent();
	            setResult(RESULT_CANCELED, data);
	            finish();
	         }
	         else {
	            if (e != null) e.printStackTrace();
	            Intent data = new Intent();
	            setResult(RESULT_CANCELED, data);
	            finish();
	         }
	      }
	   };
	   adobeSession = new AdobeAuthSessionHelper(helperListener);
	   com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager.getSharedAuthManager().login(new com.adobe.creativesdk.foundation.auth.AdobeAuthSessionLauncher.Builder().withActivity(this).build());
	}

}
