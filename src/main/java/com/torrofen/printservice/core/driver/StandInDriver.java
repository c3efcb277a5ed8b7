package com.torrofen.printservice.core.driver;

import android.content.Context;

import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.Vector;

/**
 * Stand-in base for drivers whose printer language needs an engine this build does not have: it
 * offers the printer's papers so the printer can be set up, and answers every job with "printer
 * unsupported" without sending anything.
 */
abstract class StandInDriver extends RasterDriver {

	StandInDriver(String name, String mdl, TransportBase transport, Context context) {
		super(name, mdl, transport, context, 300);
	}

	@Override
	protected void printPages(Vector<PageRenderer> pages, int copies, PrintProgressListener progressListener) {
		Result result = Result.PRINTING_ERROR;
		ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
		resultType.setMessage(printerName);
		result.setType(resultType);
		progressListener.finish(result, pages.size(), 0);
	}

}
