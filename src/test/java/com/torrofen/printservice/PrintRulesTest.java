package com.torrofen.printservice;

import android.app.Application;
import android.graphics.Rect;

import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.LpdTransport;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.testprinter.StandInPrinter;
import com.torrofen.printservice.util.PrinterStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules printing rests on: transports, stored printers, options and paper geometry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrintRulesTest {

	private static final byte[] DOCUMENT = "document\u0000\u00ff".getBytes(StandardCharsets.ISO_8859_1);

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The Zebra printer with its driver, printing by RAW to port.
	 */
	private static Printer zebra(int port) {
		Printer printer = TestEngine.zebraPrinter(port);
		printer.setDriver(new DriverZebra("internal|||generic_zebra", "Zebra (CPCL)", printer.getTransportType().createTransport(),
				RuntimeEnvironment.getApplication()));
		return printer;
	}

	private static Paper paper(Printer printer, String key) {
		for (com.torrofen.printservice.OptionValue value : printer.getOptions().get(0).getValuesList()) {
			if (value.getKey().equals(key)) {
				return (Paper) value;
			}
		}
		throw new AssertionError(key);
	}

	@Test
	public void refusedConnectionEndsJobWithPrintingError() throws Exception {
		TestEngine.get();
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		final Result[] result = new Result[1];
		final CountDownLatch done = new CountDownLatch(1);
		Vector<PageRenderer> pages = new Vector<PageRenderer>();
		pages.add(new EngineJobsTest.TopBandPage());
		zebra(closed.getLocalPort()).print("refused", pages, 1, new EngineJobsTest.Listener() {
			@Override
			public void finish(Result finished, int success, int total) {
				result[0] = finished;
				done.countDown();
			}
		});
		TestEngine.await(done);
		assertEquals(Result.PRINTING_ERROR, result[0]);
		assertTrue(result[0].getType().getMessage(), result[0].getType().getMessage().contains("Connection refused"));
	}

	/**
	 * Sends DOCUMENT as Driver.printPages does and checks the printer stored exactly it.
	 */
	private void assertDelivers(StandInPrinter.Protocol protocol, TransportFactory factory) throws Exception {
		TestEngine.get();
		File received = folder.newFile();
		try (StandInPrinter printer = new StandInPrinter(protocol, 0, received)) {
			TransportBase transport = factory.create(printer.getPort());
			OutputStream out = transport.openStream(false);
			out.write(DOCUMENT);
			out.flush();
			assertNull(transport.checkError());
			transport.disconnect();
			assertTrue(printer.waitForJobs(1, 5000));
		}
		assertArrayEquals(DOCUMENT, Files.readAllBytes(received.toPath()));
	}

	private interface TransportFactory {
		TransportBase create(int port);
	}

	@Test
	public void lpdTransportDeliversDocumentAsDataFile() throws Exception {
		assertDelivers(StandInPrinter.Protocol.LPD, new TransportFactory() {
			@Override
			public TransportBase create(int port) {
				return new LpdTransport("lpd", "lpd://127.0.0.1:" + port + "/lp");
			}
		});
	}

	@Test
	public void ippTransportDeliversDocumentWithPrintJob() throws Exception {
		assertDelivers(StandInPrinter.Protocol.IPP, new TransportFactory() {
			@Override
			public TransportBase create(int port) {
				return new IppTransport("ipp", "ipp://127.0.0.1:" + port, "/ipp/print");
			}
		});
	}

	@Test
	public void recentPrinterComesBackWithDriverAndChosenOptions() throws Exception {
		PrintersManager manager = TestEngine.get();
		Printer printer = zebra(9100);
		assertTrue(printer.setOption(printer.getOptions().get(0), paper(printer, "roll58")));
		PrinterStore.saveRecentPrinters(new LinkedList<Printer2>(Collections.singletonList((Printer2) printer)));

		// as the app does at its next start: the stored printer, its driver made again
		final Printer recent = (Printer) PrinterStore.loadRecentPrinters().get(0);
		final Result[] result = new Result[1];
		final CountDownLatch done = new CountDownLatch(1);
		manager.selectPrinter(recent, false, new PrintCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onFinish(Result finished) {
				result[0] = finished;
				done.countDown();
			}
		});
		TestEngine.await(done);
		assertEquals(Result.OK, result[0]);
		assertTrue(recent.getDriver() instanceof DriverZebra);
		assertEquals("pdl://127.0.0.1:9100", recent.getDriver().getConnectionString());
		assertEquals("roll58", recent.getOptionValue(recent.getOptions().get(0)).getKey());
	}

	@Test
	public void optionRefusesValueItDoesNotOffer() throws Exception {
		Printer printer = zebra(9100);
		Option option = printer.getOptions().get(0);
		Paper a4 = new Paper(RuntimeEnvironment.getApplication(), "a4", "A4", 595, 842, new Rect(0, 0, 595, 842), "");
		try {
			printer.setOption(option, a4);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertEquals("roll80", printer.getOptionValue(option).getKey());
	}

	@Test
	public void customSizeKeepsPaperMargins() {
		Printer printer = zebra(9100);
		Paper roll = paper(printer, "roll80");
		Rect area = roll.getImageableArea();
		printer.setSize(300, 500);
		PrintableArea printable = printer.getPrintableArea();
		assertEquals(300, printable.getPaperWidth());
		assertEquals(500, printable.getPaperHeight());
		assertEquals(new Rect(area.left, area.top, 300 - (roll.getWidth() - area.right), 500 - (roll.getHeight() - area.bottom)),
				printable.getRect());
	}
}
