/*
 * Connects the app's PrintersManager to Android's printer discovery framework. Printers found by
 * the manager arrive through discoveryCallback and are posted to messageHandler. There they are
 * turned into PrinterInfo entries and recorded in knownPrinters, keyed by a PrinterId generated
 * from the printer's name. When the framework tracks a printer that has no options yet, the
 * session launches a setup activity; the "printer_setup" broadcast then reports the configured
 * printer with capabilities. The receiver is registered in the constructor and unregistered in
 * onDestroy.
 */
package com.torrofen.printhand.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultCallback;
import com.torrofen.printservice.core.printerparameters.Paper;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PrintHandDiscoverySession extends PrinterDiscoverySession {
	
	private PrintService printService;
	private PrintersManager printersManager;
	/**
	 * Because ids come from names, two printers with the same name share one entry, and the last
	 * one seen wins.
	 */
	private HashMap<PrinterId, Printer2> knownPrinters;
	
	/**
	 * Reports the manager's current printer with full capabilities once setup broadcasts
	 * "printer_setup", which completes the path started by launchSetup.
	 */
	private final BroadcastReceiver setupReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("printer_setup".equals(action)) {
				Printer2 printer = printersManager.getCurrentPrinter();
				if (printer != null) {
					PrinterId id = printService.generatePrinterId(printer.getName());
					knownPrinters.put(id, printer);
					addPrinterInfo(id, printer, true);
				}
			}			
		}
	};

	/**
	 * The receiver is live from this point on, so onDestroy must run to remove it. The manager is
	 * read once from PrintHand.printersManager.
	 */
	public PrintHandDiscoverySession(PrintService service) {
		super();
		knownPrinters = new HashMap<PrinterId, Printer2>();
		printService = service;
		printService.registerReceiver(setupReceiver, new IntentFilter("printer_setup"));	
		printersManager = PrintHand.printersManager;
	}

	@Override
	public void onDestroy() {
		try {
			// Android throws IllegalArgumentException for a receiver that is not registered, so a
			// repeated destroy only prints a trace.
			printService.unregisterReceiver(setupReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
		// Recent and current printers are reported first. Any running discovery is stopped before
		// network, Bluetooth and USB scans start, and all three scans report to the same callback.
		sendPrinterList();
		printersManager.stopDiscovery();
		printersManager.stopDeviceDiscovery();
		printersManager.discoverNetworkPrinters(discoveryCallback);
		printersManager.discoverBluetoothPrinters(discoveryCallback);
		printersManager.discoverUsbPrinters(discoveryCallback);
	}

	@Override
	public void onStartPrinterStateTracking(PrinterId printerId) {
		// Ids that this session never recorded are ignored.
		Printer2 targetPrinter = knownPrinters.get(printerId);
		if (targetPrinter != null) {
			Printer2 currentPrinter = printersManager.getCurrentPrinter();
			// A printer is reported with capabilities only if it is the current printer and has a
			// non-empty option list. Otherwise it is shown without capabilities, and setup is
			// launched so that setupReceiver can report it later.
			if (currentPrinter != null && currentPrinter.equals(targetPrinter) && 
					currentPrinter.getOptions() != null && !currentPrinter.getOptions().isEmpty()) {
				addPrinterInfo(printerId, currentPrinter, true);
			} else {
				addPrinterInfo(printerId, targetPrinter, false);
				launchSetup(printerId, targetPrinter);
			}
		}
	}
	
	@Override
	public void onStopPrinterStateTracking(PrinterId printerId) {
		
	}

	@Override
	public void onStopPrinterDiscovery() {
		printersManager.stopDiscovery();
		printersManager.stopDeviceDiscovery();
	}

	/**
	 * Only the manager's current printer gets capabilities here; other known ids are re-reported
	 * as name and status only.
	 */
	@Override
	public void onValidatePrinters(List<PrinterId> printerIds) {
		Printer2 currentPrinter = printersManager.getCurrentPrinter();
		for (PrinterId printerId : printerIds) {
			Printer2 printer = knownPrinters.get(printerId);
			if (printer != null) {
				if (printer.equals(currentPrinter)) {
					addPrinterInfo(printerId, currentPrinter, true);
				} else {
					addPrinterInfo(printerId, printer, false);
				}
			}
		}
	}
	
	/**
	 * Start and result events are ignored. Found lists are posted as a what=0 message so that
	 * PrinterInfo building and knownPrinters updates run on the handler's thread.
	 */
	private ResultCallback discoveryCallback = new ResultCallback() {
		
		@Override
		public void onStart() {}
		
		@Override
		public void onResult(Result result) {}
		
		@Override
		public void onPrintersFound(List<Printer2> printers) {
			Message.obtain(messageHandler, 0, printers).sendToTarget();
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the session.
	 */
	private Handler messageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			@SuppressWarnings("unchecked")
			List<PrinterInfo> result = new ArrayList<PrinterInfo>();
			// The loop iterates over a fresh copy of the list carried in msg.obj.
			List<Printer2> printers = new ArrayList<Printer2>();
			printers.addAll((List<Printer2>)msg.obj);
			for (Printer2 printer : printers) {
				PrinterId printerId = printService.generatePrinterId(printer.getName());
				// A new PrinterInfo is only built for names not seen before; known names just
				// refresh their map entry. For example, if a recent printer "A" is found again by
				// a network scan, nothing is added for it, but the map now holds the scan's
				// object.
				if (! knownPrinters.containsKey(printerId)) {
					String interfaceName = null;
					// Types 0, 5, 6, 7, 9 and 10 get the prnt_wifi label, type 1 gets
					// prnt_bluetooth, and type 4 gets prnt_usb.
					if (
							printer.getType() == 0 
							|| printer.getType() == 9
							|| printer.getType() == 10 
							|| printer.getType() == 5
							|| printer.getType() == 6
							|| printer.getType() == 7
						) 
					{
						interfaceName = printService.getString(R.string.prnt_wifi);
					} else if (printer.getType() == 1) {
						interfaceName = printService.getString(R.string.prnt_bluetooth);
					} else if (printer.getType() == 4) {
						interfaceName = printService.getString(R.string.prnt_usb);
					}
					PrinterInfo printerInfo = new PrinterInfo.Builder(printerId, printer.getName() + " (" + interfaceName + ")", PrinterInfo.STATUS_IDLE).build();
					result.add(printerInfo);
				}
				knownPrinters.put(printerId, printer);
			}
			// All new entries go to the framework in a single call, and the list may be empty.
			addPrinters(result);
		};
		
	};
	
	/**
	 * The printer is handed to the setup screen through the static ActivityPrinter.printerManager.
	 * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service context.
	 */
	private void launchSetup(PrinterId printerId, Printer2 printer) {
		ActivityPrinter.printerManager = printer;
		Intent intent = new Intent("com.torrofen.printhand.action.setup.printer.from.service");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		printService.startActivity(intent);
	};
	
	/**
	 * The current printer is appended so that it is shown even when it is not in the recent list.
	 * It goes through the same handler path, so a name already present collapses into one entry.
	 */
	private void sendPrinterList() {
		List<Printer2> supportedPrinters = printersManager.getRecentPrinters();
		Printer2 currentPrinter = printersManager.getCurrentPrinter();
		if (currentPrinter != null) {
			supportedPrinters.add(currentPrinter);
		}
		Message.obtain(messageHandler, 0, supportedPrinters).sendToTarget();
	};
	
	/**
	 * Sends one PrinterInfo labelled "name (connection)". When useExtendedInfo is set,
	 * capabilities are built from the first option whose id contains "paper".
	 */
	private void addPrinterInfo(PrinterId printerId, Printer2 printer, boolean useExtendedInfo) {
		
		String connectionType = null;
		if (
				printer.getType() == 0 
				|| printer.getType() == 9
				|| printer.getType() == 10 
				|| printer.getType() == 5
				|| printer.getType() == 6
				|| printer.getType() == 7
			) 
		{
			connectionType = printService.getString(R.string.prnt_wifi);
		} else if (printer.getType() == 1) {
			connectionType = printService.getString(R.string.prnt_bluetooth);
		} else if (printer.getType() == 4) {
			connectionType = printService.getString(R.string.prnt_usb);
		}
		
		PrinterInfo.Builder infoBuilder = new PrinterInfo.Builder(printerId, printer.getName() + " (" + connectionType + ")", 
				PrinterInfo.STATUS_IDLE);
		
		if (useExtendedInfo) {
			PrinterCapabilitiesInfo.Builder capsBuilder = new PrinterCapabilitiesInfo.Builder(printerId);
			List<Option> options = printer.getOptions();
			if (options == null) {
				options = new ArrayList<Option>();
			}
			List<PrintAttributes.MediaSize> sizes = new ArrayList<PrintAttributes.MediaSize>();
			int defaultIndex = 0;
			for (Option option : options) {
				if (!option.getId().contains("paper")) {
					continue;
				}
				OptionValue defaultValue = printer.getOptionValue(option);
				List<OptionValue> papers = printer.getOptionValues(option);
				for (OptionValue value : papers) {
					// The cast assumes that every value of a paper option is a Paper.
					Paper paper = (Paper)value;
					String id = paper.getKey();
					String label = paper.getLabel();
					int width = paper.width;
					int height = paper.height;
					// Skipped entries do not shift defaultIndex, because the index is taken as
					// sizes.size() just before the add.
					if (id == null || id.length() <= 0 || label == null || label.length() <= 0 || width <= 0 || height <= 0) {
						continue;
					}
					// paper size is given in points, media size in mils
					PrintAttributes.MediaSize size = new PrintAttributes.MediaSize(id, label, width * 1000 / 72, height * 1000 / 72);
					// The size whose key matches the printer's current option value becomes the
					// default; otherwise the first size is the default.
					if (defaultValue != null && id.equals(defaultValue.getKey())) {
						defaultIndex = sizes.size();
					}
					sizes.add(size);
				}
				// Only the first paper option is read; any later ones are ignored.
				break;
			}
			// If no key matches the current value, index 0 stays the default.
			for (int i = 0; i < sizes.size(); i++) {
				capsBuilder.addMediaSize(sizes.get(i), i == defaultIndex);
			}
			
			// Resolution, color modes and margins are fixed for every printer: 300 dpi, color as
			// default with monochrome offered, and no minimum margins.
			PrintAttributes.Resolution res = new PrintAttributes.Resolution("default", "default", 300, 300);
			capsBuilder.addResolution(res, true);
			capsBuilder.setColorModes(PrintAttributes.COLOR_MODE_COLOR | PrintAttributes.COLOR_MODE_MONOCHROME, 
					PrintAttributes.COLOR_MODE_COLOR);
			capsBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);
			
			// The framework's capabilities builder needs at least one media size, so a printer
			// with no usable paper is sent without capabilities.
			if (!sizes.isEmpty()) {
				PrinterCapabilitiesInfo caps = capsBuilder.build();
				
				infoBuilder.setCapabilities(caps);
			}
		}
		
		List<PrinterInfo> result = new ArrayList<PrinterInfo>();
		result.add(infoBuilder.build());
		
		addPrinters(result);
	}
	
}
