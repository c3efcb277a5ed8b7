// Stand-in for the Android Messaging app's media model (com.android.mms.model), which no
// registry serves: one part of a multimedia message, where its data is and whether DRM locks it.
package com.android.mms.model;

import android.net.Uri;

public class MediaModel {

	/**
	 * Content type of OMA DRM forward-locked content.
	 */
	static final String DRM_TYPE = "application/vnd.oma.drm.content";

	private final String contentType;
	private final Uri uri;

	MediaModel(String contentType, Uri uri) {
		this.contentType = contentType;
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public boolean isDrmProtected() {
		return DRM_TYPE.equals(contentType);
	}
}
