/*
 * Checks which drivers each provider offers for a printer built from a title and optional
 * device-id maker and model, and how the shared engine lists every driver for a RAW transport. The
 * first three tests call a provider's findMatchingPrinters directly and compare labels or display
 * names. The last loads the driver tree through TestEngine's engine and waits on a latch for the
 * asynchronous callback.
 */
package com.torrofen.printservice;

import android.app.Application;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.PrinterInfo2;
import com.torrofen.printservice.core.backends.CanonIvecDriverProvider;
import com.torrofen.printservice.core.backends.CanonLbpDriverProvider;
import com.torrofen.printservice.core.backends.ZebraDriverProvider;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.util.DriverItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * How the driver providers pick drivers for a printer, and how the engine lists them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DriverMatchingTest {

	/**
	 * Sets model to the title and adds the device-id keys only when non-null, so a test can stand
	 * for a printer that reports no maker, no model or neither.
	 */
	private static Printer printer(String title, String mfg, String mdl) {
		Printer printer = new Printer(0);
		printer.title = title;
		printer.model = title;
		printer.capabilities = new Hashtable<String, String>();
		if (mfg != null) printer.capabilities.put("usb_MFG", mfg);
		if (mdl != null) printer.capabilities.put("usb_MDL", mdl);
		return printer;
	}

	@Test
	public void deviceIdNamesTheModelWhenTitleDoesNot() {
		// Maker and model come from the device id, and the LBP6 line takes the CAPT v3 driver.
		List<PrinterInfo2> found = new CanonLbpDriverProvider(RuntimeEnvironment.getApplication())
				.findMatchingPrinters(printer("Office printer", "Canon", "LBP6030"));
		// Exactly one entry comes back, since the title alone names no model and the device-id
		// model decides the driver.
		assertEquals(1, found.size());
		assertEquals("internal|||generic_captv3", found.get(0).getDisplayName());
	}

	@Test
	public void canonIvecOffersModelEntryForPlainModelCodes() {
		// One provider instance serves both lookups below, so the second match does not depend on
		// a fresh provider.
		CanonIvecDriverProvider provider = new CanonIvecDriverProvider(RuntimeEnvironment.getApplication());
		// "PIXMA iP1200 series" (lowercase suffix) covers its family like the other series entries
		List<PrinterInfo2> ip1200 = provider.findMatchingPrinters(printer("Canon iP1200", null, null));
		// A title with no device id still matches, and the label is the short family code of the
		// series entry.
		assertEquals(1, ip1200.size());
		assertEquals("ip12", ip1200.get(0).getLabel());
		// the name begins with the model code, the maker only in the device id
		List<PrinterInfo2> mg5550 = provider.findMatchingPrinters(printer("MG5550 series", "Canon", null));
		assertEquals(1, mg5550.size());
		assertEquals("mg55", mg5550.get(0).getLabel());
	}

	@Test
	public void zebraProviderMatchesZebraAndListedZicoxOnly() {
		ZebraDriverProvider provider = new ZebraDriverProvider(RuntimeEnvironment.getApplication());
		// Labels are gathered so that the list's toString, in bracketed comma-separated form,
		// checks count and order with one assertion.
		List<String> zicox = new ArrayList<String>();
		for (PrinterInfo2 info : provider.findMatchingPrinters(printer("Zicox XT4131A", null, null))) {
			zicox.add(info.getLabel());
		}
		assertEquals("[Zicox XT4131A (CPCL)]", zicox.toString());
		// A printer from another maker yields an empty list, not null.
		assertTrue(provider.findMatchingPrinters(printer("HP LaserJet 400", "HP", "LaserJet 400")).isEmpty());
	}

	@Test
	public void driverTreeGroupsModelsByMaker() throws Exception {
		final List<List<DriverItem>> loaded = new ArrayList<List<DriverItem>>();
		final CountDownLatch done = new CountDownLatch(1);
		// The RAW transport points at loopback port 9100; onItemsLoaded fills the list and
		// releases the latch.
		TestEngine.get().loadDrivers(new TransportTypeRAW("raw", "pdl://127.0.0.1:9100"), new ItemsCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onItemsLoaded(List<DriverItem> items) {
				loaded.add(items);
				done.countDown();
			}
		});
		// Fails the test if the items do not arrive within TestEngine's 20-second limit.
		TestEngine.await(done);
		DriverItem zicox = null;
		// Scans without a break, so if several top-level items share the maker title, the last one
		// is checked.
		for (DriverItem item : loaded.get(0)) {
			if (item.title.equals("Zicox")) {
				zicox = item;
			}
		}
		assertNotNull(zicox);
		assertTrue(zicox.isGroup);
		List<String> models = new ArrayList<String>();
		for (DriverItem model : zicox.children) {
			models.add(model.title);
		}
		// Models appear under their maker group in this exact order, each labelled with its
		// command language.
		assertEquals("[Zicox HDM322A (CPCL), Zicox HDT312A (CPCL), Zicox HDT322 (CPCL), Zicox XT4131A (CPCL)]", models.toString());
	}
}
