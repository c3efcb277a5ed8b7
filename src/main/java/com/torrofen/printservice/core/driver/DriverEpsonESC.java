package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Epson ESC/POS receipt printers (TM-P80 and others), ESC/POS raster on 80 or 58 mm rolls.
 */
public class DriverEpsonESC extends EscPosDriver {

	public DriverEpsonESC(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(0, roll(80, 72), roll(58, 48));
	}

}
