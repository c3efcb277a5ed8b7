package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * GWP-80 mini printer, ESC/POS raster on 80 mm rolls.
 */
public class DriverGWP extends EscPosDriver {

	public DriverGWP(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(0, roll(80, 72));
	}

}
