package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/**
 * A print-out mode (quality): its resolution and the driver parameters that select it.
 */
public class PrintoutMode extends PrinterOptionValue {

	/**
	 * Dots per inch, "300" or horizontal by vertical as "600x300".
	 */
	public String resolution;
	/**
	 * Comma-separated name=value parameters handed to the driver for this mode.
	 */
	public String drv_params;

	public PrintoutMode(Context context, String id, int nameResId, String resolution, String drv_params) {
		super(context, id, nameResId);
		this.resolution = resolution;
		this.drv_params = drv_params;
	}

	public PrintoutMode(Context context, String id, String name, String resolution, String drv_params) {
		super(context, id, name);
		this.resolution = resolution;
		this.drv_params = drv_params;
	}

	public int getResolutionX() {
		int x = resolution.indexOf('x');
		return Integer.parseInt((x < 0 ? resolution : resolution.substring(0, x)).trim());
	}

	public int getResolutionY() {
		int x = resolution.indexOf('x');
		return Integer.parseInt((x < 0 ? resolution : resolution.substring(x + 1)).trim());
	}

}
