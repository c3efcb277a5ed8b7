package com.torrofen.cloudapi.dropbox;

import android.content.Context;

import com.dropbox.core.android.Auth;

/**
 * Dropbox sign-in through the Dropbox SDK: start leaves the app for Dropbox, and when the
 * activity resumes getAccessToken gives the token, or null if the user refused.
 */
public class DropboxAuth {

	public static void start(Context context, String appKey) {
		Auth.startOAuth2Authentication(context, appKey);
	}

	public static String getAccessToken() {
		return Auth.getOAuth2Token();
	}

}
