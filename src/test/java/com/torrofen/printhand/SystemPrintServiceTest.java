/*
 * Runs SystemPrintService through its IPrintService binder, with the nested Spooler as the client
 * that records what the service reports. Each test binds a freshly created service, sets up Zebra
 * printers on the shared manager, and starts discovery or queues a job directly. The main test
 * queues a two-page PDF and expects it blocked with a notification until premium is set and an
 * update_jobs command arrives. It then parses the CPCL bytes written to a temporary file and
 * checks on which rows each page's ink falls. Other tests cancel a blocked job and open a reported
 * printer's info intent in the options activity.
 */
package com.torrofen.printhand;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;
import android.view.View;

import com.happy2print.premium.R;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printservice.core.Printer;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.torrofen.printservice.TestEngine;
import com.torrofen.printservice.testprinter.StandInPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's print service as Android's print framework runs it: bound, handed a client that
 * stands for the print spooler, asked for printers and given a job with a PDF document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemPrintServiceTest {

	/**
	 * Supplies the file that received print bytes go to; JUnit deletes it after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private android.app.Application app;
	private Spooler spooler;
	/**
	 * Kept so that later commands, such as the update_jobs intent, reach the same service instance
	 * that was bound.
	 */
	private ServiceController<SystemPrintService> controller;
	private IPrintService service;

	@Before
	public void bind() {
		app = RuntimeEnvironment.getApplication();
		AppStart.newProcess();
		spooler = new Spooler();
		controller = Robolectric.buildService(SystemPrintService.class, new Intent(PrintService.SERVICE_INTERFACE)).create();
		// onBind is called directly on the created service, and the binder is wrapped as
		// IPrintService, so the tests make the calls the print framework would make.
		IBinder binder = controller.get().onBind(new Intent(PrintService.SERVICE_INTERFACE));
		service = IPrintService.Stub.asInterface(binder);
	}

	@Test
	public void printsJobOnCurrentPrinterOnceAppIsPremium() throws Exception {
		File received = folder.newFile();
		try (StandInPrinter zebra = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			// The printer is set up with the port that the receiving printer reports, so the job's
			// bytes reach the file.
			TestEngine.setUp(PrintHand.printersManager, TestEngine.zebraPrinter(zebra.getPort()), "Zebra (CPCL)");
			// setClient comes first, because the discovery results below are reported to the
			// Spooler. The empty list means no printers are given priority.
			service.setClient(spooler);
			service.createPrinterDiscoverySession();
			service.startPrinterDiscovery(new ArrayList<PrinterId>());
			AppStart.idle();
			assertEquals(1, spooler.printers.size());
			assertEquals("Zebra ZQ520", spooler.printers.get(0).getName());

			// the system's dialog tracks the printer it shows and offers what its capabilities give
			PrinterId printer = spooler.printers.get(0).getId();
			// waitForCapabilities then polls until the Spooler holds this printer with
			// capabilities and STATUS_IDLE.
			service.startPrinterStateTracking(printer);
			PrinterCapabilitiesInfo capabilities = waitForCapabilities(printer);
			assertEquals(1, capabilities.getResolutions().size());
			// The single 203 dpi resolution is the value the band rows are converted to below.
			assertEquals(203, capabilities.getResolutions().get(0).getHorizontalDpi());
			PrintAttributes.MediaSize roll80 = null;
			// The last media size with the id roll80 is kept.
			for (PrintAttributes.MediaSize size : capabilities.getMediaSizes()) {
				if (size.getId().equals("roll80")) {
					roll80 = size;
				}
			}

			// unactivated: blocked, with a notification that leads to the user's part
			PrintJobInfo job = spooler.queue(printer, twoPagePdf());
			job.setAttributes(new PrintAttributes.Builder().setMediaSize(roll80)
					.setResolution(capabilities.getDefaults().getResolution())
					.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
			service.onPrintJobQueued(job);
			AppStart.idle();
			// Without premium the service must set STATE_BLOCKED through the Spooler's
			// setPrintJobState, which changes this same job object.
			assertEquals(PrintJobInfo.STATE_BLOCKED, job.getState());
			assertEquals(app.getString(R.string.user_action_required), notificationTitle());

			// activated, the options screen asks the service to take up its blocked jobs again
			PrintHand.setPremium(true);
			SystemPrintService.requestJobUpdate(app);
			Intent update;
			// requestJobUpdate starts a service intent. The loop takes started services until it
			// reaches the update_jobs one, and startCommand hands that intent to the bound
			// service.
			do {
				update = shadowOf(app).getNextStartedService();
			} while (!"update_jobs".equals(update.getAction()));
			controller.withIntent(update).startCommand(0, 1);
			// Waits up to 30 s for completion, then up to 5 s for the printer to have received one
			// job.
			waitForState(job, PrintJobInfo.STATE_COMPLETED);
			assertTrue(zebra.waitForJobs(1, 5000));
		}
		// two CPCL labels, each page drawn at 203 dpi from the label's top: ink in its band alone
		String text = new String(Files.readAllBytes(received.toPath()), StandardCharsets.ISO_8859_1);
		// Splitting with limit -1 keeps the trailing empty string, so two complete labels give
		// three parts and the last one must be empty.
		String[] labels = text.split("PRINT\r\n", -1);
		assertEquals(text, 3, labels.length);
		assertEquals("", labels[2]);
		for (int page = 0; page < 2; page++) {
			int[] ink = inkPerRow(labels[page]);
			// Reads the number after PAGE-WIDTH up to its line end; it is used as the dots per row
			// that ink must nearly fill.
			int width = Integer.parseInt(labels[page].split("PAGE-WIDTH ")[1].split("\r\n")[0]);
			// Converts points at 72 per inch to 203-dot rows. Page 0 spans rows 0 to 56 * 203 / 72
			// = 157, and page 1 spans rows 112 * 203 / 72 = 315 to 168 * 203 / 72 = 473.
			int top = BAND_TOPS[page] * 203 / 72;
			int bottom = (BAND_TOPS[page] + BAND_HEIGHT) * 203 / 72;
			for (int row = 0; row < ink.length; row++) {
				// Rows more than one inside the band must be over nine tenths inked, and rows more
				// than one outside must be blank. The rows within one of an edge are left
				// unchecked to allow for rounding.
				if (row > top + 1 && row < bottom - 1) {
					assertTrue("page " + page + " row " + row + ": " + ink[row], ink[row] > width * 9 / 10);
				} else if (row < top - 1 || row > bottom + 1) {
					assertEquals("page " + page + " row " + row, 0, ink[row]);
				}
			}
		}
	}

	@Test
	public void cancelledJobIsCancelledAndItsNotificationGone() throws Exception {
		TestEngine.setUp(PrintHand.printersManager, TestEngine.zebraPrinter(9), "Zebra (CPCL)");
		service.setClient(spooler);
		// No discovery runs here: the printer id is built from the service's component and the
		// printer's name.
		PrintJobInfo job = spooler.queue(new PrinterId(new ComponentName(app, SystemPrintService.class), "Zebra ZQ520"), twoPagePdf());
		service.onPrintJobQueued(job);
		AppStart.idle();
		assertEquals(PrintJobInfo.STATE_BLOCKED, job.getState());

		// Cancelling the blocked job must move it to STATE_CANCELED and remove its notification,
		// so notificationTitle returns null.
		service.requestCancelPrintJob(job);
		AppStart.idle();
		assertEquals(PrintJobInfo.STATE_CANCELED, job.getState());
		assertNull(notificationTitle());
	}

	@Test
	public void printerInfoOpensOptionsOfThatPrinterWhichCanSelectIt() throws Exception {
		Printer listed = TestEngine.zebraPrinter(9);
		TestEngine.setUp(PrintHand.printersManager, listed, "Zebra (CPCL)");
		Printer other = TestEngine.zebraPrinter(9);
		// The cleared id list, new id and title make a second printer, so the info intent must
		// pick out the listed one by its own id.
		other.id.clear();
		other.id.add("zq520-desk");
		other.title = "Zebra desk";
		TestEngine.setUp(PrintHand.printersManager, other, "Zebra (CPCL)");
		service.setClient(spooler);
		service.createPrinterDiscoverySession();
		service.startPrinterDiscovery(new ArrayList<PrinterId>());
		AppStart.idle();
		PrinterInfo info = null;
		// Keeps the reported printer named Zebra ZQ520, which is the first one set up.
		for (PrinterInfo printer : spooler.printers) {
			if (printer.getName().equals("Zebra ZQ520")) {
				info = printer;
			}
		}

		// the system's dialog opens the printer's info intent, saying that the printer can be selected
		Intent intent = shadowOf(info.getInfoIntent()).getSavedIntent().putExtra(PrintService.EXTRA_CAN_SELECT_PRINTER, true);
		ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class, intent).setup().get();
		// Opening the options for that printer must make it current; this is polled for up to 10
		// s.
		long end = System.currentTimeMillis() + 10000;
		while (PrintHand.printersManager.getCurrentPrinter() != listed && System.currentTimeMillis() < end) {
			AppStart.idle();
			Thread.sleep(20);
		}
		assertSame(listed, PrintHand.printersManager.getCurrentPrinter());

		ArrayList<View> select = new ArrayList<View>();
		// The button's text view is found by its string, and its parent is clicked. This must
		// finish with RESULT_OK and EXTRA_SELECT_PRINTER set to true.
		options.getWindow().getDecorView().findViewsWithText(select, app.getString(R.string.button_select_printer), View.FIND_VIEWS_WITH_TEXT);
		((View) select.get(0).getParent()).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(options).getResultCode());
		assertTrue(shadowOf(options).getResultIntent().getBooleanExtra(PrintService.EXTRA_SELECT_PRINTER, false));
	}

	/**
	 * Gives the title of the first notification, or null when none is shown; String.valueOf turns
	 * a notification without a title into the text "null".
	 */
	private String notificationTitle() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		return shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/**
	 * Polls every 20 ms for up to 30 s, idling in between, then asserts, so a timeout fails
	 * showing the last state.
	 */
	private void waitForState(PrintJobInfo job, int state) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (job.getState() != state && System.currentTimeMillis() < end) {
			AppStart.idle();
			Thread.sleep(20);
		}
		assertEquals(state, job.getState());
	}

	private PrinterCapabilitiesInfo waitForCapabilities(PrinterId printer) throws Exception {
		// A one-element array carries the match out of the lambda. The condition checks all
		// reported printers each time and passes once one with this id has capabilities and is
		// idle.
		final PrinterCapabilitiesInfo[] found = new PrinterCapabilitiesInfo[1];
		CloudStandIns.waitFor("the capabilities of " + printer, () -> {
			for (PrinterInfo info : spooler.printers) {
				if (info.getId().equals(printer) && info.getCapabilities() != null && info.getStatus() == PrinterInfo.STATUS_IDLE) {
					found[0] = info.getCapabilities();
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The dark dots of each row of a CPCL label: its CG bands ("CG bytes-a-row rows x y " and the
	 * rows' bits).
	 */
	private static int[] inkPerRow(String label) {
		// The fifth space-separated field of the label is taken as its height in rows and sets the
		// size of the ink array.
		int height = Integer.parseInt(label.split(" ")[4]);
		int[] ink = new int[height];
		int band = label.indexOf("CG ");
		while (band >= 0) {
			int data = band;
			// Steps past five spaces, that is past "CG" and its four numbers, so data ends on the
			// first bitmap byte.
			for (int field = 0; field < 5; field++) {
				data = label.indexOf(' ', data) + 1;
			}
			String[] fields = label.substring(band, data).split(" ");
			int rowBytes = Integer.parseInt(fields[1]);
			int rows = Integer.parseInt(fields[2]);
			int y = Integer.parseInt(fields[4]);
			// Each byte adds its set bits to row y + i / rowBytes. With 29 bytes a row, byte 30
			// lands in row y + 1; the & 0xFF keeps each char to one byte.
			for (int i = 0; i < rows * rowBytes; i++) {
				ink[y + i / rowBytes] += Integer.bitCount(label.charAt(data + i) & 0xFF);
			}
			// The next search starts after this band's data, so bitmap bytes that happen to spell
			// CG are not read as a header.
			band = label.indexOf("CG ", data + rows * rowBytes);
		}
		return ink;
	}

	/**
	 * Band tops in points, measured from each page's top; the 56-point height is a fifth of the
	 * 280-point page.
	 */
	private static final int[] BAND_TOPS = { 0, 112 };
	private static final int BAND_HEIGHT = 56;

	/**
	 * Two pages of 80 mm by 100 mm (226 by 280 points), each black in one band a fifth of its
	 * height: the first at its top, the second in its middle.
	 */
	private static byte[] twoPagePdf() throws IOException {
		try (PDDocument document = new PDDocument()) {
			for (int top : BAND_TOPS) {
				PDPage page = new PDPage(new PDRectangle(226, 280));
				document.addPage(page);
				try (PDPageContentStream content = new PDPageContentStream(document, page)) {
					content.setNonStrokingColor(0f, 0f, 0f);
					// PDF y runs up from the bottom, so a band whose top is t below the page's top
					// starts at 280 - t - 56: that is 224 for page 0 and 112 for page 1.
					content.addRect(0, 280 - top - BAND_HEIGHT, 226, BAND_HEIGHT);
					content.fill();
				}
			}
			// The document is saved into memory before try-with-resources closes it.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Stands for the print spooler: keeps the jobs and their states, hands out their documents and
	 * records the printers the service reports.
	 */
	static class Spooler extends IPrintServiceClient.Stub {
		/**
		 * The printers as last reported, with at most one entry per id.
		 */
		final List<PrinterInfo> printers = new ArrayList<PrinterInfo>();
		final List<PrintJobInfo> jobs = new ArrayList<PrintJobInfo>();
		/**
		 * Only the latest queued PDF is kept, so every job is served those same bytes.
		 */
		private byte[] document;

		PrintJobInfo queue(PrinterId printer, byte[] pdf) {
			document = pdf;
			PrintJobInfo job = new PrintJobInfo();
			job.setId(new PrintJobId());
			job.setLabel("page");
			job.setPrinterId(printer);
			job.setState(PrintJobInfo.STATE_QUEUED);
			job.setCopies(1);
			job.setAttributes(new PrintAttributes.Builder()
					.setMediaSize(new PrintAttributes.MediaSize("roll80", "80 mm", 3150, 3937))
					.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build());
			jobs.add(job);
			return job;
		}

		@Override
		public List<PrintJobInfo> getPrintJobInfos() {
			return jobs;
		}

		@Override
		public PrintJobInfo getPrintJobInfo(PrintJobId id) {
			for (PrintJobInfo job : jobs) {
				if (job.getId().equals(id)) {
					return job;
				}
			}
			return null;
		}

		@Override
		public boolean setPrintJobState(PrintJobId id, int state, String error) {
			// Changes the job object that the test holds, which is how the tests see state
			// changes.
			getPrintJobInfo(id).setState(state);
			return true;
		}

		@Override
		public boolean setPrintJobTag(PrintJobId id, String tag) {
			return true;
		}

		@Override
		public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
			// written before the caller closes its end: the pipe is a file here, which does not fill
			try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(fd)) {
				out.write(document);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void setProgress(PrintJobId id, float progress) {
		}

		@Override
		public void setStatus(PrintJobId id, CharSequence status) {
		}

		@Override
		public void setStatusRes(PrintJobId id, int status, CharSequence packageName) {
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onPrintersAdded(ParceledListSlice added) {
			// A printer reported again replaces its earlier entry and is appended at the end. The
			// scan runs backwards so that removals do not shift indices still to be visited.
			for (PrinterInfo info : (List<PrinterInfo>) added.getList()) {
				for (int i = printers.size() - 1; i >= 0; i--) {
					if (printers.get(i).getId().equals(info.getId())) {
						printers.remove(i);
					}
				}
				printers.add(info);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onPrintersRemoved(ParceledListSlice removed) {
			// Removes by id, scanning backwards for the same reason as above.
			for (PrinterId id : (List<PrinterId>) removed.getList()) {
				for (int i = printers.size() - 1; i >= 0; i--) {
					if (printers.get(i).getId().equals(id)) {
						printers.remove(i);
					}
				}
			}
		}

		@Override
		public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {
		}
	}
}
