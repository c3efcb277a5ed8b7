// Stand-in for the Adobe Creative SDK, which no registry serves: the Adobe sign-in. It signs in with the app's client
// credentials on the OAuth 2 sign-in service at the host setting of ims-na1.adobelogin.com (printhandutils.ServiceHosts),
// whose page agrees or refuses at once, and keeps the access token in the app's preferences, as a sign-in outlives the
// process.
package com.adobe.creativesdk.foundation.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.adobe.creativesdk.foundation.AdobeCSDKFoundation;
import com.torrofen.printhandutils.ServiceHosts;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdobeUXAuthManager {

    private static final String HOST = "ims-na1.adobelogin.com";

    private static final AdobeUXAuthManager sharedAuthManager = new AdobeUXAuthManager();

    private AdobeAuthException lastLoginError;
    private boolean loggingIn;
    private AdobeAuthSessionHelper waiting;

    public static AdobeUXAuthManager getSharedAuthManager() {
        return sharedAuthManager;
    }

    public boolean isAuthenticated() {
        return getAccessToken() != null;
    }

    /**
     * The token the storage requests carry, or null when nobody is signed in.
     */
    public String getAccessToken() {
        SharedPreferences preferences = preferences();
        return preferences == null ? null : preferences.getString("access_token", null);
    }

    /**
     * Signs in on a thread of its own; the session helper waiting then hears how it ended, on the
     * main thread.
     */
    public void login(AdobeAuthSessionLauncher launcher) {
        loggingIn = true;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String token = null;
                AdobeAuthException error = null;
                try {
                    token = signIn();
                } catch (Exception e) {
                    error = new AdobeAuthException(null, e);
                }
                final String accessToken = token;
                final AdobeAuthException loginError = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        loggingIn = false;
                        lastLoginError = loginError;
                        if (accessToken != null) {
                            preferences().edit().putString("access_token", accessToken).apply();
                        }
                        if (waiting != null) {
                            AdobeAuthSessionHelper helper = waiting;
                            waiting = null;
                            helper.onResume();
                        }
                    }
                });
            }
        }, "AdobeSignIn").start();
    }

    public void logout() {
        lastLoginError = null;
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            preferences.edit().remove("access_token").apply();
        }
    }

    /**
     * While a sign-in runs, the helper waits for its end: false. Otherwise true.
     */
    boolean isDone(AdobeAuthSessionHelper helper) {
        if (loggingIn) {
            waiting = helper;
        }
        return !loggingIn;
    }

    /**
     * The refusal of the last login attempt, handed out once.
     */
    AdobeAuthException takeLoginError() {
        AdobeAuthException error = lastLoginError;
        lastLoginError = null;
        return error;
    }

    private static SharedPreferences preferences() {
        Context context = (Context) AdobeCSDKFoundation.getCredentials();
        return context == null ? null : context.getSharedPreferences("adobe_auth", Context.MODE_PRIVATE);
    }

    /**
     * The authorization page, asked for a code for the app's redirect URI, then the token step:
     * the access token, or an exception saying why there is none.
     */
    private static String signIn() throws Exception {
        IAdobeAuthClientCredentials credentials = AdobeCSDKFoundation.getCredentials();
        String service = "https://" + ServiceHosts.get(HOST) + "/ims/";
        HttpURLConnection page = (HttpURLConnection) new URL(service + "authorize/v1?response_type=code&client_id="
                + encode(credentials.getClientID()) + "&redirect_uri=" + encode(credentials.getRedirectURI()) + "&scope="
                + encode(String.join(",", credentials.getAdditionalScopesList()))).openConnection();
        page.setInstanceFollowRedirects(false);
        String location = page.getHeaderField("Location");
        page.disconnect();
        String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
        if (code == null) {
            throw new Exception("Adobe sign-in refused: " + (location == null ? page.getResponseCode() : Uri.parse(location).getQueryParameter("error")));
        }
        HttpURLConnection token = (HttpURLConnection) new URL(service + "token/v1").openConnection();
        token.setDoOutput(true);
        token.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = token.getOutputStream()) {
            out.write(("grant_type=authorization_code&code=" + encode(code) + "&client_id=" + encode(credentials.getClientID())
                    + "&client_secret=" + encode(credentials.getClientSecret())).getBytes("UTF-8"));
        }
        if (token.getResponseCode() != 200) {
            throw new Exception("Adobe token step answered " + token.getResponseCode());
        }
        try (InputStream in = token.getInputStream()) {
            return new JSONObject(IOUtils.toString(in, "UTF-8")).getString("access_token");
        }
    }

    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, "UTF-8");
    }
}
