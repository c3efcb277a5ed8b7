package com.torrofen.printhand.ui.widget;

/**
 * A selectable image in a grid. The name is the full-size image that gets printed; the image
 * source is the smaller one the thumbnail loads.
 */
public class ImageItem {

	long id;
	String name;
	boolean checked;
	private String imageSource;

	public ImageItem(long id, String name, String imageSource) {
		this.id = id;
		this.name = name;
		this.imageSource = imageSource;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public String getImageSource() {
		return imageSource;
	}
}
