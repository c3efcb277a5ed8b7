package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for Canon PIXMA/PIXUS printers over BJNP: their IVEC page data needs Canon's engine, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverCanonBJNP extends StandInDriver {

	public DriverCanonBJNP(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(3);
	}

}
