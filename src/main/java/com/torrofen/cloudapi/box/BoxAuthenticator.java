/*
 * Performs the Box OAuth 2 steps for the authorization-code flow. It supplies the browser
 * authorization URL, and trades either an authorization code or a refresh token for a new access
 * and refresh token pair at the Box token endpoint. Both exchanges share one form POST helper,
 * which returns null on any failure instead of throwing.
 */
package com.torrofen.cloudapi.box;

import android.content.Context;
import android.util.Pair;

import com.torrofen.cloudapi.AppConfig;
import com.torrofen.cloudapi.auth.AuthProvider;
import com.torrofen.cloudapi.http.HttpTransport;
import com.torrofen.cloudapi.http.HttpTransportFactory;

import org.json.JSONObject;

public class BoxAuthenticator extends AuthProvider {

    private String authorizeUrl;

    public BoxAuthenticator(Context context, HttpTransportFactory httpClient, AppConfig appConfig) {
        super(context, httpClient, appConfig);
        // Built once from the client ID; its localhost redirect must match the redirect_uri sent
        // with the code exchange below.
        authorizeUrl = String.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id=%1$s&redirect_uri=https://localhost",
                appConfig.getClientId());
    }

    // exchanges an authorization code, or a refresh token when the code is null, for a new token pair
    private Pair<String, String> requestToken(String code, String refreshToken) {
        HttpTransport transport = httpClient.createTransport();
        String accessToken = null;
        String newRefreshToken = null;
        try {
            // 30000 ms, that is a 30-second timeout.
            transport.setTimeout(30000);
            transport.addHeader("Content-Type", "application/x-www-form-urlencoded");
            // A non-null code selects the authorization_code grant and ignores refreshToken;
            // otherwise the refresh_token grant is used.
            if (code != null) {
                transport.setFormField("code", code);
                transport.setFormField("redirect_uri", "https://localhost");
                transport.setFormField("grant_type", "authorization_code");
            } else {
                transport.setFormField("refresh_token", refreshToken);
                transport.setFormField("grant_type", "refresh_token");
            }
            transport.setFormField("client_id", appConfig.getClientId());
            transport.setFormField("client_secret", appConfig.getClientSecret());
            transport.open("https://www.box.com/api/oauth2/token");
            transport.execute();
            // getString throws if either token is missing, and the catch turns that into a null
            // result.
            JSONObject response = new JSONObject(transport.getResponseMessage());
            accessToken = response.getString("access_token");
            newRefreshToken = response.getString("refresh_token");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The transport is closed on both success and failure.
            if (transport != null) transport.close();
        }

        // Null means the exchange failed; BoxCloud.refreshAccessToken turns it into false.
        if (accessToken == null || newRefreshToken == null) return null;

        return Pair.create(accessToken, newRefreshToken);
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
        return authorizeUrl;
    }

}
