package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for PlanOn PrintStik printers: their print protocol needs PlanOn's SDK, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverPlanon extends StandInDriver {

	public DriverPlanon(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(6.35f);
	}

}
