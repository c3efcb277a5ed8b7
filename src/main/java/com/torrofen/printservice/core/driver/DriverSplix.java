package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Samsung/Xerox SPL laser printers (drv_splix): the SpliX engine is a native driver, run as the IJS driver the asset names, so printing is DriverIJS's.
 */
public class DriverSplix extends DriverIJS {

	public DriverSplix(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

}
