/*
 * Feeds PrinterDiscovery three printers as if protocols had reported them, and checks the merged
 * list. Two reports of the same name with different service suffixes, one LPD and one RAW, must
 * merge into one printer with both ids and both transports, with RAW first and selected. The third
 * name stays separate. The listener collects every printer that the discovery passes on.
 */
package com.torrofen.printservice;

import android.app.Application;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.discover.PrinterDiscovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * How a discovery run merges what the protocols report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DiscoveryRulesTest {

	/**
	 * The id is "snmp_" plus the name plus the suffix, so two reports of one name differ only by
	 * suffix. The transport is LPD or RAW on the loopback address and carries the same id.
	 */
	private static Printer found(String name, String suffix, boolean lpd) {
		Printer printer = new Printer(0);
		String id = "snmp_" + name + suffix;
		printer.id.add(id);
		printer.title = name;
		printer.model = name;
		printer.capabilities = new Hashtable<String, String>();
		printer.setTransportType(lpd ? new TransportTypeLPD(id, "lpd://127.0.0.1:515/lp") : new TransportTypeRAW(id, "pdl://127.0.0.1:9100"));
		return printer;
	}

	@Test
	public void samePrinterOverTwoProtocolsIsOnePrinterBestTransportFirst() {
		final List<Printer2> reported = new ArrayList<Printer2>();
		PrinterDiscovery discovery = new PrinterDiscovery(RuntimeEnvironment.getApplication(), 1000, "discover",
				new PrinterSelectionListener() {
					@Override
					public void onSpotSelected(String spotId) {
					}

					@Override
					public void onPrinterSelected(Printer2 printer) {
						reported.add(printer);
					}

					@Override
					public void onSpotChanged(String spot) {
					}
				}, null, true, false);
		// The LPD report comes first, so RAW being first afterwards shows that the merge orders
		// transports by preference rather than by arrival.
		discovery.onPrinterSelected(found("lab", "._printer._tcp.local.", true));
		discovery.onPrinterSelected(found("lab", "._pdl-datastream._tcp.local.", false));
		discovery.onPrinterSelected(found("hall", "._printer._tcp.local.", true));

		List<Printer> printers = discovery.getPrinters();
		assertEquals(2, printers.size());
		Printer lab = printers.get(0);
		// The second report, the RAW one, must be passed on as the same merged lab object, not as
		// a new printer.
		assertSame(lab, reported.get(1));
		assertEquals(2, lab.id.size());
		assertEquals(2, lab.listTransportTypes.size());
		assertTrue(lab.listTransportTypes.get(0) instanceof TransportTypeRAW);
		assertSame(lab.listTransportTypes.get(0), lab.getTransportType());
	}
}
