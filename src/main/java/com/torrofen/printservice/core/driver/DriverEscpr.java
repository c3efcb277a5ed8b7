package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Epson ESC/P-R inkjets (drv_escpr): the ESC/P-R engine is a native driver, run as the IJS driver the asset names, so printing is DriverIJS's.
 */
public class DriverEscpr extends DriverIJS {

	public DriverEscpr(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

}
