package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * HP printers through HPLIP (drv_hplip): HPLIP's hpijs engine is a native IJS driver named by the asset, so printing is DriverIJS's.
 */
public class DriverCUPSHPLIP extends DriverIJS {

	public DriverCUPSHPLIP(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
	}

}
