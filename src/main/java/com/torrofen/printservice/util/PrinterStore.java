/*
 * Persists printers through XmlStorage as two XML documents, one for the current printer and one
 * for the recent list. Each has a single root element whose child elements are printers written by
 * saveToElement and read back with the Printer(Element) constructor. importPrintersFromXml builds
 * both documents from an external XML file and overwrites the stored ones. A separate printer list
 * is read with Java object streams from a private app file, and the class also holds runtime
 * memory helpers and a host parser for connection strings. appContext is static shared state that
 * loadSpotInstalledPrinters dereferences directly, so it must be assigned before that call.
 */
package com.torrofen.printservice.util;

import android.content.Context;

import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.secure.XmlStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrinterStore {
	
	public static Context appContext;
	
	/**
	 * Writes a currentPrinter root with the printer as its only child. A null printer writes an
	 * empty root, which makes loadCurrentPrinter return null. The cast requires a Printer
	 * instance, and any failure, including a failed cast, is only printed, so callers never see an
	 * error.
	 */
	public static void saveCurrentPrinter (Printer2 currentPrinter) {
		try {
			Document doc = XmlHelper.newDocument();
			Element root = doc.createElement("currentPrinter");
			doc.appendChild(root);
			if (currentPrinter != null) ((Printer)currentPrinter).saveToElement(root);
			XmlStorage.saveDocument(appContext, doc, "currentPrinter");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the stored recent list with the given printers in iteration order, skipping null
	 * entries; failures are only printed.
	 */
	public static void saveRecentPrinters (LinkedList<Printer2> printers) {
		try {
			Document doc = XmlHelper.newDocument();
			Element root = doc.createElement("recentPrinters");
			doc.appendChild(root);
			for (Printer2 printer : printers) if (printer != null) ((Printer)printer).saveToElement(root);
			XmlStorage.saveDocument(appContext, doc, "recentPrinters");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty list when nothing has been saved, or when the document lacks exactly one
	 * recentPrinters element. Non-element children such as whitespace text are skipped. If
	 * building a printer throws, the printers read before it are still returned.
	 */
	public static LinkedList<Printer2> loadRecentPrinters () {
		LinkedList<Printer2> result = new LinkedList<Printer2>();
		try {
			Document doc = XmlStorage.loadDocument(appContext, "recentPrinters");
			NodeList list = doc.getElementsByTagName("recentPrinters");
			if (list.getLength() == 1) {
				list = list.item(0).getChildNodes();
				int count = list.getLength();
				for (int i=0; i<count; i++) {
					Node node = list.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						result.add(new Printer((Element)node));
					}
				}
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reads the stored current printer or returns null; if the root has several element children,
	 * the last one wins.
	 */
	public static Printer2 loadCurrentPrinter () {
		Printer2 result = null;
		try {
			Document doc = XmlStorage.loadDocument(appContext, "currentPrinter");
			NodeList list = doc.getElementsByTagName("currentPrinter");
			if (list.getLength() == 1) {
				list = list.item(0).getChildNodes();
				int count = list.getLength();
				for (int i=0; i<count; i++) {
					Node node = list.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						result = new Printer((Element)node);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// nothing saved yet
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Rebuilds both stored documents from the file's root children, so previously saved current
	 * and recent printers are replaced. An entry goes to the current document when its current
	 * child parses as true. Documents are saved only after the loop, so an error while reading
	 * entries leaves the stored ones unchanged, yet the input file is deleted in every case.
	 */
	public static void importPrintersFromXml(File file) {
		try {
			Document currentDoc = XmlHelper.newDocument();
			Element currentRoot = currentDoc.createElement("currentPrinter");
			currentDoc.appendChild(currentRoot);

			Document recentDoc = XmlHelper.newDocument();
			Element recentRoot = recentDoc.createElement("recentPrinters");
			recentDoc.appendChild(recentRoot);

			Document inputDoc = XmlHelper.parse(file);
			Element inputRoot = inputDoc.getDocumentElement();
			
			NodeList list = inputRoot.getChildNodes();
			for (int i=0; i<list.getLength(); i++) {
				Node element = list.item(i);
				if (element.getNodeType() == Node.ELEMENT_NODE) {
					String name = XmlHelper.getChildValue(element, "name");
					String model = XmlHelper.getChildValue(element, "model");
					String protocol = XmlHelper.getChildValue(element, "protocol").toUpperCase();
					String host = XmlHelper.getChildValue(element, "");
					String port = XmlHelper.getChildValue(element, "port");
					String queue = XmlHelper.getChildValue(element, "queue");
					String owner = XmlHelper.getChildValue(element, "owner");
					boolean isCurrent = Boolean.parseBoolean(XmlHelper.getChildValue(element, "current"));
					
					// The default id uses the node index i, which also counts text nodes, so with
					// whitespace between elements the second printer gets xml_printer3. Bluetooth
					// entries use the name instead, and the service type is appended afterwards.
					String tranportId = "xml_printer" + i + "";
					String filter1 = "bluetooth";
					if (filter1.equals(protocol.toLowerCase())) tranportId = name;
					// A queue such as lp becomes /lp, so it joins host and port as a path.
					if (queue.length() > 0 && !queue.startsWith("/")) queue = "/" + queue;
					
					String type = "";
					String connectionString = "";
					
					String filter = "RAW";
					String filter2 = "";
					// RAW maps to a pdl-datastream TCP type with the connection string
					// host:port/queue, so hostA, 9100 and /lp give hostA:9100/lp. Bluetooth uses
					// the host value alone.
					if (filter.equals(protocol)) {
						type = "._pdl-datastream._tcp.local.";
						connectionString = host + ":" + port + queue;
					} else if (filter2.equals(protocol)) {
						type = "._printer._tcp.local.";
						connectionString = host + ":" + port + queue;
					} else if (filter2.equals(protocol)) {
						type = "._ipp._tcp.local.";
						connectionString = host + ":" + port + queue;
					} else if (filter2.equals(protocol)) {
						type = "._canon-bjnp1._tcp.local.";
						connectionString = host + ":" + port + queue;
					} else if (filter2.equals(protocol)) {
						type = "._wprt._tcp.local.";
						connectionString = host + ":" + port + queue;
					} else if (filter1.equals(protocol.toLowerCase())) {
						type = "._pdl-datastream._bluetooth.local.";
						connectionString = host;
					}
					tranportId = tranportId + type;
					
					// Every entry marked current goes under the same root, and loadCurrentPrinter
					// keeps only the last of them.
					Element root = isCurrent ? currentRoot : recentRoot;
					Element printer = XmlHelper.appendElement(root, "printer");
	                XmlHelper.setChildValue(printer, "", tranportId);
	                XmlHelper.setChildValue(printer, "type", String.valueOf(7));
	                XmlHelper.setChildValue(printer, "title", name);
	                XmlHelper.setChildValue(printer, "model", model);
	                XmlHelper.setChildValue(printer, "owner.name", owner);
	                XmlHelper.setChildValue(printer, "transport_type.id", tranportId);
	                XmlHelper.setChildValue(printer, "transport_type.name", protocol);
	                XmlHelper.setChildValue(printer, "transport_type.connectionString", connectionString);
	                
				}
			}
			
			XmlStorage.saveDocument(appContext, currentDoc, "currentPrinter");
			XmlStorage.saveDocument(appContext, recentDoc, "recentPrinters");
		} catch (Exception e) {
			e.printStackTrace();
			PrintersManager.reportException(e);
		} finally {
			// Runs after success or failure, so the file is consumed even when the import fails.
			file.delete();
		}
	}
	
	/**
	 * Reads an int count followed by that many printers through Printer.readFromStream. A missing
	 * file or read error is printed, and the printers read so far are returned, possibly none.
	 */
	public static List<Printer2> loadSpotInstalledPrinters() {
		List<Printer2> printers = new ArrayList<Printer2>();
		try {
			FileInputStream fileIn = appContext.openFileInput("spotInstalledPrinters");
			ObjectInputStream objectStream = new ObjectInputStream(fileIn);
			int printersCount = objectStream.readInt();
			for (int i = 0; i < printersCount; i++) {
				printers.add(Printer.readFromStream(objectStream, appContext));
			}
			objectStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		return printers;
	}
	
	/**
	 * Found by reflection, so on runtimes without dalvik.system.VMRuntime the method does nothing.
	 * When the class is present, the value from getExternalBytesAllocated is passed to
	 * trackExternalFree. Missing methods or invocation errors are printed and reported, not
	 * thrown.
	 */
	public static void freeExternalMemory(){
		Class<?> vmRuntimeClass = null;
		try {
			vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}
		if (vmRuntimeClass != null) {
			try {
				Object vmRuntimeObject = vmRuntimeClass.getMethod("getRuntime").invoke(null);
				Object externalBytesAllocated = vmRuntimeClass.getMethod("getExternalBytesAllocated").invoke(vmRuntimeObject);
				vmRuntimeClass.getMethod("trackExternalFree", long.class).invoke(vmRuntimeObject, externalBytesAllocated);
			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportException(e);
			}
		}
	}
	
	/**
	 * Requests collection several ways: the VMRuntime soft-reference and finalization calls when
	 * reflection finds them, then Runtime and System collection with two 100 ms sleeps, so it
	 * blocks the caller for at least 200 ms.
	 */
	public static void forceGarbageCollection(){

		Class<?> vmRuntimeClass = null;
		try {
			vmRuntimeClass = Class.forName("dalvik.system.VMRuntime");
		} catch (ClassNotFoundException e) {
		}

		if (vmRuntimeClass != null) {
			
			try {
				
				Object vmRuntimeObject;
				vmRuntimeObject = vmRuntimeClass.getMethod("getRuntime").invoke(null);
				vmRuntimeClass.getMethod("gcSoftReferences").invoke(vmRuntimeObject);
				vmRuntimeClass.getMethod("runFinalizationSync").invoke(vmRuntimeObject);

			} catch (Exception e) {
				e.printStackTrace();
				PrintersManager.reportException(e);
			}
			
		}

		Runtime.getRuntime().gc();
		Runtime.getRuntime().runFinalization();

		try {
			Thread.sleep(100);
		} catch (Throwable ig) {
			ig.printStackTrace();
		}
		
		System.gc();
		
		try {
			Thread.sleep(100);
		} catch (Throwable ig) {
			ig.printStackTrace();
		}

		System.gc();
	}
	
	/*
	 * Extracts <host> from the following strings:
	 * tcp://<host>[:<port>][/path]
	 * tcp://[<ipv6>][:<port>][/path]
	 * sane://<host>
	 */
	public static String extractHost(String transportTypeConnectivity) {
		if (transportTypeConnectivity.startsWith("sane://")) {
			return SaneNative.extractIPfromSaneString(transportTypeConnectivity);
		}
		int hostStart = transportTypeConnectivity.indexOf("://[");
		int hostOffset = 4;
		if (hostStart < 0) {
			hostStart = transportTypeConnectivity.indexOf("://");
			hostOffset = 3;
		}
		int hostEnd = transportTypeConnectivity.indexOf("]", hostStart + hostOffset);
		if (hostEnd < 0) {
			hostEnd = transportTypeConnectivity.indexOf(":", hostStart + hostOffset);
		}
		if (hostEnd < 0) {
			hostEnd = transportTypeConnectivity.indexOf("/", hostStart + hostOffset);
		}
		if (hostEnd < 0) {
			hostEnd = transportTypeConnectivity.length();
		}
		return transportTypeConnectivity.substring(hostStart + hostOffset, hostEnd);
	}

	// Does nothing.
	public static void debugLog(String tag, String message) {
	}

}
