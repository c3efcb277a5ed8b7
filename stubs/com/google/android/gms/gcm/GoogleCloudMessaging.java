// Stand-in for play-services-gcm (Google Cloud Messaging), which no registry serves: there is no GCM service to register with, so register fails as GCM does when the service is unavailable; messages delivered to the app are classified as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
	}

	/**
	 * The "message_type" extra of a received message; a plain message carries none.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

}
