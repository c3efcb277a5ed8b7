package com.torrofen.printservice;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.Rect;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.testprinter.StandInPrinter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The engine's jobs as the app runs them through PrintersManager: find a network printer, match
 * its driver, print a page to it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineJobsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void discoversPrinterAnsweringOnLoopback() throws Exception {
		// Keys are dotted OID strings exactly as the agent compares them; any OID not in the map
		// is answered with NULL.
		Map<String, String> mib = new HashMap<String, String>();
		mib.put("1.3.6.1.2.1.1.5.0", "zq520-lab"); // sysName
		mib.put("1.3.6.1.2.1.1.1.0", "Zebra ZQ520"); // sysDescr
		mib.put("1.3.6.1.4.1.11.2.3.9.1.1.7.0", "MFG:Zebra;MDL:ZQ520;CMD:CPCL;"); // device id
		PrintersManager manager = TestEngine.get();
		final List<Printer2> found = new ArrayList<Printer2>();
		final CountDownLatch done = new CountDownLatch(1);
		try (LoopbackSnmpAgent agent = new LoopbackSnmpAgent(mib);
				StandInPrinter raw = new StandInPrinter(StandInPrinter.Protocol.RAW, 9100, folder.newFile())) {
			manager.discoverNetworkPrinters(new ResultCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onPrintersFound(List<Printer2> printers) {
					// The callback may run on another thread and may report the whole list more
					// than once, so the list is cleared and refilled under a lock to keep only the
					// latest report.
					synchronized (found) {
						found.clear();
						found.addAll(printers);
					}
				}

				@Override
				public void onResult(Result result) {
					done.countDown();
				}
			});
			TestEngine.await(done);
		}
		assertEquals(1, found.size());
		// Discovery hands back Printer2, and the fields compared below live on Printer.
		Printer printer = (Printer) found.get(0);
		Printer expected = TestEngine.zebraPrinter(9100);
		// other ports open on this host (515, 631) may add transports to the same printer
		assertTrue(printer.id.toString(), printer.id.contains(expected.getId()));
		assertEquals(expected.title, printer.title);
		assertEquals(expected.model, printer.model);
		assertEquals(expected.capabilities, printer.capabilities);
		assertEquals(expected.getTransportType().connectionString, printer.getTransportType().connectionString);
		assertTrue(printer.getTransportType() instanceof TransportTypeRAW);
	}

	@Test
	public void matchesDriverOfDiscoveredPrinter() throws Exception {
		Printer printer = TestEngine.zebraPrinter(9100);
		List<String> labels = new ArrayList<String>();
		// loadGroups maps each transport type to the drivers offered for it; this printer has a
		// single RAW transport.
		for (Selectable driver : loadGroups(printer).get(printer.getTransportType())) {
			labels.add(driver.getLabel());
		}
		assertTrue(labels.toString(), labels.contains("Zebra (CPCL)"));
	}

	@Test
	public void printsPageThroughTransportToPrinter() throws Exception {
		File received = folder.newFile();
		try (StandInPrinter raw = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			final Printer printer = TestEngine.zebraPrinter(raw.getPort());
			Selectable zebra = null;
			for (Selectable driver : loadGroups(printer).get(printer.getTransportType())) {
				// No break, so the last driver with this label is the one set up.
				if (driver.getLabel().equals("Zebra (CPCL)")) {
					zebra = driver;
				}
			}
			// Slot 0 holds the setup result and slot 1 the print result, since the anonymous
			// callbacks can only write to final locals.
			final Result[] results = new Result[2];
			final CountDownLatch setUp = new CountDownLatch(1);
			TestEngine.get().setupPrinter(printer, zebra, printer.getTransportType(), false, new PrintCallback() {
				@Override
				public void onStart() {
				}

				@Override
				public void onProgress(int progress) {
				}

				@Override
				public void onFinish(Result result) {
					results[0] = result;
					setUp.countDown();
				}
			});
			TestEngine.await(setUp);
			assertEquals(Result.OK, results[0]);
			assertTrue(printer.getDriver() instanceof DriverZebra);
			// Setup makes this printer current; the printable area read after the job comes from
			// the current printer.
			assertEquals(printer, TestEngine.get().getCurrentPrinter());

			final CountDownLatch printed = new CountDownLatch(1);
			Vector<PageRenderer> pages = new Vector<PageRenderer>();
			pages.add(new TopBandPage());
			// One page, one copy; the Listener subclass records only the final result.
			printer.print("test page", pages, 1, new Listener() {
				@Override
				public void finish(Result result, int success, int total) {
					results[1] = result;
					printed.countDown();
				}
			});
			TestEngine.await(printed);
			assertEquals(Result.OK, results[1]);
			assertTrue(raw.waitForJobs(1, 5000));
		}
		// One CPCL label of the page's height in dots (80 mm roll at 203 dpi), whose first band
		// begins with the dark rows the page starts with.
		byte[] data = Files.readAllBytes(received.toPath());
		// ISO-8859-1 maps each byte to exactly one char, so string lengths below are also byte
		// offsets into data.
		String text = new String(data, StandardCharsets.ISO_8859_1);
		Rect area = ((Printer) TestEngine.get().getCurrentPrinter()).getPrintableArea().getRect();
		// The area is in points (1/72 inch) and is converted to dots at 203 dpi; for example, a
		// width of 227 gives 227 * 203 / 72 = 640 with integer division, so rowBytes is 80 and
		// PAGE-WIDTH is 640.
		int width = area.width() * 203 / 72;
		int height = area.height() * 203 / 72;
		int rowBytes = (width + 7) / 8;
		String header = "! 0 200 200 " + height + " 1\r\nPAGE-WIDTH " + rowBytes * 8 + "\r\nCG " + rowBytes + " 256 0 0 ";
		assertTrue(text, text.startsWith(header));
		// The first bitmap byte holds the first eight pixels of row 0, all black, so every bit is
		// set.
		assertEquals((byte) 0xFF, data[header.length()]);
		// Skipping ROWS rows of rowBytes each lands on the first byte of the first white row,
		// which has no bits set.
		assertEquals(0, data[header.length() + TopBandPage.ROWS * rowBytes]);
		assertTrue(text.endsWith("PRINT\r\n"));
	}

	/**
	 * Blocks until the engine delivers the driver groups and returns the first map it delivered.
	 */
	private static LinkedHashMap<Group, List<Selectable>> loadGroups(Printer printer) throws InterruptedException {
		final List<LinkedHashMap<Group, List<Selectable>>> loaded = new ArrayList<LinkedHashMap<Group, List<Selectable>>>();
		final CountDownLatch done = new CountDownLatch(1);
		TestEngine.get().loadGroups(printer, new GroupCallback() {
			@Override
			public void onLoad() {
			}

			@Override
			public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups) {
				loaded.add(groups);
				done.countDown();
			}
		});
		TestEngine.await(done);
		return loaded.get(0);
	}

	/**
	 * A white page whose top rows are black.
	 */
	public static class TopBandPage implements PageRenderer {
		/**
		 * Also used by the print test to find the first white row in the output.
		 */
		static final int ROWS = 8;

		@Override
		public Picture capture() {
			return new Picture();
		}

		@Override
		public Bitmap renderRegion(Rect viewPort) {
			// Every region asked for starts with ROWS black rows at its own top, not only the
			// region at the top of the page; the rest stays white.
			Bitmap bitmap = Bitmap.createBitmap(viewPort.width(), viewPort.height(), Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			// One row-major block of width * ROWS pixels, written with a stride of one viewport
			// width.
			int[] black = new int[viewPort.width() * ROWS];
			java.util.Arrays.fill(black, Color.BLACK);
			bitmap.setPixels(black, 0, viewPort.width(), 0, 0, viewPort.width(), ROWS);
			return bitmap;
		}
	}

	/**
	 * A print listener that only waits for the end.
	 */
	public abstract static class Listener implements PrintProgressListener {
		@Override
		public void start() {
		}

		@Override
		public void setProgress(int progress) {
		}

		@Override
		public boolean isCancelled() {
			return false;
		}

		@Override
		public void onSending() {
		}

		@Override
		public void setPageProgress(int page, int progress) {
		}

		@Override
		public void onPreparing() {
		}
	}
}
