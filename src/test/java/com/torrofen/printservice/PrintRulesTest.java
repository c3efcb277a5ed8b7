package com.torrofen.printservice;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.core.transport.HttpJobTransport;
import com.torrofen.printservice.core.transport.IppTransport;
import com.torrofen.printservice.core.transport.LpdTransport;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.torrofen.printservice.testprinter.StandInPrinter;
import com.torrofen.printservice.util.BitmapRasterizer;
import com.torrofen.printservice.util.IjsProcess;
import com.torrofen.printservice.util.PrinterStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in
	public void businessTransportSendsPageOverHttpsThePlatformTrusts() throws Exception {
		// The platform trusts the server's certificate: here the stand-in one.
		File trust = folder.newFile("trust.p12");
		try (InputStream in = PrintRulesTest.class.getResourceAsStream("/standin-tls.p12")) {
			Files.copy(in, trust.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(trust)) {
			keys.load(in, "standin".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), null, null);
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 1);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				received.add(exchange.getRequestHeaders().getFirst("PA-Page") + " "
						+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		server.start();
		System.setProperty("javax.net.ssl.trustStore", trust.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		try {
			String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/post";
			// secure as BusinessDiscovery sets it for a service that the app found on http
			HttpJobTransport transport = new HttpJobTransport("business", url, true, "agent", "token", (Element) null);
			// as DriverBusiness and HttpPageDriver send a page
			HttpTransportBase http = transport.sendPage("job", 0, 1, url, DOCUMENT.length);
			http.getOutputStream().write(DOCUMENT);
			http.logResponse();
			assertEquals(200, http.getStatusCode());
			assertEquals(Collections.singletonList("1/1 " + new String(DOCUMENT, StandardCharsets.ISO_8859_1)), received);
		} finally {
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			System.clearProperty("javax.net.ssl.trustStoreType");
			server.stop(0);
		}
	}

	@Test
	public void ijsDriverStartsWithTheStandardHandshake() throws Exception {
		// answers as a driver built on the IJS server library does: its own handshake string,
		// then PONG with its version to the client's PING with the client's version
		File driver = folder.newFile("ijs-driver");
		Files.write(driver.toPath(), Arrays.asList(
				"#!/usr/bin/env python3",
				"import struct, sys",
				"i, o = sys.stdin.buffer, sys.stdout.buffer",
				"assert i.read(8) == b'IJS\\n\\xaav1\\n'",
				"o.write(b'IJS\\n\\xabv1\\n'); o.flush()",
				"assert struct.unpack('>i', i.read(4)) == (2,)",
				"assert struct.unpack('>ii', i.read(8)) == (12, 35)",
				"o.write(struct.pack('>iii', 3, 12, 35)); o.flush()"));
		assertTrue(driver.setExecutable(true));
		IjsProcess ijs = new IjsProcess(driver, null);
		try {
			assertTrue(ijs.start());
		} finally {
			ijs.destroy();
		}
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

	@Test
	public void rasterLinesKeepTheirLengthAndBlankRowsBecomeFeeds() {
		// a dot at the left of the first row and of the row after 1000 blank ones, then 1000 more
		byte[] star = new BitmapRasterizer(dots(16, 2002, 0, 1001), false, 16).toStarRaster(true);
		byte[] line = {0x62, 1, 0, (byte) 0x80};
		byte[] skip1000 = {0x1B, 0x2A, 0x72, 0x59, '1', '0', '0', '0', 0};
		assertArrayEquals(concat(line, skip1000, line, skip1000), star);

		byte[] esc = new BitmapRasterizer(dots(8, 512, 0, 256), false, 8).toEscRaster(true);
		byte[] escLine = {0x1B, 0x1D, 0x53, 1, 1, 0, 1, 0, 0, (byte) 0x80};
		byte[] skip255 = {0x1B, 0x49, (byte) 255};
		assertArrayEquals(concat(escLine, skip255, escLine, skip255), esc);
	}

	private static Bitmap dots(int width, int height, int... rows) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		for (int row : rows) {
			bitmap.setPixel(0, row, Color.BLACK);
		}
		return bitmap;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			all.write(part, 0, part.length);
		}
		return all.toByteArray();
	}
}
