package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * PRT MPT mobile printers, ESC/POS raster: the MPT-II on 58 mm rolls, the MPT-III on 80 mm.
 */
public class DriverPRT extends EscPosDriver {

	public DriverPRT(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(mdl != null && mdl.toUpperCase().contains("MPT-III") ? 1 : 0, roll(58, 48), roll(80, 72));
	}

}
