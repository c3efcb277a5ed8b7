package com.torrofen.printservice.core;

import android.content.Context;

import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PageRenderer;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.PrintProgressListener;
import com.torrofen.printservice.PrintableArea;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.Profile;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.core.driver.Driver;
import com.torrofen.printservice.core.driver.PrinterDriver;
import com.torrofen.printservice.core.printerparameters.PrinterOption;
import com.torrofen.printservice.core.scan.ScanListener2;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transporttype.BTTransportType;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.core.transporttype.TransportTypeIPP;
import com.torrofen.printservice.core.transporttype.TransportTypeLPD;
import com.torrofen.printservice.core.transporttype.TransportTypeN5;
import com.torrofen.printservice.core.transporttype.TransportTypePDF;
import com.torrofen.printservice.core.transporttype.TransportTypeRAW;
import com.torrofen.printservice.core.transporttype.TransportTypeSANE;
import com.torrofen.printservice.core.transporttype.TransportTypeSmb;
import com.torrofen.printservice.core.transporttype.TransportTypeStarMicronics;
import com.torrofen.printservice.core.transporttype.TransportTypeTPL;
import com.torrofen.printservice.core.transporttype.TransportTypeUsb;
import com.torrofen.printservice.util.PrinterStore;
import com.torrofen.printservice.util.User;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A printer as discovery finds it and the app keeps it: the ids it was found under, its names,
 * owner and capabilities (device-id keys such as MFG, MDL, usb_CMD, pdl), the transport types it
 * can be reached through, and the driver chosen for it.
 *
 * type tells how it was found: 0, 9 and 10 network (9 for SANE scanners), 2 cloud, 3 SMB share,
 * 7 imported from XML, 8 business, 12 Wi-Fi Direct; PrinterMatcher compares printers by it.
 */
public class Printer implements Printer2, Serializable {

	public int type;
	/**
	 * The ids the printer was discovered under, in discovery order; the first is its id.
	 */
	public LinkedHashSet<String> id = new LinkedHashSet<String>();
	public String title;
	public String model;
	public String description;
	public User owner;
	public Hashtable<String, String> capabilities;
	public boolean online;
	/**
	 * Transport types found for this printer; the chosen one is among them.
	 */
	public List<TransportType> listTransportTypes = new ArrayList<TransportType>();
	/**
	 * Transport types of other discoveries of the same printer.
	 */
	public List<TransportType> additionalTransportTypes = new ArrayList<TransportType>();
	/**
	 * The driver id and readable model name of the chosen driver, kept so the driver can be
	 * created again (DriverInstaller.findDriver).
	 */
	public String drv_name;
	public String drv_readable_name;

	private TransportType transportType;
	private transient PrinterDriver driver;
	private transient ContextType contextType;
	private List<Profile> profiles = new ArrayList<Profile>();
	/**
	 * Option values chosen by key, applied to the driver when it is set and kept up to date.
	 */
	private LinkedHashMap<String, String> optionKeys = new LinkedHashMap<String, String>();

	public Printer(int type) {
		this.type = type;
	}

