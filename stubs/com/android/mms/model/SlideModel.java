// Stand-in for the Android Messaging app's slide model (com.android.mms.model), which no
// registry serves: one slide of a multimedia message, with its text and its image.
package com.android.mms.model;

public class SlideModel {

	private TextModel text;
	private ImageModel image;

	void setText(TextModel text) {
		this.text = text;
	}

	void setImage(ImageModel image) {
		this.image = image;
	}

	public boolean hasText() {
		return text != null;
	}

	public boolean hasImage() {
		return image != null;
	}

	public TextModel getText() {
		return text;
	}

	public ImageModel getImage() {
		return image;
	}
}
