/*
 * Provides the cloud printing driver: it lists nothing in the catalogue, accepts any printer in
 * matching, and builds a DriverCloud only for ids that contain driverId.
 */
package com.torrofen.printservice.core.backends;

import android.content.Context;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.DriverCloud;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.ArrayList;
import java.util.List;

public class CloudDriverProvider extends DriverMatcher {

	public CloudDriverProvider(Context context) {
		super(context, "internal|||cloud", "Google cloud driver", "", "");
	}
	
	@Override
	public List<PrinterInfo2> listAllPrinters() {
		return new ArrayList<PrinterInfo2>();
	}
	
	@Override
	public List<PrinterInfo2> findMatchingPrinters(Printer printer) {
		List<PrinterInfo2> printerInfoList = new ArrayList<PrinterInfo2>();
		// Every printer gets one entry whose id is driverId, "|||" and the printer title, labelled
		// with manufacturerName.
		printerInfoList.add(new PrinterInfo2(driverId+"|||"+printer.title, manufacturerName, false, this));
		return printerInfoList;
	}

	@Override
	public Driver createDriver(PrinterInfo2 printerInfo, TransportBase transport) {
		return new DriverCloud(printerInfo.getDisplayName(), printerInfo.getLabel(), transport, context);
	}

	@Override
	public Driver createDriverFromModel(String modelName, String title, TransportBase transport) {
		// Ids from findMatchingPrinters contain driverId and pass; any other model name returns
		// null.
		if (modelName.contains(driverId)) {
			return new DriverCloud(modelName, title, transport, context);
		}
		return null;
	}

}