	/**
	 * Reads a printer saved by saveToElement (or imported by PrinterStore.importPrintersFromXml).
	 */
	public Printer(Element element) {
		type = Integer.parseInt(XmlHelper.getChildValue(element, "type"));
		title = XmlHelper.getChildValue(element, "title");
		model = XmlHelper.getChildValue(element, "model");
		description = XmlHelper.getChildValue(element, "description");
		owner = new User();
		owner.name = XmlHelper.getChildValue(element, "owner.name");
		online = true;
		capabilities = new Hashtable<String, String>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			String text = node.getTextContent();
			if ("id".equals(node.getNodeName())) {
				id.add(text);
			} else if ("capability".equals(node.getNodeName())) {
				capabilities.put(((Element) node).getAttribute("key"), text);
			} else if ("option".equals(node.getNodeName())) {
				optionKeys.put(((Element) node).getAttribute("id"), text);
			}
		}
		String driverName = XmlHelper.getChildValue(element, "driver.name");
		drv_name = driverName.length() > 0 ? driverName : null;
		drv_readable_name = XmlHelper.getChildValue(element, "driver.model");
		TransportType transport = createTransportType(XmlHelper.getChildValue(element, "transport_type.name"),
				XmlHelper.getChildValue(element, "transport_type.id"),
				XmlHelper.getChildValue(element, "transport_type.connectionString"));
		if (transport != null) {
			setTransportType(transport);
		}
	}

	/**
	 * The transport types that can be rebuilt from their name, id and connection string alone.
	 */
	private static TransportType createTransportType(String name, String id, String connectionString) {
		if ("RAW".equals(name)) return new TransportTypeRAW(id, connectionString);
		if ("LPD".equals(name)) return new TransportTypeLPD(id, connectionString);
		if ("IPP".equals(name)) return new TransportTypeIPP(id, connectionString, null);
		if ("Bluetooth".equalsIgnoreCase(name)) return new BTTransportType(id, connectionString);
		if ("SMB".equals(name)) return new TransportTypeSmb(id, connectionString);
		if ("SANE".equals(name)) return new TransportTypeSANE(id, connectionString);
		if ("TPL".equals(name)) return new TransportTypeTPL(id, connectionString);
		if ("StarMicronics".equals(name)) return new TransportTypeStarMicronics(id, connectionString);
		if ("PDF".equals(name)) return new TransportTypePDF(id, connectionString);
		if ("USB".equals(name)) return new TransportTypeUsb(id, connectionString);
		return null;
	}

	/**
	 * Writes the printer as a "printer" child of root, in the form Printer(Element) reads.
	 */
	public void saveToElement(Element root) {
		Element printer = XmlHelper.appendElement(root, "printer");
		for (String printerId : id) {
			XmlHelper.appendElement(printer, "id").setTextContent(printerId);
		}
		XmlHelper.setChildValue(printer, "type", String.valueOf(type));
		XmlHelper.setChildValue(printer, "title", title);
		XmlHelper.setChildValue(printer, "model", model);
		if (description != null) XmlHelper.setChildValue(printer, "description", description);
		if (owner != null && owner.name != null) XmlHelper.setChildValue(printer, "owner.name", owner.name);
		if (transportType != null) {
			XmlHelper.setChildValue(printer, "transport_type.id", transportType.id);
			XmlHelper.setChildValue(printer, "transport_type.name", transportType.name);
			XmlHelper.setChildValue(printer, "transport_type.connectionString", transportType.connectionString);
		}
		if (drv_name != null) {
			XmlHelper.setChildValue(printer, "driver.name", drv_name);
			XmlHelper.setChildValue(printer, "driver.model", drv_readable_name);
		}
		if (capabilities != null) {
			for (Map.Entry<String, String> capability : capabilities.entrySet()) {
				Element element = XmlHelper.appendElement(printer, "capability");
				element.setAttribute("key", capability.getKey());
				element.setTextContent(capability.getValue());
			}
		}
		for (Map.Entry<String, String> option : optionKeys.entrySet()) {
			Element element = XmlHelper.appendElement(printer, "option");
			element.setAttribute("id", option.getKey());
			element.setTextContent(option.getValue());
		}
	}

	/**
	 * Reads one serialized printer; transport types that keep a Context get it back.
	 */
	public static Printer readFromStream(ObjectInputStream in, Context context) throws IOException, ClassNotFoundException {
		Printer printer = (Printer) in.readObject();
		List<TransportType> transports = new ArrayList<TransportType>(printer.listTransportTypes);
		transports.addAll(printer.additionalTransportTypes);
		for (TransportType transport : transports) {
			if (transport instanceof TransportTypeN5) {
				((TransportTypeN5) transport).context = context;
			}
		}
		return printer;
	}

	/**
	 * Fills a business printer from the service's printer element: attributes id, name, model,
	 * description and online.
	 */
	public void readFromXml(User user, Element element) {
		owner = user;
		id.add(element.getAttribute("id"));
		title = element.getAttribute("name");
		model = element.getAttribute("model");
		description = element.getAttribute("description");
		online = "true".equals(element.getAttribute("online"));
		capabilities = new Hashtable<String, String>();
	}

	/**
	 * The printer's own id, the first one it was found under.
	 */
	public String getPrinterId() {
		return id.isEmpty() ? null : id.iterator().next();
	}

	/**
	 * Adds a transport type the printer can be reached through; the first one becomes the chosen
	 * one.
	 */
	public void addTransportType(TransportType transport) {
		if (!listTransportTypes.contains(transport)) {
			listTransportTypes.add(transport);
		}
		if (transportType == null) {
			transportType = transport;
		}
	}

	/**
	 * Adds a transport type and chooses it.
	 */
	public void setTransportType(TransportType transport) {
		addTransportType(transport);
		transportType = transport;
	}

	public TransportType getTransportType() {
		return transportType;
	}

	/**
	 * The chosen transport type's name in lower case ("raw", "ipp", "bluetooth", ...), or null.
	 */
	public String getConnectionType() {
		return transportType == null ? null : transportType.name.toLowerCase();
	}

	/**
	 * The host of the chosen transport, or null when the printer has none.
	 */
	public String getIpAddress() {
		return transportType == null ? null : PrinterStore.extractHost(transportType.connectionString);
	}

	/**
	 * Sets the driver (a printer driver or a scanner driver) and applies the option values chosen
	 * earlier to it.
	 */
	public void setDriver(PrinterDriver driver) {
		this.driver = driver;
		drv_name = driver.getName();
		drv_readable_name = driver.getModel();
		if (driver instanceof Driver) {
			for (PrinterOption option : ((Driver) driver).getOptions()) {
				String key = optionKeys.get(option.getId());
				if (key == null) {
					continue;
				}
				for (OptionValue value : option.getValuesList()) {
					if (value.getKey().equals(key)) {
						try {
							option.setValue((com.torrofen.printservice.core.printerparameters.OptionValue) value, false);
						} catch (Exception e) {
							PrintersManager.reportException(e);
						}
					}
				}
			}
		}
	}

	public PrinterDriver getDriver() {
		return driver;
	}

	/**
	 * The scanner options of a scanner driver; none for a printer driver or without a driver.
	 */
	public List<ScanListener2> getScanOptions() {
		return driver == null ? new ArrayList<ScanListener2>() : driver.getScanOptions();
	}

	/**
	 * The value of a driver parameter by its option id.
	 */
	public com.torrofen.printservice.core.printerparameters.OptionValue getOptionValueById(String optionId) {
		return driver == null ? null : driver.getPrinterParameter(optionId);
	}

	public boolean setOptionValueById(String optionId, com.torrofen.printservice.core.printerparameters.OptionValue value) throws Exception {
		if (driver == null || !driver.setParameter(optionId, value)) {
			return false;
		}
		optionKeys.put(optionId, value.getKey());
		return true;
	}

	@Override
	public void setContextType(ContextType contextType) {
		this.contextType = contextType;
	}

	@Override
	public String getId() {
		return getPrinterId();
	}

	/**
	 * The readable name of the chosen driver.
	 */
	@Override
	public String getSpotId() {
		return drv_readable_name;
	}

	@Override
	public String getName() {
		return title;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getModel() {
		return model;
	}

	@Override
	public List<Profile> getProfiles() {
		return profiles;
	}

	/**
	 * The owner's name: the host, account or service the printer was found through.
	 */
	@Override
	public String getAddress() {
		return owner == null ? null : owner.name;
	}

	/**
	 * The page geometry of the driver, or null without a printer driver.
	 */
	@Override
	public PrintableArea getPrintableArea() {
		return driver instanceof Driver ? ((Driver) driver).getSettings() : null;
	}

	/**
	 * The transport types, the chosen one's list first.
	 */
	@Override
	public List<Group> getGroups() {
		List<Group> groups = new ArrayList<Group>(listTransportTypes);
		groups.addAll(additionalTransportTypes);
		return groups;
	}

	@Override
	public List<Option> getOptions() {
		List<Option> options = new ArrayList<Option>();
		if (driver instanceof Driver) {
			options.addAll(((Driver) driver).getOptions());
		}
		return options;
	}

	@Override
	public List<OptionValue> getOptionValues(Option option) {
		return option.getValuesList();
	}

	/**
	 * Chooses a value of one of the driver's options; the choice is kept with the printer.
	 */
	@Override
	public boolean setOption(Option option, OptionValue optionValue) throws Exception {
		if (!(driver instanceof Driver)) {
			return false;
		}
		boolean set = driver.setParameter(option.getId(), (com.torrofen.printservice.core.printerparameters.OptionValue) optionValue);
		if (set) {
			optionKeys.put(option.getId(), optionValue.getKey());
		}
		return set;
	}

	@Override
	public OptionValue getOptionValue(Option option) {
		return option.getValue();
	}

	/**
	 * Chooses a profile by its id and takes over its option values.
	 */
	@Override
	public void setProfile(String profileId) {
		for (Profile profile : profiles) {
			if (String.valueOf(profile.getId()).equals(profileId)) {
				for (Option option : profile.getPrinterOptions()) {
					if (option.getValue() == null) {
						continue;
					}
					try {
						for (Option own : getOptions()) {
							if (own.getId().equals(option.getId())) {
								setOption(own, option.getValue());
							}
						}
					} catch (Exception e) {
						PrintersManager.reportException(e);
					}
				}
				return;
			}
		}
	}

	/**
	 * Sets a custom paper size in points; 0, 0 goes back to the chosen paper.
	 */
	@Override
	public void setSize(int width, int height) {
		if (driver instanceof Driver) {
			((Driver) driver).setPaperSize(width, height);
		}
	}

	/**
	 * Gives a roll or custom paper the size of a whole document, measured in pixels at dpi.
	 */
	public void setCustomPaperSize(int height, int width, int dpi) {
		setSize(width * 72 / dpi, height * 72 / dpi);
	}

	/**
	 * Checks that the printer can take a job now: connects through the chosen transport on a
	 * thread of its own and reports the result to callback.
	 */
	@Override
	public void checkPrintJob(final int printJobId, final PrintCallback callback) {
		new Thread("check print job " + printJobId) {
			@Override
			public void run() {
				callback.onStart();
				Result result = Result.OK;
				try {
					TransportBase transport = driver.getTransport();
					transport.connect();
					String error;
					try {
						error = transport.checkError();
					} finally {
						transport.disconnect();
					}
					if (error != null) {
						result = Result.PRINTING_ERROR;
						ResultType resultType = ResultType.ERROR_TRANSPORT;
						resultType.setMessage(error);
						result.setType(resultType);
					}
				} catch (Exception e) {
					result = Result.PRINTING_ERROR;
					ResultType resultType = ResultType.ERROR_PRINTER_OFF_NETWORK_UNREACHABLE;
					resultType.setMessage(e.getMessage());
					result.setType(resultType);
				}
				callback.onFinish(result);
			}
		}.start();
	}

	@Override
	public int getType() {
		return type;
	}

	/**
	 * Prints the pages on a thread named after the job, so callers on the main thread are not
	 * blocked; the listener hears the course of the job.
	 */
	@Override
	public void print(String name, final Vector<PageRenderer> jobDocuments, final int copies, final PrintProgressListener printProgressListener) {
		if (!(driver instanceof Driver)) {
			Result result = Result.PRINTING_ERROR;
			ResultType resultType = ResultType.ERROR_PRINTER_UNSUPPORTED;
			resultType.setMessage(model);
			result.setType(resultType);
			printProgressListener.finish(result, jobDocuments.size(), 0);
			return;
		}
		final Driver printDriver = (Driver) driver;
		new Thread(name) {
			@Override
			public void run() {
				printDriver.print(jobDocuments, copies, printProgressListener);
			}
		}.start();
	}

}
