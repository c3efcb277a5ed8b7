package com.torrofen.printservice.discover;

import android.content.Context;

import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterSelectionListener;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeComparator;
import com.torrofen.printservice.util.PrinterMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Finds the printers of the local network: runs the network discoveries for at most timeout ms
 * and merges what they report, so a printer reached over several protocols or addresses is one
 * Printer whose transport types are sorted best first.
 *
 * listener hears onSpotSelected with the service name when the run starts, onPrinterSelected with
 * the merged printer each time a discovery reports one, and onSpotChanged with the service name
 * when the run is over.
 */
public class PrinterDiscovery extends DiscoverTask implements PrinterSelectionListener {

	private final String serviceName;
	private final PrinterSelectionListener listener;
	private final boolean ipv4;
	private final boolean ipv6;
	private final List<NetworkDiscovery> discoveries = new ArrayList<NetworkDiscovery>();
	/**
	 * Class names of the discoveries still running.
	 */
	private final List<String> running = new ArrayList<String>();
	private final List<Printer> printers = new ArrayList<Printer>();
	private boolean stopped = false;

	/**
	 * ipv4 and ipv6 choose the address families scanned; filter, when set, limits the run to the
	 * printer ids in it.
	 */
	public PrinterDiscovery(Context context, int timeout, String serviceName, PrinterSelectionListener listener,
			Set<String> filter, boolean ipv4, boolean ipv6) {
		super(context, timeout, serviceName, filter);
		this.serviceName = serviceName;
		this.listener = listener;
		this.ipv4 = ipv4;
		this.ipv6 = ipv6;
	}

	@Override
	public void run() {
		super.run();
		listener.onSpotSelected(serviceName);

		SnmpNetworkDiscovery snmp = new SnmpNetworkDiscovery(context, timeout, serviceName, this, filter);
		snmp.setAddressFamilies(ipv4, ipv6);
		synchronized (running) {
			if (!stopped) {
				discoveries.add(snmp);
				running.add(snmp.getClass().getName());
				snmp.start();
			}
		}

		long start = System.currentTimeMillis();
		synchronized (running) {
			while (!stopped && !running.isEmpty()) {
				long left = timeout - (System.currentTimeMillis() - start);
				if (left <= 0) {
					break;
				}
				try {
					running.wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
		}

		for (NetworkDiscovery discovery : discoveries) {
			if (discovery.isAlive()) {
				discovery.destroy();
			}
		}
		for (NetworkDiscovery discovery : discoveries) {
			try {
				discovery.join(1000);
			} catch (InterruptedException e) {
				break;
			}
		}

		listener.onSpotChanged(serviceName);
	}

	@Override
	public void destroy() {
		synchronized (running) {
			stopped = true;
			running.notifyAll();
		}
		super.destroy();
	}

	/**
	 * The printers found in this run, merged.
	 */
	public List<Printer> getPrinters() {
		synchronized (printers) {
			return new ArrayList<Printer>(printers);
		}
	}

	/**
	 * A discovery started.
	 */
	@Override
	public void onSpotSelected(String discoveryName) {
	}

	/**
	 * A discovery found a printer: it joins the printer already found that PrinterMatcher takes
	 * for the same one, or is added.
	 */
	@Override
	public void onPrinterSelected(Printer2 found) {
		Printer printer = (Printer) found;
		Printer merged = null;
		synchronized (printers) {
			for (Printer known : printers) {
				if (PrinterMatcher.isSamePrinter(known, printer)) {
					merged = known;
					break;
				}
			}
			if (merged == null) {
				printers.add(printer);
				merged = printer;
			} else {
				merged.id.addAll(printer.id);
				for (TransportType transport : printer.listTransportTypes) {
					if (!merged.listTransportTypes.contains(transport)) {
						merged.listTransportTypes.add(transport);
					}
				}
				Collections.sort(merged.listTransportTypes, new TransportTypeComparator());
				merged.setTransportType(merged.listTransportTypes.get(0));
				if (merged.capabilities != null && printer.capabilities != null) {
					for (String key : printer.capabilities.keySet()) {
						if (!merged.capabilities.containsKey(key)) {
							merged.capabilities.put(key, printer.capabilities.get(key));
						}
					}
				}
			}
			// reported under the lock, so the listener sees the merges one at a time
			listener.onPrinterSelected(merged);
		}
	}

	/**
	 * A discovery ended.
	 */
	@Override
	public void onSpotChanged(String discoveryName) {
		synchronized (running) {
			running.remove(discoveryName);
			running.notifyAll();
		}
	}

}
