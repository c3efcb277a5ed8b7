package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.core.transport.TransportBase;

/**
 * Stand-in for Brother inkjets (BH9, BH11, BHS13): their host-based raster needs Brother's engine, which this build lacks, so jobs are refused as unsupported.
 */
public class DriverBrotherHbp extends StandInDriver {

	public DriverBrotherHbp(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context);
		addOfficePapers(3);
	}

}
