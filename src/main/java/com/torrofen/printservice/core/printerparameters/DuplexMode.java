package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

/**
 * A duplex mode, with the driver parameters that select it.
 */
public class DuplexMode extends PrinterOptionValue {

	/**
	 * True when the pages are printed on both sides.
	 */
	public boolean duplex;
	/**
	 * Comma-separated name=value parameters handed to the driver for this mode.
	 */
	public String drv_params;

	public DuplexMode(Context context, String id, int nameResId, boolean duplex, String drv_params) {
		super(context, id, nameResId);
		this.duplex = duplex;
		this.drv_params = drv_params;
	}

	public DuplexMode(Context context, String id, String name, boolean duplex, String drv_params) {
		super(context, id, name);
		this.duplex = duplex;
		this.drv_params = drv_params;
	}

}
