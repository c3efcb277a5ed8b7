package com.torrofen.printhand.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Pair;

import com.torrofen.printhand.ui.ActivityGoogleAuth;
import com.torrofen.printservice.util.GoogleOAuthClient;

/**
 * Google sign-in for the Google sources when Google Play services are not used: the consent page
 * opens in ActivityGoogleAuth, and the authorization code it returns is exchanged for tokens.
 */
public class CloudAuthUtils {

	/**
	 * Request code the consent page is started with.
	 */
	public static final int REQUEST_AUTHORIZATION = 11011;

	public interface AuthCallback {
		/**
		 * Runs on the UI thread with the access token first and the refresh token second, or with
		 * null when the code could not be exchanged.
		 */
		public void onAuthResult(Pair<String, String> tokens);
	}

	/**
	 * Opens the consent page for scope; the answer comes to fragment's onActivityResult, which
	 * passes it to handleAuthResult.
	 */
	public static void requestAuthorization(Fragment fragment, String scope) {
		Intent intent = new Intent(fragment.getActivity(), ActivityGoogleAuth.class);
		intent.putExtra("scope", scope);
		fragment.startActivityForResult(intent, REQUEST_AUTHORIZATION);
	}

	/**
	 * True when the result is a consent that gave a code: the code is then exchanged on a thread
	 * of its own and callback hears the tokens. Any other result is left to the caller.
	 */
	public static boolean handleAuthResult(int requestCode, Intent data, final Activity activity, final AuthCallback callback) {
		if (requestCode != REQUEST_AUTHORIZATION || data == null || data.getStringExtra("code") == null) {
			return false;
		}
		final String code = data.getStringExtra("code");
		new Thread("google authorization") {
			@Override
			public void run() {
				Pair<String, String> tokens = GoogleOAuthClient.exchangeCode(code);
				// GoogleOAuthClient gives the refresh token first.
				final Pair<String, String> result = tokens == null ? null : Pair.create(tokens.second, tokens.first);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onAuthResult(result);
					}
				});
			}
		}.start();
		return true;
	}

	/**
	 * A new access token for a stored refresh token, or null; this goes to the network, so it
	 * must not run on the UI thread.
	 */
	public static String refreshAccessToken(String refreshToken, Context context) {
		return GoogleOAuthClient.refreshAccessToken(refreshToken);
	}

}
