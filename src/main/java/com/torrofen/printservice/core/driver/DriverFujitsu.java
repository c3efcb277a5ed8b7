package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Fujitsu FTP-628 (2 inch) and FTP-638 (3 inch) thermal printers, ESC/POS raster.
 */
public class DriverFujitsu extends EscPosDriver {

	public DriverFujitsu(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(mdl != null && mdl.contains("638") ? 1 : 0, roll(58, 48), roll(80, 72));
	}

}
