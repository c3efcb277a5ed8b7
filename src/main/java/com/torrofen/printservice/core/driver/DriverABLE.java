package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * ABLE Systems Ap1300 (2 inch) and Ap1310 (3 inch) printers, ESC/POS raster.
 */
public class DriverABLE extends EscPosDriver {

	public DriverABLE(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(mdl != null && mdl.toLowerCase().contains("ap1310") ? 1 : 0, roll(58, 48), roll(80, 72));
	}

}
