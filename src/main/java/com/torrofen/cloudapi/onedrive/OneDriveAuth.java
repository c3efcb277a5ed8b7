/*
 * Microsoft account OAuth sign-in for OneDrive. The constructor builds the authorization page URL
 * from the configured client id and fixed scopes. exchangeCode and refreshToken both post a form
 * to the same token endpoint through requestToken. Each returns the access token first and the
 * refresh token second, or null on any failure.
 */
package com.torrofen.cloudapi.onedrive;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.auth.AuthProvider;
import com.torrofen.cloudapi.http.HttpTransport;
import com.torrofen.cloudapi.http.HttpTransportFactory;

import org.json.JSONObject;

public class OneDriveAuth extends AuthProvider {

	private String authUrl;

	public OneDriveAuth(Context context, HttpTransportFactory httpClient, AppConfig appConfig) {
		super(context, httpClient, appConfig);
		// %1$s is the client id and %2$s the scope list; each %% becomes a literal %, so the
		// redirect_uri parameter arrives already URL-encoded, e.g. %%3A ends up as %3A.
		this.authUrl = String.format(
				"https://login.live.com/oauth20_authorize.srf?client_id=%1$s&scope=%2$s&response_type=code&redirect_uri=https%%3A%%2F%%2Flogin.live.com%%2Foauth20_desktop.srf",
				appConfig.getClientId(), "wl.offline_access%20onedrive.readonly"
		);
	}

	/**
	 * A non-null code selects the authorization_code grant; otherwise the refresh_token grant is
	 * used. Any exception, including a reply that lacks one of the two JSON fields, is only
	 * printed. Null is returned unless both tokens were read.
	 */
	private Pair<String, String> requestToken(String code, String refreshToken) {
		String accessToken = null;
		String token = null;
		HttpTransport transport = httpClient.createTransport();
		try {
			transport.setTimeout(30 * 1000);
			transport.addHeader("Content-Type", "application/x-www-form-urlencoded");
			transport.setFormField("client_id", appConfig.getClientId());

			// Same desktop redirect address as the one embedded in the authorization URL.
			transport.setFormField("redirect_uri", "https://login.live.com/oauth20_desktop.srf");
			transport.setFormField("client_secret", appConfig.getClientSecret());
			if (code != null) {
				transport.setFormField("code", code);
				transport.setFormField("grant_type", "authorization_code");
			} else {
				transport.setFormField("refresh_token", refreshToken);
				transport.setFormField("grant_type", "refresh_token");
			}
			transport.open("https://login.live.com/oauth20_token.srf");
			transport.execute();
			JSONObject responseObj = new JSONObject(transport.getResponseMessage());
			accessToken = responseObj.getString("access_token");
			token = responseObj.getString("refresh_token");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (transport != null) {
				transport.close();
			}
		}
		if (accessToken != null && token != null) {
			return Pair.create(accessToken, token);
		}
		return null;
	}

	@Override
	public Pair<String, String> exchangeCode(String code) {
		return requestToken(code, null);
	}

	@Override
	public Pair<String, String> refreshToken(String refreshToken) {
		return requestToken(null, refreshToken);
	}

	@Override
	public String getAuthUrl() {
		return authUrl;
	}

}
