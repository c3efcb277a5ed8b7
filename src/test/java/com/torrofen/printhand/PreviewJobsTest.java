/*
 * Drives the preview screens end to end under Robolectric. Each test builds an intent, opens the
 * preview with open, waits for it to page its document, then clicks print and follows the dialog
 * the app shows. The intent is either a share routed through the manifest, a launch from the main
 * screen or a direct intent. A StandInPrinter on a loopback RAW port becomes the current printer
 * through AppStart.useStandInPrinter. waitForJob pumps the main looper until that printer has a
 * job, and the tests then check the size of the file it wrote. startApp gives every test a fresh
 * process and main activity, and the helpers share the app field and the received file.
 */
package com.torrofen.printhand;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Picture;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.Button;
import android.widget.RadioButton;

import com.happy2print.premium.R;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPreviewEmail;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDF;
import com.torrofen.printhand.ui.ActivityPreviewGmail;
import com.torrofen.printhand.ui.ActivityPreviewHtml;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.ActivityPreviewTest;
import com.torrofen.printhand.ui.ActivityPreviewText;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printhand.ui.dialog.PrintPagesDialog;
import com.torrofen.printhand.ui.dialog.PrintSuccessDialog;
import com.torrofen.printhand.ui.dialog.PrintTestDialog;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.widget.HorizontalListView;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.testprinter.StandInPrinter;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import bundle.MessageBundle;
import model.EmailDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Files that other apps share reach the app's previews, and a preview prints to the stand-in
 * printer (a Zebra on a loopback RAW port) as the current printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {

	/**
	 * Gives each test its own temporary files, removed when the test ends; received and every file
	 * the tests write live here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application app;
	/**
	 * The printer writes each job into this file; a length above 1000 bytes is how a test tells
	 * that a job with content arrived.
	 */
	private File received;
	/**
	 * The main screen that the launch calls start from; openLaunched reads the next activity it
	 * started.
	 */
	private ActivityMain main;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		received = folder.newFile();
		// The process state is reset first, and only then is the main screen launched from the
		// launcher intent.
		AppStart.newProcess();
		main = AppStart.start(AppStart.launcherIntent());
	}

	@Test
	public void sharedImagePrintsWithPrintDialogAsItOpens() throws Exception {
		BasePreviewActivity preview;
		// Port 0 lets the system pick a free port, which getPort reports; the block closes the
		// printer, and received is read only after it.
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			// Premium makes the print button open the page options dialog; without it the
			// test-page dialog shows instead, as testPagePrintsBeforeActivation relies on.
			PrintHand.setPremium(true);
			// The share resolves through the manifest to the image preview, and open asserts that
			// target before building it.
			preview = open(share("image/png", "photo.png", image()), ActivityPreviewImages.class);

			preview.findViewById(R.id.button_print).performClick();
			AlertDialog options = (AlertDialog) dialog(preview, PrintPagesDialog.class);
			assertTrue(((RadioButton) options.findViewById(R.id.print_all)).isChecked());
			// One shared image with no page picked leaves all pages checked by default and the
			// selected-pages choice disabled.
			assertFalse("no page is selected", options.findViewById(R.id.print_selected).isEnabled());
			options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			// Waited for inside the block, while the printer is still open to take the job.
			waitForJob(printer);
		}
		assertTrue(received.length() > 1000);
		// The success dialog stays up after the job, and none of its texts may mention a job code.
		AlertDialog success = (AlertDialog) dialog(preview, PrintSuccessDialog.class);
		for (String text : AppStart.texts(success.getWindow().getDecorView())) {
			assertFalse(text, text.contains("Job code"));
		}
	}

	@Test
	public void emptyPageRangeIsRefused() throws Exception {
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			PrintHand.setPremium(true);
			BasePreviewActivity preview = open(share("image/png", "photo.png", image()), ActivityPreviewImages.class);

			preview.findViewById(R.id.button_print).performClick();
			AlertDialog options = (AlertDialog) dialog(preview, PrintPagesDialog.class);
			((RadioButton) options.findViewById(R.id.print_range)).setChecked(true);
			// The range option is chosen with no range typed, so confirming must give the
			// incorrect-range toast and no job.
			options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs the posted work so the toast exists before it is read.
			AppStart.idle();

			assertEquals(app.getString(R.string.toast_incorrect_print_range), ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void testPagePrintsBeforeActivation() throws Exception {
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			// Premium is never set here, so print leads to the test dialog, whose neutral button
			// prints a test page.
			BasePreviewActivity preview = open(share("image/png", "photo.png", image()), ActivityPreviewImages.class);

			preview.findViewById(R.id.button_print).performClick();
			AlertDialog upgrade = (AlertDialog) dialog(preview, PrintTestDialog.class);
			Button printTestPage = upgrade.getButton(DialogInterface.BUTTON_NEUTRAL);
			assertEquals(app.getString(R.string.button_print_test), printTestPage.getText().toString());
			printTestPage.performClick();

			waitForJob(printer);
		}
		// Printing the test page leaves premium off.
		assertFalse(PrintHand.isPremium());
		assertTrue(received.length() > 1000);
	}

	@Test
	public void sharedPdfReachesPdfPreviewWhichAsksForRendererPack() throws Exception {
		Intent send = share("application/pdf", "report.pdf", "%PDF-1.4\n%%EOF\n".getBytes());
		// The PDF share resolves to ActivityDetails, which forwards to the PDF preview;
		// getNextStartedActivity gives the forwarded intent.
		ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, send).setup().get();
		BasePreviewActivity preview = open(shadowOf(details).getNextStartedActivity(), ActivityPreviewFilesPDF.class);

		// The renderer pack comes from the library server, which can't be reached here.
		AlertDialog message = null;
		// Polls for up to 60 s, running the looper every 20 ms, until an alert other than a
		// progress dialog is the latest one, so progress shown while the download is tried is
		// skipped.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			AppStart.idle();
			message = ShadowAlertDialog.getLatestAlertDialog();
			if (message != null && !(message instanceof ProgressDialog)) {
				break;
			}
		}
		assertTrue(AppStart.texts(message.getWindow().getDecorView()).contains(app.getString(R.string.error_cant_install_render_library)));
		// The preview receives the shared content as a path that ends in the shared file name.
		assertTrue(preview.getIntent().getStringExtra("path").endsWith("report.pdf"));
	}

	@Test
	public void printObjectWhoseFileNameHasASpaceOpensThatFile() throws Exception {
		File pdf = folder.newFile("annual report.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
		// The file URI carries the name with its space encoded; the preview's path extra must
		// match pdf.getPath() after File normalisation.
		Intent printObject = new Intent("com.torrofen.printhand.action.printobject", Uri.fromFile(pdf)).setClass(app, ActivityPreviewFilesPDF.class);
		BasePreviewActivity preview = open(printObject, ActivityPreviewFilesPDF.class);

		assertEquals(pdf.getPath(), new File(preview.getIntent().getStringExtra("path")).getPath());
	}

	@Test
	public void sharedTextWithImageLinkOpensImagePreviewOfTheLinkOnly() {
		// Words around the link stay out of the image URL the preview receives.
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "see http://host.example/a.png now");
		// Resolved the way a real share is, so the manifest's text filter picks the receiving
		// activity.
		ActivityInfo target = app.getPackageManager().resolveActivity(send, 0).activityInfo;
		ActivityDetails details = Robolectric.buildActivity(ActivityDetails.class, send.setClassName(target.packageName, target.name)).setup().get();

		Intent next = shadowOf(details).getNextStartedActivity();
		assertEquals(ActivityPreviewImages.class.getName(), next.getComponent().getClassName());
		assertEquals(Collections.singletonList("http://host.example/a.png"), next.getStringArrayListExtra("image_url"));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in
	public void trustingARefusedCertificateCoversItsHostOnly() throws Exception {
		// one server, reached as localhost and as 127.0.0.1, with the stand-ins' certificate, which
		// the platform (here: the JDK's default trust store) refuses
		CloudStandIns standIns = new CloudStandIns(folder.newFile());
		// Final so the server handler can use them; served is a synchronized list because the
		// handler runs on the server's thread, not the test's.
		final byte[] png = image();
		final List<String> served = Collections.synchronizedList(new ArrayList<String>());
		// Port 0 picks a free loopback port; the second 0 leaves the backlog to the system
		// default.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(standIns.tls));
		server.createContext("/", exchange -> {
			// Records the host each request named, stripped of its port, so "localhost:41234"
			// becomes "localhost".
			served.add(exchange.getRequestHeaders().getFirst("Host").replaceAll(":.*", ""));
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		// Default trust managers from the JDK provider become the default HttpsURLConnection
		// factory, so connections that use the default see the certificate refused.
		SSLContext platform = SSLContext.getInstance("TLS", "SunJSSE");
		platform.init(null, null, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(platform.getSocketFactory());
		try {
			// Both requests use the same port and path, so only the host name differs between
			// them.
			String path = ":" + server.getAddress().getPort() + "/a.png";
			ActivityPreviewImages byName = openImage("https://localhost" + path);
			AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.dialog_trust_all), shadowOf(asked).getMessage().toString());
			// Accepting trusts the refused certificate for localhost; capturing the page again
			// then fetches it from the server.
			asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppStart.idle();
			byName.getPageJob(0, false).capture();
			assertTrue(served.contains("localhost"));

			// The same server reached by address: the earlier trust must not carry over, so
			// nothing is served and a new trust dialog shows.
			openImage("https://127.0.0.1" + path);
			assertFalse("the other host was trusted too", served.contains("127.0.0.1"));
			AlertDialog askedAgain = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(askedAgain != asked && askedAgain.isShowing());
		} finally {
			standIns.close();
			server.stop(0);
			// trustOverride is static, so it is cleared to keep the trust given here out of later
			// tests.
			PrintersManager.trustOverride.clear();
		}
	}

	/**
	 * The image preview of url, once it has drawn its page.
	 */
	private ActivityPreviewImages openImage(String url) throws InterruptedException {
		// Opens the preview for one URL and waits until it has pages; capturing page 0 starts the
		// download, and any trust prompt, and idle runs what that posted.
		ActivityPreviewImages preview = paged(open(new Intent(app, ActivityPreviewImages.class)
				.putExtra("image_url", new ArrayList<String>(Collections.singletonList(url))), ActivityPreviewImages.class));
		preview.getPageJob(0, false).capture();
		AppStart.idle();
		return preview;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textFilePagesPrint() throws Exception {
		// Twenty short lines, which the test expects to lay out over more than one page.
		StringBuilder lines = new StringBuilder();
		for (int i = 1; i <= 20; i++) {
			lines.append("Line ").append(i).append('\n');
		}
		File text = folder.newFile("notes.txt");
		Files.write(text.toPath(), lines.toString().getBytes("UTF-8"));
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			PrintHand.setPremium(true);
			ActivityPreviewText.launch(main, "1", Uri.fromFile(text));
			BasePreviewActivity preview = openLaunched(ActivityPreviewText.class);
			// The dashboard header lists the file name among its texts.
			assertTrue(AppStart.texts(preview.findViewById(R.id.preview_dashboard_h)).contains("notes.txt"));
			assertTrue(pages(preview) > 1);
			// Native graphics mode lets the captured page render real text into the pixels that
			// inked reads.
			assertTrue("the first page shows no text", inked(preview));

			printAllPages(preview, printer);
		}
		assertTrue(received.length() > 1000);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void htmlPagePrints() throws Exception {
		File html = folder.newFile("page.html");
		Files.write(html.toPath(), "<html><body><h1>Report</h1><p>Printed from its preview.</p></body></html>".getBytes("UTF-8"));
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			PrintHand.setPremium(true);
			ActivityPreviewHtml.launch(main, "1", Uri.fromFile(html));
			BasePreviewActivity preview = openLaunched(ActivityPreviewHtml.class);
			assertTrue(AppStart.texts(preview.findViewById(R.id.preview_dashboard_h)).contains("page.html"));
			assertTrue("the page shows no text", inked(preview));

			printAllPages(preview, printer);
		}
		assertTrue(received.length() > 1000);
	}

	@Test
	public void exportedMailThreadPrints() throws Exception {
		List<EmailDocument.Address> none = Collections.emptyList();
		EmailDocument.Message message = new EmailDocument.Message(1700000000000L, Collections.singletonList(new EmailDocument.Address("ann@example.com", "Ann")),
				none, none, none, "Quarterly report", "<div>The figures are attached.</div>", Collections.<String>emptyList());
		File thread = folder.newFile("thread.json");
		EmailDocument.Companion.write(new EmailDocument(Collections.singletonList(message)), Uri.fromFile(thread));
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			PrintHand.setPremium(true);
			ActivityPreviewEmail.launch(main, "1", Uri.fromFile(thread));
			BasePreviewActivity preview = openLaunched(ActivityPreviewEmail.class);
			List<String> header = AppStart.texts(preview.findViewById(R.id.preview_dashboard_h));
			// The header's first text starts with the sender as "Name <address>, " followed by
			// more, and the subject appears among the texts.
			assertTrue(header.toString(), header.contains("Quarterly report") && header.get(0).startsWith("Ann <ann@example.com>, "));

			printAllPages(preview, printer);
		}
		assertTrue(received.length() > 1000);
	}

	@Test
	public void gmailBundlePrints() throws Exception {
		List<MessageBundle.Address> none = Collections.emptyList();
		MessageBundle.Record record = new MessageBundle.Record(1700000000000L, new MessageBundle.Address("bob@example.com", "Bob"),
				none, none, none, "Trip plans", "<div>Tickets are booked.</div>", Collections.<String>emptyList());
		File bundle = folder.newFile("bundle.json");
		// Written with MessageBundle's own writer, the format ActivityPreviewGmail is launched
		// with.
		MessageBundle.Writer.INSTANCE.write(new MessageBundle(Collections.singletonList(record)), Uri.fromFile(bundle));
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			PrintHand.setPremium(true);
			ActivityPreviewGmail.launch(main, "1", Uri.fromFile(bundle));
			BasePreviewActivity preview = openLaunched(ActivityPreviewGmail.class);
			List<String> header = AppStart.texts(preview.findViewById(R.id.preview_dashboard_h));
			assertTrue(header.toString(), header.contains("Trip plans") && header.get(0).startsWith("Bob <bob@example.com>, "));

			printAllPages(preview, printer);
		}
		assertTrue(received.length() > 1000);
	}

	@Test
	public void testPagePreviewPrintsTestPage() throws Exception {
		try (StandInPrinter printer = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received)) {
			AppStart.useStandInPrinter(printer.getPort());
			ActivityPreviewTest.launch(main, "1");
			BasePreviewActivity preview = openLaunched(ActivityPreviewTest.class);

			preview.findViewById(R.id.button_print).performClick();
			((AlertDialog) dialog(preview, PrintTestDialog.class)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			waitForJob(printer);
		}
		assertTrue(received.length() > 1000);
	}

	@Test
	public void missingTextFileIsReported() throws Exception {
		// Launched for a file name that was never created in the temporary folder.
		ActivityPreviewText.launch(main, "1", Uri.fromFile(new File(folder.getRoot(), "gone.txt")));
		BasePreviewActivity preview = openLaunched(ActivityPreviewText.class);
		// The header still names the file even though it can't be read.
		assertTrue(AppStart.texts(preview.findViewById(R.id.preview_dashboard_h)).contains("gone.txt"));

		// reportDir is a private static field, read by reflection to find where CrashReporter
		// wrote its reports.
		Field field = CrashReporter.class.getDeclaredField("reportDir");
		field.setAccessible(true);
		boolean reported = false;
		for (File file : ((File) field.get(null)).listFiles()) {
			// Reports are URL-encoded, so each is decoded before searching it for the exception
			// name and the file name.
			String report = URLDecoder.decode(new String(Files.readAllBytes(file.toPath()), "UTF-8"), "UTF-8");
			// One report naming both is enough; |= keeps a hit found in an earlier file.
			reported |= report.contains("FileNotFoundException") && report.contains("gone.txt");
		}
		assertTrue("the missing file was not reported", reported);
	}

	/**
	 * An ACTION_SEND of content that another app serves, routed where the manifest sends it.
	 */
	private Intent share(String type, String name, byte[] content) {
		// A content URI under another package; Robolectric's resolver serves content from a new
		// stream on each open.
		Uri uri = Uri.parse("content://com.example.other/shared/" + name);
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
		Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
		// The package manager finds the activity the manifest declares for this type, and the
		// intent is then addressed to it explicitly.
		ActivityInfo target = app.getPackageManager().resolveActivity(send, 0).activityInfo;
		return send.setClassName(target.packageName, target.name);
	}

	private static <T extends BasePreviewActivity> T open(Intent intent, Class<T> expected) {
		// Fails early if the intent would start a different screen than the test expects.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup drives create, start and resume; idle then runs the work they posted.
		T preview = Robolectric.buildActivity(expected, intent).setup().get();
		AppStart.idle();
		return preview;
	}

	/**
	 * The preview screen that a launch started, once its document is paged.
	 */
	private <T extends BasePreviewActivity> T openLaunched(Class<T> screen) throws InterruptedException {
		return paged(open(shadowOf(main).getNextStartedActivity(), screen));
	}

	/**
	 * The preview, once its document is paged.
	 */
	private static <T extends BasePreviewActivity> T paged(T preview) throws InterruptedException {
		// Polls every 20 ms for up to 30 s, running the looper, until the page list has at least
		// one item.
		for (long end = System.currentTimeMillis() + 30000; pages(preview) == 0; Thread.sleep(20)) {
			assertTrue("no pages", System.currentTimeMillis() < end);
			AppStart.idle();
		}
		return preview;
	}

	/**
	 * Whether the first page, as the preview draws it, shows anything dark.
	 */
	private static boolean inked(BasePreviewActivity preview) {
		Picture page = preview.getPageJob(0, false).capture();
		// Draws the captured page into an ARGB bitmap of its size so its pixels can be read.
		Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawPicture(page);
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				// Dark means fully opaque with red under 128; pure black (alpha 255, red 0)
				// counts, white or transparent pixels do not, and only the red channel is tested.
				if (Color.alpha(bitmap.getPixel(x, y)) == 255 && Color.red(bitmap.getPixel(x, y)) < 128) {
					return true;
				}
			}
		}
		return false;
	}

	private static int pages(BasePreviewActivity preview) {
		// The page count is the item count of the horizontal page strip.
		return ((HorizontalListView) preview.findViewById(R.id.h_list_view)).getCount();
	}

	/**
	 * Expects premium, so print opens the page options dialog, whose positive button prints all
	 * pages.
	 */
	private static void printAllPages(BasePreviewActivity preview, StandInPrinter printer) throws InterruptedException {
		preview.findViewById(R.id.button_print).performClick();
		((AlertDialog) dialog(preview, PrintPagesDialog.class)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForJob(printer);
	}

	/**
	 * Runs the looper first so a dialog fragment shown by a click is attached, then returns the
	 * dialog of the first fragment of the given type or fails.
	 */
	private static android.app.Dialog dialog(BasePreviewActivity activity, Class<? extends DialogFragment> type) {
		AppStart.idle();
		for (android.support.v4.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return ((DialogFragment) fragment).getDialog();
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/**
	 * Runs the main looper, to which the print job posts, until the printer has the job.
	 */
	private static void waitForJob(StandInPrinter printer) throws InterruptedException {
		// Alternates a short wait for one job at the printer with a looper run, and fails once 30
		// s have passed.
		for (long end = System.currentTimeMillis() + 30000; !printer.waitForJobs(1, 20); AppStart.idle()) {
			assertTrue("no job reached the printer", System.currentTimeMillis() < end);
		}
		// the job's end reaches the screen after the printer has the data
		for (int i = 0; i < 50; i++) {
			AppStart.idle();
			Thread.sleep(20);
		}
	}

	private static byte[] image() {
		// A 200 by 100 image filled with black, encoded losslessly as PNG.
		Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}
}
