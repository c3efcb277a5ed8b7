/*
 * Base class for a provider's browser sign-in. It holds the Android context, an HTTP transport
 * factory and the app configuration. Subclasses supply the sign-in page URL and the token exchange
 * and refresh calls, each of which returns a pair of strings. clearCookies takes the host from the
 * subclass's getAuthUrl and overwrites the cookies that sign-in page left in the shared WebView
 * cookie store.
 */
package com.torrofen.cloudapi.auth;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.http.HttpTransportFactory;

import java.util.Vector;

public abstract class AuthProvider {

	protected AppConfig appConfig;
	protected HttpTransportFactory httpClient;;
	protected Context context;

	public AuthProvider(Context context, HttpTransportFactory httpClient, AppConfig appConfig) {
		this.context = context;
		this.httpClient = httpClient;
		this.appConfig = appConfig;
	}

	public void clearCookies() {
		String url = getAuthUrl();
		String domain = Uri.parse(url).getHost();
		CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
		expireCookies(url, cookieManager, syncManager);
		expireCookies("http://." + domain, cookieManager, syncManager);
		expireCookies("https://." + domain, cookieManager, syncManager);
	}

	/**
	 * Sets every cookie name visible for the URL to the value -1, and syncs only when at least one
	 * name was found.
	 */
	private void expireCookies(String url, CookieManager cookieManager, CookieSyncManager syncManager) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		Vector<String> names = parseCookieNames(cookieManager.getCookie(url));
		if (names == null || names.isEmpty()) {
			return;
		}
		for (int i = 0, size = names.size(); i < size; i++) {
			cookieManager.setCookie(url, names.get(i) + "=-1");
		}
		syncManager.sync();
	}

	/**
	 * Returns the cookie names in a Cookie header string, or null instead of an empty list; "a=1;
	 * b=2; flag" gives [a, b], because trimmed pieces without '=' are skipped.
	 */
	private Vector<String> parseCookieNames(String cookie) {
		if (TextUtils.isEmpty(cookie)) {
			return null; 
		}
		String[] cookieArray = cookie.split(";");
		for (int i = 0, length = cookieArray.length; i < length; i++) {
			cookieArray[i] = cookieArray[i].trim();
		}
		Vector<String> names = new Vector<String>();
		for (int i = 0, length = cookieArray.length; i < length; i++) {
			if (TextUtils.isEmpty(cookieArray[i])) {
				continue;
			}
			if (!cookieArray[i].contains("=")) {
				continue;
			}
			String[] parts = cookieArray[i].split("=");
			names.add(parts[0]);
		}
		return names.isEmpty() ? null : names;
	}

	public abstract String getAuthUrl();
	public abstract Pair<String, String> exchangeCode(String code);
	public abstract Pair<String, String> refreshToken(String refreshToken);

}
