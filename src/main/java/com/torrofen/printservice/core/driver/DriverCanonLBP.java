package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for Canon LBP printers: their CAPT language needs Canon's CAPT engine, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverCanonLBP extends StandInDriver {

	public DriverCanonLBP(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(5);
	}

}
