package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for HP Sprocket photo printers: their Bluetooth print protocol needs HP's SDK, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverHpSprocket extends StandInDriver {

	public DriverHpSprocket(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addPapers(0, paper("photo2x3", "2 x 3 in", 50.8f, 76.2f, 0, 0));
	}

}
