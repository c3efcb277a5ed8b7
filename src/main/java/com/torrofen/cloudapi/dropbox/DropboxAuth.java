package com.torrofen.cloudapi.dropbox;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.android.Auth;
import com.torrofen.printhandutils.ServiceHosts;

/**
 * Dropbox sign-in through the Dropbox SDK: start leaves the app for Dropbox, and when the
 * activity resumes getAccessToken gives the token, or null if the user refused.
 */
public class DropboxAuth {

	public static void start(Context context, String appKey) {
		Auth.startOAuth2Authentication(context, appKey, null, null, null, host().getWeb());
	}

	public static String getAccessToken() {
		return Auth.getOAuth2Token();
	}

	/**
	 * Dropbox's hosts: each is the host setting of the SDK's own host.
	 */
	static DbxHost host() {
		return new DbxHost(ServiceHosts.get(DbxHost.DEFAULT.getApi()), ServiceHosts.get(DbxHost.DEFAULT.getContent()),
				ServiceHosts.get(DbxHost.DEFAULT.getWeb()), ServiceHosts.get(DbxHost.DEFAULT.getNotify()));
	}

}
