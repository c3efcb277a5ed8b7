package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Rego mobile receipt printers, ESC/POS raster; the 58 models print on 58 mm rolls, the 80 ones on 80 mm.
 */
public class DriverRego extends EscPosDriver {

	public DriverRego(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		// "Rego RG-MDP58B" starts on the 58 mm roll, "Rego RG-MTP80B" on the 80 mm one.
		addPapers(mdl != null && mdl.contains("58") ? 1 : 0, roll(80, 72), roll(58, 48));
	}

}
