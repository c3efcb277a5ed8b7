/*
 * Builds the consent URL for an OAuth 2.0 authorization-code flow against Google's endpoints, and
 * exchanges either an authorization code or a refresh token for tokens by POSTing a form to the
 * token endpoint. getAuthUrl comes first. The code taken from the redirect goes to exchangeCode,
 * and the refresh token that call returns is what refreshAccessToken later takes to get fresh
 * access tokens. Both exchanges go through requestToken, which reports every failure as null
 * instead of throwing.
 */
package com.torrofen.printservice.util;

import android.net.Uri;
import android.util.Pair;

import com.torrofen.printservice.secure.HttpTransportBase;

import org.json.JSONObject;

public class GoogleOAuthClient {

    private static final String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    private static final String CLIENT_ID = "<CLIENT_ID>";
    private static final String CLIENT_SECRET = "<CLIENT_SECRET>";
    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    public static final String REDIRECT_URI = "http://localhost";

    /**
     * The consent page for scope; once the user agrees, it redirects to REDIRECT_URI with the
     * authorization code in the "code" parameter ("error" when refused).
     */
    public static String getAuthUrl(String scope) {
        // access_type=offline asks the token endpoint to return a refresh token for the code
        // grant, and exchangeCode returns null if that token is absent.
        return Uri.parse(AUTH_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("scope", scope)
                .appendQueryParameter("access_type", "offline")
                .build().toString();
    }

    /**
     * Exchanges an authorization code for (refresh token, access token), or null.
     */
    public static Pair<String, String> exchangeCode(String authorizationCode) {
        return requestToken(authorizationCode, null);
    }

    /**
     * Returns only the access token; null if the request or parsing failed.
     */
    public static String refreshAccessToken(String refreshToken) {
        Pair<String, String> result = requestToken(null, refreshToken);
        return result != null ? result.second : null;
    }

    // Exchanges an authorization code (or, when it is null, a refresh token) for tokens.
    // Returns (refresh token, access token); the refresh token is only present for the code grant.
    private static Pair<String, String> requestToken(String authorizationCode, String currentRefreshToken) {
        String accessToken = null;
        String newRefreshToken = null;
        HttpTransportBase transport = null;
        try {
            transport = HttpTransportBase.createTransport(null);
            transport.setTimeout(30000);

            transport.addHeader("Content-Type", "application/x-www-form-urlencoded");

            if (authorizationCode != null) {
                transport.addFormParam("code", authorizationCode);
                // OAuth requires this redirect_uri to be identical to the one sent in getAuthUrl.
                transport.addFormParam("redirect_uri", REDIRECT_URI);
                transport.addFormParam("grant_type", "authorization_code");
            } else {
                transport.addFormParam("refresh_token", currentRefreshToken);
                transport.addFormParam("grant_type", "refresh_token");
            }
            transport.addFormParam("client_id", CLIENT_ID);
            transport.addFormParam("client_secret", CLIENT_SECRET);

            transport.post(TOKEN_URL);
            transport.logResponse();

            JSONObject jsonResponse = new JSONObject(transport.getResponseText());
            transport.closeConnection();

            // getString throws JSONException when a key is missing; the catch below leaves the
            // fields at null, and the check after the finally block turns that into a null result.
            accessToken = jsonResponse.getString("access_token");
            if (authorizationCode != null) {
                newRefreshToken = jsonResponse.getString("refresh_token");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (transport != null) {
                transport.closeConnection();
            }
        }
        // && binds tighter than ||, so the result is null when the access token is missing, or,
        // for the code grant only, when the refresh token is missing; for a refresh grant the
        // pair's first element is always null.
        if (authorizationCode != null && newRefreshToken == null
                || accessToken == null) {
            return null;
        }
        return Pair.create(newRefreshToken, accessToken);
    }
}
