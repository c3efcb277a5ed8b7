package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.happy2print.premium.R;

/**
 * The Help screen opened from the menu: shows the help page named by the "help_page" extra from
 * the app's help assets, "overview" when none is named.
 */
public class ActivityHelp extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// Links between help pages open here, not in a browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		String page = getIntent().getStringExtra("help_page");
		if (page == null) {
			page = "overview";
		}
		webView.loadUrl("file:///android_asset/help/" + page + ".html");
		setTitle(getString(R.string.menu_help));
	}
}
