package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * SPRT and Keener mobile receipt printers, ESC/POS raster on 80 or 58 mm rolls.
 */
public class DriverSPRT extends EscPosDriver {

	public DriverSPRT(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(0, roll(80, 72), roll(58, 48));
	}

}
