package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Daruma DRM-380 receipt printer, ESC/POS raster on 80 mm rolls.
 */
public class DriverESCPOS extends EscPosDriver {

	public DriverESCPOS(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(0, roll(80, 72), roll(58, 48));
	}

}
