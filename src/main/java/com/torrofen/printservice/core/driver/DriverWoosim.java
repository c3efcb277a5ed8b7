package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Woosim mobile printers, ESC/POS raster on 2, 3 or 4 inch rolls.
 */
public class DriverWoosim extends EscPosDriver {

	public DriverWoosim(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(1, roll(58, 48), roll(80, 72), roll(112, 104));
	}

}
