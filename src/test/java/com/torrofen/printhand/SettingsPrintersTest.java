/*
 * Adds two Zebra printers to the shared printers manager, hosts the printers settings fragment in
 * a printer activity, and clicks its list rows in turn. Row 0 must start the options activity and
 * row 2 the printer activity. Row 1 must make the first printer current, which the test polls for
 * up to ten seconds instead of expecting it at once.
 */
package com.torrofen.printhand;

import android.widget.ListView;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.FragmentSettingsDetailsPrinters;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printservice.TestEngine;
import com.torrofen.printservice.core.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings pane listing the printers set up: the current one opens its options, another one
 * becomes current, the last row adds a printer.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPrintersTest {

	@Test
	public void printerRowsSelectOpenOptionsOrAddPrinter() throws Exception {
		AppStart.newProcess();
		Printer first = TestEngine.zebraPrinter(9);
		TestEngine.setUp(PrintHand.printersManager, first, "Zebra (CPCL)");
		Printer second = TestEngine.zebraPrinter(9);
		// Clearing the id list before adding a new id gives the second printer its own id, so the
		// list has two printer rows plus the add row, which makes the count of 3 below.
		second.id.clear();
		second.id.add("zq520-desk");
		TestEngine.setUp(PrintHand.printersManager, second, "Zebra (CPCL)");

		ActivityPrinter host = Robolectric.buildActivity(ActivityPrinter.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentSettingsDetailsPrinters()).commitNow();
		ListView list = (ListView) host.findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		// Each assertion reads the next started activity, so every click must be followed by its
		// own read, in this order.
		click(list, 0);
		assertEquals(ActivityOptions.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
		click(list, 2);
		assertEquals(ActivityPrinter.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

		// The loop calls AppStart.idle and sleeps 20 ms between checks, and gives up after 10 000
		// ms so that a failure ends at assertSame instead of hanging.
		click(list, 1);
		long end = System.currentTimeMillis() + 10000;
		while (PrintHand.printersManager.getCurrentPrinter() != first && System.currentTimeMillis() < end) {
			AppStart.idle();
			Thread.sleep(20);
		}
		assertSame(first, PrintHand.printersManager.getCurrentPrinter());
	}

	/**
	 * The row view is built by the adapter itself, and the position is passed as both position and
	 * id, which is all that performItemClick needs to reach the list's item click listener.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
