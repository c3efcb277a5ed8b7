// Stand-in for the Android Messaging app's image model (com.android.mms.model), which no
// registry serves: an image part of a multimedia message.
package com.android.mms.model;

import android.net.Uri;

public class ImageModel extends MediaModel {

	ImageModel(String contentType, Uri uri) {
		super(contentType, uri);
	}
}
