package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.happy2print.premium.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.torrofen.intentapi.IIntentAPI;
import com.torrofen.intentapi.IJob;
import com.torrofen.intentapi.IPrintCallback;
import com.torrofen.printhand.ui.ActivityMain;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ActivitySettings;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers;
import com.torrofen.printhand.ui.dialog.WelcomeDialog;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.ui.wizard.ChooseDriverFragment;
import com.torrofen.printhand.ui.wizard.FinishFragment;
import com.torrofen.printhand.ui.wizard.PrintResultFragment;
import com.torrofen.printhand.ui.wizard.TestPrintFragment;
import com.torrofen.printservice.AppResources;
import com.torrofen.printservice.EngineJobsTest;
import com.torrofen.printservice.LoopbackSnmpAgent;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.driver.DriverURF;
import com.torrofen.printservice.core.driver.DriverZebra;
import com.torrofen.printservice.testprinter.StandInPrinter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a printer up as a new user does, from the main screen, with a network printer that the
 * app's own discovery finds on loopback: an SNMP agent answering for it and the stand-in printer
 * taking RAW jobs on port 9100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class PrinterScreensTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Device id the SNMP agent reports in the wifi and wizard tests; with it the app sets the
	 * printer up without asking about a driver, which setUpFromWifiList relies on.
	 */
	private static final String ZEBRA = "MFG:Zebra;MDL:ZQ520;CMD:CPCL;";
	/** A printer only the generic AirPrint raster driver matches. */
	private static final String GENERIC = "MFG:Acme;MDL:Thing 1;CMD:PWGRaster;URF:W8,SRGB24,RS300;";

	/**
	 * The activity from the launcher start: later screens are started from it, and its strings
	 * supply the texts the tests expect.
	 */
	private ActivityMain main;
	private File received;
	/**
	 * Its port is read back with getPort() and published in the SNMP port table, which is how
	 * discovery reaches it.
	 */
	private StandInPrinter raw;
	/**
	 * Stays null until answerSnmpAs runs; tests that never call it leave it null, hence the check
	 * in stop().
	 */
	private LoopbackSnmpAgent snmp;

	@Before
	public void start() throws Exception {
		// A fresh process comes before the launcher start; printerOptionKeptAcrossRestart calls
		// the same pair again to play a restart.
		AppStart.newProcess();
		main = AppStart.start(AppStart.launcherIntent());
		received = folder.newFile();
		raw = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, received);
	}

	@After
	public void stop() throws Exception {
		// raw is always created in start(), so it needs no null check, unlike snmp.
		raw.close();
		if (snmp != null) {
			snmp.close();
		}
	}

	@Test
	public void wifiPrinterChosenFromListPrints() throws Exception {
		setUpFromWifiList(ZEBRA);
		// The printer the list tap set up becomes the printers manager's current printer.
		Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
		assertTrue(printer.getDriver() instanceof DriverZebra);
		final CountDownLatch printed = new CountDownLatch(1);
		Vector<PageRenderer> pages = new Vector<PageRenderer>();
		pages.add(new EngineJobsTest.TopBandPage());
		printer.print("page", pages, 1, new EngineJobsTest.Listener() {
			@Override
			public void finish(Result result, int success, int total) {
				printed.countDown();
			}
		});
		assertTrue(printed.await(20, TimeUnit.SECONDS));
		assertTrue(raw.waitForJobs(1, 5000));
		assertTrue(received.length() > 0);
	}

	@Test
	public void printerWithoutDriverOfItsOwnIsOfferedGeneric() throws Exception {
		// GENERIC matches no driver of its own, so the tap leads to an offer dialog and the list
		// does not finish at once.
		answerSnmpAs(GENERIC);
		ActivityPrinterDetails list = openPrinterList("wifi");
		tapFirstPrinter(list);
		final String offer = main.getString(R.string.dialog_generic_driver_found_text);
		// The offer is not there right after the tap, so the latest alert dialog's texts are
		// polled until they contain it.
		waitFor("the generic driver offer", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != null && AppStart.texts(dialog.getWindow().getDecorView()).contains(offer);
			}
		});
		// Accepting the offer sets the printer up and finishes the list, which waitUntilFinishing
		// then waits for.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppStart.waitUntilFinishing(list);
		assertTrue(((Printer) PrintHand.printersManager.getCurrentPrinter()).getDriver() instanceof DriverURF);
	}

	@Test
	public void wizardTestPrintPutsPageOnPrinter() throws Exception {
		answerSnmpAs(ZEBRA);
		ActivityWizard wizard = openWizard();
		// choose ticks the Wi-Fi radio button and presses next.
		choose(wizard, R.id.wifi);
		tapFirstPrinter(wizard);
		// With ZEBRA a driver is found, so the wizard goes straight to the test print; with
		// GENERIC it stops at ChooseDriverFragment instead.
		waitForStep(wizard, TestPrintFragment.class);
		choose(wizard, R.id.print_test);
		waitForStep(wizard, PrintResultFragment.class);
		assertTrue(raw.waitForJobs(1, 5000));
		assertTrue(received.length() > 0);
		// Reporting a good page leads on to the finish step.
		choose(wizard, R.id.good_page);
		waitForStep(wizard, FinishFragment.class);
		wizard.findViewById(R.id.next_button).performClick();
		assertTrue(wizard.isFinishing());
		// Result code 1 is what setUpFromWifiList also expects from the list screen once a printer
		// is set up.
		assertEquals(1, shadowOf(wizard).getResultCode());
	}

	@Test
	public void wizardSetsPrinterUpWithDriverChosenByHand() throws Exception {
		answerSnmpAs(GENERIC);
		final ActivityWizard wizard = openWizard();
		choose(wizard, R.id.wifi);
		tapFirstPrinter(wizard);
		waitForStep(wizard, ChooseDriverFragment.class);
		// Choosing by hand opens a driver browser, a DialogFragment tagged "dialog", whose view
		// holds the list and the search field.
		choose(wizard, R.id.select_manually);
		View browser = ((DialogFragment) wizard.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		final ListView drivers = (ListView) browser.findViewById(android.R.id.list);
		// The driver list fills after the browser opens, so filtering waits until it has entries.
		waitFor("the drivers", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return drivers.getAdapter().getCount() > 0;
			}
		});
		((EditText) browser.findViewById(R.id.search_driver)).setText("Zebra Mobile printer");
		// Item 0 of the filtered adapter is taken as the driver the search text matched.
		drivers.performItemClick(drivers.getAdapter().getView(0, null, drivers), 0, 0);
		waitForStep(wizard, TestPrintFragment.class);
		assertTrue(((Printer) PrintHand.printersManager.getCurrentPrinter()).getDriver() instanceof DriverZebra);
	}

	/** A client binds the intent API's service. */
	private IIntentAPI bindIntentApi() {
		// The service is created directly and its binder registered with the shadow application,
		// so bindService hands that binder to the connection without a real service start.
		PrintHandService service = Robolectric.buildService(PrintHandService.class).create().get();
		ComponentName component = new ComponentName(main, PrintHandService.class);
		Intent bind = new Intent().setComponent(component);
		shadowOf(main.getApplication()).setComponentNameAndServiceForBindService(component, service.onBind(bind));
		// A one-element array lets the anonymous connection hand the interface back to this
		// method.
		final IIntentAPI[] api = new IIntentAPI[1];
		main.getApplication().bindService(bind, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				api[0] = IIntentAPI.Stub.asInterface(binder);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Running the main looper delivers onServiceConnected; without it api[0] would still be
		// null when returned.
		AppStart.idle();
		return api[0];
	}

	/** A one-page job whose page has a band of ink at its top. */
	private static IJob onePageJob() {
		// Each requested region is rendered on demand from a fresh TopBandPage; the page index is
		// not used, as the job has one page.
		return new IJob.Stub() {
			@Override
			public int getTotalPages() {
				return 1;
			}

			@Override
			public Bitmap renderPageFragment(int index, Rect bounds) {
				return new EngineJobsTest.TopBandPage().renderRegion(bounds);
			}
		};
	}

	@Test
	public void boundIntentApiClientPrints() throws Exception {
		setUpFromWifiList(ZEBRA);
		IIntentAPI api = bindIntentApi();
		IJob job = onePageJob();
		final List<String> calls = new ArrayList<String>();
		// Both print calls count down: the refused first call counts once, so after the second
		// call the await waits only for the second job's finish.
		final CountDownLatch finished = new CountDownLatch(2);
		IPrintCallback callback = new IPrintCallback.Default() {
			@Override
			public void start() {
				calls.add("start");
			}

			@Override
			public void sendingPage(int current, int total) {
				calls.add("sending");
			}

			@Override
			public void finish(com.torrofen.intentapi.Result result, int errorSubCode) {
				calls.add(result.name());
				finished.countDown();
			}
		};
		// unactivated: refused
		api.print(job, callback);
		// Without premium the only callback is finish with LICENSE_ERROR, already recorded when
		// print returns.
		assertEquals(Arrays.asList("LICENSE_ERROR"), calls);

		PrintHand.setPremium(true);
		api.print(job, callback);
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		// calls holds both runs in order: LICENSE_ERROR first, then start and sending entries,
		// with OK last.
		assertTrue(calls.toString(), calls.contains("start") && calls.contains("sending"));
		assertEquals("OK", calls.get(calls.size() - 1));
		assertTrue(raw.waitForJobs(1, 5000));
	}

	@Test
	public void twoIntentApiClientsEachHearTheirOwnJob() throws Exception {
		setUpFromWifiList(ZEBRA);
		IIntentAPI api = bindIntentApi();
		IJob job = onePageJob();
		// finished counts both clients' finishes; firstDone lets the second client's start hold
		// until the first job has ended.
		final CountDownLatch finished = new CountDownLatch(2);
		final CountDownLatch firstDone = new CountDownLatch(1);
		final List<String> first = new ArrayList<String>();
		final List<String> second = new ArrayList<String>();
		// Each list records only start and finish; any other callback falls to
		// IPrintCallback.Default.
		IPrintCallback firstClient = new IPrintCallback.Default() {
			@Override
			public void start() {
				first.add("start");
			}

			@Override
			public void finish(com.torrofen.intentapi.Result result, int errorSubCode) {
				first.add(result.name());
				firstDone.countDown();
				finished.countDown();
			}
		};
		IPrintCallback secondClient = new IPrintCallback.Default() {
			@Override
			public void start() {
				second.add("start");
				// the printer's transport takes one job at a time: this job goes on once the first one is done
				try {
					firstDone.await(20, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Restores the interrupt flag that catching the exception cleared, so the
					// thread running the callback still sees it.
					Thread.currentThread().interrupt();
				}
			}

			@Override
			public void finish(com.torrofen.intentapi.Result result, int errorSubCode) {
				second.add(result.name());
				finished.countDown();
			}
		};
		PrintHand.setPremium(true);
		// the second client prints before the first one's job is done: each hears only its own job
		api.print(job, firstClient);
		// The same job object goes to both calls; only the callbacks tell the two jobs apart.
		api.print(job, secondClient);
		// On a timeout the message shows what each client heard so far.
		assertTrue(first + " " + second, finished.await(60, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("start", "OK"), first);
		assertEquals(Arrays.asList("start", "OK"), second);
		assertTrue(raw.waitForJobs(2, 5000));
	}

	@Test
	public void printerOptionKeptAcrossRestart() throws Exception {
		setUpFromWifiList(ZEBRA);
		// Settings, Printer: the options of the current printer
		ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
		// The settings button tagged "printer" starts ActivityOptions for the current printer;
		// that activity is then built from the started intent.
		settings.findViewById(R.id.btn_holder).findViewWithTag("printer").performClick();
		ActivityOptions options = Robolectric.buildActivity(ActivityOptions.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		AppStart.idle();
		ViewGroup rows = (ViewGroup) options.findViewById(R.id.printer_options);
		String paper = options.getString(AppResources.StringIds.parameter_paper);
		// Each row whose texts include the paper label is clicked, which opens a choice dialog of
		// papers.
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (AppStart.texts(rows.getChildAt(i)).contains(paper)) {
				rows.getChildAt(i).performClick();
			}
		}
		// Picking item 0 must change the key, so the test needs a printer whose current paper is
		// not the first choice.
		String before = paperChosen();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		String chosen = paperChosen();
		assertNotEquals(before, chosen);

		// A new process and launcher start reload the printer, so an equal key shows the choice
		// was stored.
		AppStart.newProcess();
		AppStart.start(AppStart.launcherIntent());
		assertEquals(chosen, paperChosen());
	}

	@Test
	public void usbListShowsAttachedPrinter() throws Exception {
		// The device offers one interface of the USB printer class, with a single bulk endpoint,
		// in one configuration.
		UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
		UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		printerInterface.setEndpoints(new Parcelable[] {out});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new Parcelable[] {printerInterface});
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0a5f, 0x0100, 0, 0, 0, "Zebra", "ZQ520", "1.0",
				new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "1";
					}
				});
		// The package manager reports USB host support and the USB manager lists the device as
		// attached, both before the list opens.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		shadowOf((UsbManager) main.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

		ActivityPrinterDetails list = openPrinterList("usb");
		AppStart.idle();
		ListView printers = (ListView) list.findViewById(android.R.id.list);
		// Exactly one printer is listed, and its model comes from the device's product name.
		assertEquals(1, printers.getAdapter().getCount());
		assertEquals("ZQ520", ((Printer2) printers.getAdapter().getItem(0)).getModel());
	}

	@Test
	public void scannersListHasScannerLibraryInstalledFirst() throws Exception {
		// the library server is this machine, where nothing answers
		System.setProperty("host.www.mirror-one.example", "127.0.0.1:1");
		System.setProperty("host.www.mirror-two.example", "127.0.0.1:1");
		// The finally block clears both properties whatever happens, so they do not reach later
		// tests in the same JVM.
		try {
			final ActivityPrinterDetails list = openPrinterList("scanwifi");
			// Before searching, the scanner list offers the scanner drivers to install in a dialog
			// tagged "dialog".
			waitFor("the scanner drivers to install", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragmentChooseScanDrivers;
				}
			});
			AlertDialog drivers = (AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
			ListView libraries = (ListView) drivers.findViewById(android.R.id.list);
			// The first library offered is the one the test expects at the top.
			assertEquals("SANE", ((DialogFragmentChooseScanDrivers.BackendItem) libraries.getAdapter().getItem(0)).getDriver().getLibName());
			// Confirming starts the install; as no mirror answers, it ends in the installation
			// error polled for below.
			drivers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			final String failed = main.getString(R.string.error_library_pack_installation);
			waitFor("the installation error", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
					// The joined texts are searched, so the error matches even as part of a longer
					// text.
					return dialog != null && AppStart.texts(dialog.getWindow().getDecorView()).toString().contains(failed);
				}
			});
		} finally {
			System.clearProperty("host.www.mirror-one.example");
			System.clearProperty("host.www.mirror-two.example");
		}
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in
	public void scannerLibraryPackWithStreamedEntriesInstalls() throws Exception {
		// the pack as java.util.zip writes it: deflated entries whose sizes follow their data
		byte[] bridge = "SANE bridge".getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream pack = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(pack)) {
			// The directory entry comes first, so the installer meets a directory before the file
			// inside it.
			zip.putNextEntry(new ZipEntry("phone/lib/"));
			zip.putNextEntry(new ZipEntry("phone/lib/libsanejni.so"));
			zip.write(bridge);
		}
		// Final, so the handler can serve the same bytes on every request.
		final byte[] served = pack.toByteArray();
		// the mirrors are reached over HTTPS, here with the stand-ins' certificate, which the test trusts
		CloudStandIns standIns = new CloudStandIns(folder.newFile());
		// Port 0 lets the system choose a free port, which is read back below to build the address
		// the mirror hosts map to.
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(standIns.tls));
		// Every path gets the whole pack, with its exact length sent as the response length.
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.sendResponseHeaders(200, served.length);
				exchange.getResponseBody().write(served);
				exchange.close();
			}
		});
		server.start();
		String address = "127.0.0.1:" + server.getAddress().getPort();
		// Both mirror hosts map to this one server.
		standIns.host("www.mirror-one.example", address);
		standIns.host("www.mirror-two.example", address);
		try {
			final ActivityPrinterDetails list = openPrinterList("scanwifi");
			waitFor("the scanner drivers offered", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return list.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragmentChooseScanDrivers;
				}
			});
			((AlertDialog) ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog())
					.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// once installed, the app goes on to load the library: only that fails, as the bridge is no real one
			final String scanning = main.getString(R.string.error_scanning);
			// Refilled on every poll so it holds only the texts current at that check, which the
			// assertion then reports.
			final List<String> shown = new ArrayList<String>();
			waitFor("the scanner search's end", new Callable<Boolean>() {
				@Override
				public Boolean call() {
					shown.clear();
					shown.addAll(shownDialogTexts());
					return shown.contains(scanning);
				}
			});
			// The install error must not be among any dialog shown, even one already closed.
			assertFalse(shown.toString(), shown.contains(main.getString(R.string.error_library_pack_installation)));
			// The entry written under phone/lib/ is found under lib_sane/lib in the app's files
			// directory with the same bytes.
			assertArrayEquals(bridge, Files.readAllBytes(new File(main.getFilesDir(), "lib_sane/lib/libsanejni.so").toPath()));
		} finally {
			// Closed and stopped with no delay in finally, even when the test fails.
			standIns.close();
			server.stop(0);
		}
	}

	@Test
	public void smbManualSetupRefusesEmptyPathAndBrowsesTheComputerTyped() throws Exception {
		ActivityPrinterDetails list = openPrinterList("smb");
		// Manual setup opens a DialogFragment tagged DialogFragmentPrinterManualSetup.
		list.findViewById(R.id.button_manual_setup).performClick();
		AppStart.idle();
		AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) list.getSupportFragmentManager()
				.findFragmentByTag("DialogFragmentPrinterManualSetup")).getDialog();
		// With both fields empty, OK shows a toast and the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.empty_or_incorrect_path), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		// a computer that refuses: the search browses it and shows its error
		((EditText) dialog.findViewById(R.id.printer_domain)).setText("WORKGROUP");
		((EditText) dialog.findViewById(R.id.printer_path)).setText("127.0.0.1");
		// With a domain and a path filled in, OK closes the dialog and starts the search of that
		// computer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		final String error = main.getString(R.string.error_smb);
		waitFor("the computer's error", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shownDialogTexts().toString().contains(error);
			}
		});
	}

	@Test
	public void bluetoothListShowsTwoPrintersOfOneName() throws Exception {
		// The permissions are granted and the adapter enabled before the list opens.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		final BluetoothAdapter adapter = ((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		final ActivityPrinterDetails list = openPrinterList("bluetooth");
		// The found broadcasts are sent only once the adapter is discovering, so they come after
		// the app's search has started.
		waitFor("the search in range", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.isDiscovering();
			}
		});
		// two label printers of one model in range, which the adapter reports as imaging devices
		Parcel imaging = Parcel.obtain();
		imaging.writeInt(BluetoothClass.Device.Major.IMAGING);
		imaging.setDataPosition(0);
		BluetoothClass deviceClass = BluetoothClass.CREATOR.createFromParcel(imaging);
		// Both devices carry the same name, so a count of 2 shows the list does not merge devices
		// by name.
		for (String address : new String[] { "00:11:22:33:44:01", "00:11:22:33:44:02" }) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
			shadowOf(device).setName("Label printer");
			shadowOf(device).setBluetoothClass(deviceClass);
			main.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// The discovery-finished broadcast ends the search.
		main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor("both printers listed", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ListView) list.findViewById(android.R.id.list)).getCount() == 2;
			}
		});
	}

	/**
	 * Sets up the printer with that device id by tapping it in the Wi-Fi list.
	 */
	private void setUpFromWifiList(String deviceId) throws Exception {
		answerSnmpAs(deviceId);
		ActivityPrinterDetails list = openPrinterList("wifi");
		tapFirstPrinter(list);
		AppStart.waitUntilFinishing(list);
		// Result code 1 is the list's answer once the printer has been set up.
		assertEquals(1, shadowOf(list).getResultCode());
	}

	/**
	 * The key of the current printer's paper.
	 */
	private static String paperChosen() {
		// Returns the key of the value chosen for the option with id "paper", or null when the
		// current printer has no such option.
		Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
		for (Option option : printer.getOptions()) {
			if (option.getId().equals("paper")) {
				return printer.getOptionValue(option).getKey();
			}
		}
		return null;
	}

	/**
	 * The setup wizard, from the welcome dialog.
	 */
	private ActivityWizard openWizard() {
		((AlertDialog) AppStart.welcomeDialog(main).getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The neutral button of the welcome dialog starts the wizard, which is built from that
		// started intent.
		ActivityWizard wizard = Robolectric.buildActivity(ActivityWizard.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppStart.idle();
		return wizard;
	}

	/**
	 * Checks a choice of the wizard's step and goes on.
	 */
	private static void choose(ActivityWizard wizard, int choice) {
		((RadioButton) wizard.findViewById(choice)).setChecked(true);
		// After next, idle runs the main looper so the step's change is handled before the caller
		// looks.
		wizard.findViewById(R.id.next_button).performClick();
		AppStart.idle();
	}

	/**
	 * The texts of every dialog shown so far.
	 */
	private static List<String> shownDialogTexts() {
		List<String> texts = new ArrayList<String>();
		// Dialogs already dismissed are included, so a check can match a text from a dialog that
		// has closed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			texts.addAll(AppStart.texts(dialog.getWindow().getDecorView()));
		}
		return texts;
	}

	/**
	 * Waits until the fragment in fragment_holder is of the given step's class; the class's simple
	 * name names what timed out.
	 */
	private static void waitForStep(final ActivityWizard wizard, final Class<?> step) throws Exception {
		waitFor(step.getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return step.isInstance(wizard.getSupportFragmentManager().findFragmentById(R.id.fragment_holder));
			}
		});
	}

	/**
	 * Manage printers from the welcome dialog, then the list of one connection type.
	 */
	private ActivityPrinterDetails openPrinterList(String type) {
		// The positive button leads to ActivityPrinter, whose dashboard button tagged with type
		// starts the list screen.
		WelcomeDialog welcome = AppStart.welcomeDialog(main);
		((AlertDialog) welcome.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ActivityPrinter printers = Robolectric.buildActivity(ActivityPrinter.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppStart.idle();
		printers.findViewById(R.id.printer_dashboard).findViewWithTag(type).performClick();
		Intent intent = shadowOf(printers).getNextStartedActivity();
		ActivityPrinterDetails list = Robolectric.buildActivity(ActivityPrinterDetails.class, intent).setup().get();
		AppStart.idle();
		return list;
	}

	/**
	 * Answers SNMP as a printer with that IEEE 1284 device id whose port table (Printer Port
	 * Monitor MIB) gives the stand-in's RAW port.
	 */
	private void answerSnmpAs(String deviceId) throws Exception {
		// Maps each OID the agent answers to its value; the entries describe one printer with one
		// RAW port.
		Map<String, String> mib = new HashMap<String, String>();
		mib.put("1.3.6.1.2.1.1.5.0", "lab-printer"); // sysName
		mib.put("1.3.6.1.4.1.2699.1.2.1.1.2.0", "1"); // printers
		mib.put("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1", deviceId);
		mib.put("1.3.6.1.4.1.2699.1.2.1.2.1.1.4.1", "1"); // its ports
		mib.put("1.3.6.1.4.1.2699.1.2.1.3.1.1.4.1.1", "socket://127.0.0.1:" + raw.getPort()); // port uri
		mib.put("1.3.6.1.4.1.2699.1.2.1.3.1.1.5.1.1", "11"); // port type: RAW
		// port 161 may be taken for a while by another test run on this machine
		for (long end = System.currentTimeMillis() + 60000; snmp == null; Thread.sleep(200)) {
			try {
				snmp = new LoopbackSnmpAgent(mib);
			} catch (BindException e) {
				assertTrue("SNMP port taken", System.currentTimeMillis() < end);
			}
		}
	}

	/**
	 * Waits until discovery lists a printer, then taps it.
	 */
	private void tapFirstPrinter(Activity screen) throws Exception {
		// Both the list screen and the wizard hold their printers in a list with
		// android.R.id.list.
		final ListView list = (ListView) screen.findViewById(android.R.id.list);
		waitFor("a printer in the list", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter can still be null before discovery has filled the list.
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		// Item 0 is tapped, which is the only printer the agent reports.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
	}

	/**
	 * Runs the main looper until condition holds.
	 */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 30-second limit is checked only while the condition fails, so a condition already
		// true returns at once without running the looper.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			AppStart.idle();
			// The pause gives background threads time to work between looper runs.
			Thread.sleep(20);
		}
	}
}
