package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

/**
 * A paper size: width and height in points (1/72 inch), the imageable area in points from the
 * top left corner, and the driver parameters that select it.
 */
public class Paper extends PrinterOptionValue {

	public int width;
	public int height;
	private int areaLeft, areaTop, areaRight, areaBottom;
	/**
	 * Comma-separated name=value parameters handed to the driver for this paper.
	 */
	public String drv_params;

	public Paper(Context context, String id, int nameResId, int width, int height, Rect imageableArea, String drv_params) {
		super(context, id, nameResId);
		init(width, height, imageableArea, drv_params);
	}

	public Paper(Context context, String id, String name, int width, int height, Rect imageableArea, String drv_params) {
		super(context, id, name);
		init(width, height, imageableArea, drv_params);
	}

	private void init(int width, int height, Rect imageableArea, String drv_params) {
		this.width = width;
		this.height = height;
		// Kept as numbers, since Rect does not serialize.
		this.areaLeft = imageableArea.left;
		this.areaTop = imageableArea.top;
		this.areaRight = imageableArea.right;
		this.areaBottom = imageableArea.bottom;
		this.drv_params = drv_params;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Rect getImageableArea() {
		return new Rect(areaLeft, areaTop, areaRight, areaBottom);
	}

}
