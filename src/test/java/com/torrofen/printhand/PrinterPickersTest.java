/*
 * Opens the printer pickers, the network printer creator and the driver screens through their
 * activity result contracts with Pickers.start. Each test acts on the screen and then reads the
 * returned value back through the same contract with Pickers.result. Lists fill in after
 * background work, so the tests poll them with Pickers.waitFor. Discovery runs on loopback, with a
 * StandInPrinter for the printer's port and a LoopbackSnmpAgent answering from a small table. Each
 * test starts from a fresh process through AppStart.newProcess, and the private helpers read list
 * rows and text inputs by their view ids.
 */
package com.torrofen.printhand;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.happy2print.premium.R;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printservice.LoopbackSnmpAgent;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.TestEngine;
import com.torrofen.printservice.core.DriverHandle;
import com.torrofen.printservice.testprinter.StandInPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import discovery.PrinterLoader.PrinterItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The printer pickers, the network printer form and the driver screens, each started through its
 * contract, with the app's engine discovering on loopback only.
 */
@RunWith(RobolectricTestRunner.class)
public class PrinterPickersTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void setUp() {
		AppStart.newProcess();
	}

	@Test
	public void networkPickerGivesThePrinterFoundOnLoopback() throws Exception {
		// Port 0 lets the system choose; the chosen port goes into the SNMP table below so that
		// discovery points back at it.
		try (StandInPrinter raw = new StandInPrinter(StandInPrinter.Protocol.RAW, 0, folder.newFile())) {
			// The values the agent answers with, keyed by OID.
			Map<String, String> mib = new HashMap<String, String>();
			mib.put("1.3.6.1.2.1.1.5.0", "zq520-lab"); // sysName
			mib.put("1.3.6.1.4.1.2699.1.2.1.1.2.0", "1"); // printers
			mib.put("1.3.6.1.4.1.2699.1.2.1.2.1.1.2.1", "Zebra ZQ520"); // its queue
			// The CMD field of this device id is what the picked printer reports as its command
			// language, checked below as CPCL.
			mib.put("1.3.6.1.4.1.2699.1.2.1.2.1.1.3.1", "MFG:Zebra;MDL:ZQ520;CMD:CPCL;"); // its device id
			mib.put("1.3.6.1.4.1.2699.1.2.1.2.1.1.4.1", "1"); // its ports
			mib.put("1.3.6.1.4.1.2699.1.2.1.3.1.1.4.1.1", "socket://127.0.0.1:" + raw.getPort()); // port uri
			mib.put("1.3.6.1.4.1.2699.1.2.1.3.1.1.5.1.1", "11"); // port type: RAW
			try (LoopbackSnmpAgent agent = new LoopbackSnmpAgent(mib)) {
				NetworkPrinterPickerActivity.PickerContract contract = new NetworkPrinterPickerActivity.PickerContract();
				Activity picker = Pickers.start(contract, null);
				RecyclerView list = picker.findViewById(R.id.recyclerView);
				// Rows arrive after background discovery, so the list is polled until exactly one
				// row shows.
				Pickers.waitFor("the printer listed", () -> list.getChildCount() == 1);

				list.getChildAt(0).performClick();

				// The result is read through the same contract that started the picker.
				PrinterItem printer = Pickers.result(contract, picker);
				assertEquals("Zebra ZQ520", printer.getName());
				// The name comes from the queue entry, the host from sysName and the address from
				// where the agent answered.
				assertEquals("zq520-lab", printer.getHost());
				assertEquals("127.0.0.1", printer.getAddress());
				assertEquals("CPCL", printer.getCmd());
				assertEquals(raw.getPort(), printer.getRawEndpoint().getPort());
				// The service name starts with "snmp_" followed by the sysName.
				assertTrue(printer.getSnmpToken().getServiceName().startsWith("snmp_zq520-lab"));
			}
		}
	}

	@Test
	public void creatorGivesThePrinterTyped() throws Exception {
		NetworkPrinterCreatorActivity.NetworkPrinterCreatorContract contract = new NetworkPrinterCreatorActivity.NetworkPrinterCreatorContract();
		Activity creator = Pickers.start(contract, null);
		// Each id names a TextInputLayout, and type writes into the EditText inside it.
		type(creator, R.id.primary_input, "Office");
		type(creator, R.id.address_input, "127.0.0.1");
		// Choosing LPD fills in its port, 515.
		creator.findViewById(R.id.lpd_button).performClick();
		assertEquals("515", text(creator, R.id.port_input));
		type(creator, R.id.queue_input, "/queues/office");

		creator.findViewById(R.id.submit_button).performClick();

		PrinterItem printer = Pickers.result(contract, creator);
		assertEquals("Office", printer.getName());
		assertEquals("127.0.0.1", printer.getAddress());
		assertEquals(515, printer.getLpdEndpoint().getPort());
		// The leading slash of the typed queue is dropped, so "/queues/office" is stored as
		// "queues/office".
		assertEquals("queues/office", printer.getLpdEndpoint().getPath());
		// Only the LPD endpoint is set, since LPD was the protocol chosen.
		assertNull(printer.getRawEndpoint());
		assertNull(printer.getIppEndpoint());
	}

	@Test
	public void creatorRefusesEmptyAddressAndEmptyPort() throws Exception {
		Activity creator = Pickers.start(new NetworkPrinterCreatorActivity.NetworkPrinterCreatorContract(), null);
		type(creator, R.id.primary_input, "Office");
		creator.findViewById(R.id.ipp_button).performClick();
		// With no address, submit is disabled and the address field shows an error.
		assertFalse(creator.findViewById(R.id.submit_button).isEnabled());
		assertTrue(((TextInputLayout) creator.findViewById(R.id.address_input)).isErrorEnabled());

		type(creator, R.id.address_input, "127.0.0.1");
		assertTrue(creator.findViewById(R.id.submit_button).isEnabled());
		// Clearing the port disables submit again, even with a valid address.
		type(creator, R.id.port_input, "");
		assertFalse(creator.findViewById(R.id.submit_button).isEnabled());
		assertTrue(((TextInputLayout) creator.findViewById(R.id.port_input)).isErrorEnabled());
	}

	@Test
	public void driversSearchGivesTheZebraDriverWhoseScreenShowsItsOptions() throws Exception {
		DriversActivity.DriverPickContract contract = new DriversActivity.DriverPickContract();
		// The contract's input is a printer from TestEngine on port 9100.
		Activity drivers = Pickers.start(contract, TestEngine.zebraPrinter(9100));
		// the search field keeps its focus, and the keyboard, while a longer query is typed
		Toolbar toolbar = drivers.findViewById(R.id.m_toolbar);
		toolbar.getMenu().findItem(R.id.m_search).expandActionView();
		SearchView field = (SearchView) toolbar.getMenu().findItem(R.id.m_search).getActionView();
		View text = field.findViewById(androidx.appcompat.R.id.search_src_text);
		text.requestFocus();
		field.setQuery("zebra", false);
		AppStart.idle();
		// Setting a query without submitting it must leave focus in the field.
		assertTrue(text.hasFocus());
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zebra cpcl");
		// The search itself arrives as an ACTION_SEARCH intent delivered to the running screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(drivers, search);
		Pickers.waitFor("the Zebra driver found", () -> row(drivers, R.id.m_driver_list, "Zebra (CPCL)") != null);
		// Every row the query leaves must end in "(CPCL)".
		for (String found : texts(drivers, R.id.m_driver_list)) {
			assertTrue(found, found.endsWith("(CPCL)"));
		}

		row(drivers, R.id.m_driver_list, "Zebra (CPCL)").performClick();

		DriverHandle zebra = Pickers.result(contract, drivers);
		// The result holds the id and name of the row that was clicked.
		assertEquals("internal|||generic_zebra", zebra.getDriverId());
		assertEquals("Zebra (CPCL)", zebra.getDriverName());
		DriverActivity.PickDriverContract pick = new DriverActivity.PickDriverContract();
		Activity driver = Pickers.start(pick, zebra);
		// Options load after the screen starts; the list holds the paper size heading and three
		// roll widths.
		Pickers.waitFor("its options listed", () -> texts(driver, R.id.list).size() == 4);
		assertEquals("[Paper size, Roll 58 mm, Roll 80 mm, Roll 112 mm]", texts(driver, R.id.list).toString());
		// The select menu item returns the same driver the screen was started with.
		shadowOf(driver).clickMenuItem(R.id.select);
		assertEquals(zebra, Pickers.result(pick, driver));
	}

	@Test
	public void smbPickerShowsTheErrorOfAHostThatRefuses() throws Exception {
		WindowsSharedPrinterPickerActivity.SearchResultContract contract = new WindowsSharedPrinterPickerActivity.SearchResultContract();
		Activity picker = Pickers.start(contract, null);
		// Waits for the initial browse to end before entering a host by hand.
		Pickers.waitFor("the network browsed", () -> !picker.findViewById(R.id.progress).isShown());

		shadowOf(picker).clickMenuItem(R.id.action_enter_host);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.host_input)).setText("127.0.0.1");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Polls until the title shows the typed host and its failure view is visible.
		Pickers.waitFor("the host's error shown", () -> "127.0.0.1".equals(picker.getTitle().toString())
				&& picker.findViewById(R.id.failed).isShown());
		assertEquals(picker.getString(R.string.smb_host_failed), ((TextView) picker.findViewById(R.id.title_text)).getText().toString());
		assertFalse(picker.findViewById(R.id.items_list).isShown());
	}

	@Test
	public void devicePickersShowThatNoPrinterIsThere() throws Exception {
		// Grants the Bluetooth and nearby Wi-Fi permissions and enables the shadow adapter before
		// any picker starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES);
		BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
		shadowOf(manager.getAdapter()).setEnabled(true);
		// Sets the Wi-Fi Direct discovery timeout to 1500, so that picker reaches its empty state
		// within the wait.
		for (ISettingsManager.Setting timeout : PrintersManager.getConfig().getSettingsByGroup("timeouts")) {
			if (timeout.getKey().equals("timeout_init_wifidirect_discover")) {
				timeout.setValue(1500);
			}
		}
		// All three pickers start at once and are then polled in turn for their empty views.
		Activity bluetooth = Pickers.start(new BluetoothPrinterPickerActivity.PickPrinterContract(), null);
		Activity usb = Pickers.start(new UsbPrinterPickerActivity.PickerContract(), null);
		Activity wifiDirect = Pickers.start(new WiFiDirectPrinterPickerActivity.PrinterPickContract(), null);

		Pickers.waitFor("no Bluetooth printer", () -> bluetooth.findViewById(R.id.empty).isShown());
		Pickers.waitFor("no USB printer", () -> usb.findViewById(R.id.empty_view).isShown());
		Pickers.waitFor("no Wi-Fi Direct printer", () -> wifiDirect.findViewById(R.id.empty).isShown());
	}

	@Test
	public void sharedPrinterPickerListsTheBusinessServerAndStopsAtItsFirstRequest() throws Exception {
		// SoapRequestBuilder's attribute names are left blank in the code, so the sign-in fails before anything is sent.
		String server = "http://127.0.0.1:1";
		// commit, not apply, so the settings are written before the picker reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("BusinessUsername", "ann")
				.putString("BusinessPassword", "secret").putString("BusinessServer", server).commit();
		Activity picker = Pickers.start(new PrintHandNetworkPrinterPickerActivity.HostPickerResultContract(), null);
		// The saved server shows as a row whose texts include its URL.
		Pickers.waitFor("the server listed", () -> row(picker, R.id.items, server) != null);

		row(picker, R.id.items, server).performClick();
		// Clicking the server asks for its printers, and the failure view with its message shows.
		Pickers.waitFor("its printers failed", () -> picker.findViewById(R.id.failed).isShown());
		assertEquals(picker.getString(R.string.shared_printers_host_failed), ((TextView) picker.findViewById(R.id.failed_text)).getText().toString());
	}

	/** The row of the list whose texts include text, or null. */
	private static View row(Activity activity, int list, String text) {
		// Only rows currently laid out are searched, and a missing list gives null instead of
		// failing.
		RecyclerView view = activity.findViewById(list);
		for (int i = 0; view != null && i < view.getChildCount(); i++) {
			if (AppStart.texts(view.getChildAt(i)).contains(text)) {
				return view.getChildAt(i);
			}
		}
		return null;
	}

	private static List<String> texts(Activity activity, int list) {
		RecyclerView view = activity.findViewById(list);
		List<String> texts = new ArrayList<String>();
		// The texts of all laid-out rows, in row order, are flattened into one list.
		for (int i = 0; i < view.getChildCount(); i++) {
			texts.addAll(AppStart.texts(view.getChildAt(i)));
		}
		return texts;
	}

	private static void type(Activity activity, int input, String text) {
		// input is the id of a TextInputLayout, and the text goes into its EditText.
		EditText field = ((TextInputLayout) activity.findViewById(input)).getEditText();
		field.setText(text);
	}

	private static String text(Activity activity, int input) {
		return ((TextInputLayout) activity.findViewById(input)).getEditText().getText().toString();
	}
}
