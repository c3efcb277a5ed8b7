package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for Kodak OPL printers (JBIG or gziptok raster): their OPL engine is not in this build, so jobs are refused as unsupported.
 */
public class DriverOPL extends StandInDriver {

	public DriverOPL(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(3);
	}

}
