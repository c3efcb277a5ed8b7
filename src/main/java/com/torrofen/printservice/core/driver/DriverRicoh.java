package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for Ricoh Aficio SP 100/111/204: their JBIG-compressed page data needs a JBIG engine, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverRicoh extends StandInDriver {

	public DriverRicoh(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(4.2f);
	}

}
