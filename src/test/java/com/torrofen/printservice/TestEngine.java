package com.torrofen.printservice;

import com.torrofen.printhandutils.settings.SettingsResolver;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.util.User;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The engine as the app gets it (PrintingService.getInstance), with settings that keep network
 * discovery on loopback (no broadcast to other interfaces, no IPv6 multicast) and short. Every
 * test that needs the engine gets it here, since the first call's settings hold for the process.
 */
public final class TestEngine {

	static final SettingsResolver LOOPBACK = new SettingsResolver() {
		@Override
		public Object resolve(String key, Object value) {
			if ("discover_address".equals(key)) return "127.0.0.1";
			if ("discover_ipv6".equals(key)) return false;
			if ("timeout_discover".equals(key)) return 2500;
			if ("timeout_raw".equals(key)) return 5000;
			return value;
		}
	};

	static PrintersManager get() {
		return PrintingService.getInstance(RuntimeEnvironment.getApplication(), new ErrorHandler() {
			@Override
			public void onError(Throwable e) {
				e.printStackTrace();
			}

			@Override
			public void onError(Throwable e, String message) {
				e.printStackTrace();
			}
		}, LOOPBACK);
	}

	/**
	 * A Zebra ZQ520 reached by RAW on loopback, as SNMP discovery reports it (see
	 * EngineJobsTest.discoversPrinterAnsweringOnLoopback).
	 */
	public static Printer zebraPrinter(int port) {
		Printer printer = new Printer(0);
		String id = "snmp_zq520-lab._pdl-datastream._tcp.local.";
		printer.id.add(id);
		printer.title = "Zebra ZQ520";
		printer.model = "Zebra ZQ520";
		printer.description = "127.0.0.1";
		printer.owner = new User();
		printer.owner.name = "zq520-lab";
		printer.online = true;
		printer.capabilities = new Hashtable<String, String>();
		printer.capabilities.put("usb_MFG", "Zebra");
		printer.capabilities.put("usb_MDL", "ZQ520");
		printer.capabilities.put("usb_CMD", "CPCL");
		printer.setTransportType(new TransportTypeRAW(id, "pdl://127.0.0.1:" + port));
		return printer;
	}

	/**
	 * Makes printer the current printer of manager, with the driver loadGroups offers under label
	 * for its transport; gives the setup's result.
	 */
	public static Result setUp(PrintersManager manager, final Printer printer, String label) throws InterruptedException {
		final List<Selectable> drivers = new ArrayList<Selectable>();
		final CountDownLatch loaded = new CountDownLatch(1);
		manager.loadGroups(printer, new GroupCallback() {
			@Override
			public void onLoad() {
			}

			@Override
			public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups) {
				drivers.addAll(groups.get(printer.getTransportType()));
				loaded.countDown();
			}
		});
		await(loaded);
		Selectable driver = null;
		for (Selectable candidate : drivers) {
			if (candidate.getLabel().equals(label)) {
				driver = candidate;
			}
		}
		final Result[] result = new Result[1];
		final CountDownLatch setUp = new CountDownLatch(1);
		manager.setupPrinter(printer, driver, printer.getTransportType(), false, new PrintCallback() {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress) {
			}

			@Override
			public void onFinish(Result finished) {
				result[0] = finished;
				setUp.countDown();
			}
		});
		await(setUp);
		assertEquals(printer, manager.getCurrentPrinter());
		return result[0];
	}

	static void await(CountDownLatch latch) throws InterruptedException {
		assertTrue("timed out", latch.await(20, TimeUnit.SECONDS));
	}

	private TestEngine() {
	}
}
