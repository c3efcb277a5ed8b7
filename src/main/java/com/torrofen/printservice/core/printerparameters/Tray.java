package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/**
 * An input slot, with the driver parameters that select it.
 */
public class Tray extends PrinterOptionValue {

	/**
	 * Comma-separated name=value parameters handed to the driver for this tray.
	 */
	public String drv_params;

	public Tray(Context context, String id, int nameResId, String drv_params) {
		super(context, id, nameResId);
		this.drv_params = drv_params;
	}

	public Tray(Context context, String id, String name, String drv_params) {
		super(context, id, name);
		this.drv_params = drv_params;
	}

}
