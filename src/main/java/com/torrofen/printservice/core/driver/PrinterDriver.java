package com.torrofen.printservice.core.driver;

import com.torrofen.printservice.core.printerparameters.OptionValue;
import com.torrofen.printservice.core.scan.ScanListener;
import com.torrofen.printservice.core.scan.ScanListener2;
import com.torrofen.printservice.core.transport.TransportBase;

import java.util.List;

/**
 * Base for device drivers: subclasses supply parameters, identity and scanning, while the
 * transport they talk through is kept here.
 */
public abstract class PrinterDriver {

	/**
	 * Stays null until setTransport is called; subclasses read the device URI from it, so it must
	 * be set before any device call.
	 */
	protected TransportBase transport;

	/**
	 * Set transport.
	 * @param transport Transport.
	 */
	public void setTransport(TransportBase transport) {
		this.transport = transport;
	}

	/**
	 * Get transport.
	 * @return Transport.
	 */
	public TransportBase getTransport() {
		return transport;
	}

	/**
	 * Get printer parameter value.
	 * @param optionKey Option key.
	 * @return Option value.
	 */
	public abstract OptionValue getPrinterParameter(String optionKey);

	/**
	 * Set printer parameter value.
	 * @param optionKey Option key.
	 * @param value Option value.
	 */
	public abstract boolean setParameter(String optionKey, OptionValue value)
			throws Exception;

	/**
	 * Is printer ready.
	 * @return Ready status.
	 */
	public abstract boolean isReady();

	/**
	 * Return printer name.
	 * @return Printer name.
	 */
	public abstract String getName();

	/**
	 * Return printer model.
	 */
	public abstract String getModel();

	/**
	 * Return connection string.
	 */
	public abstract String getConnectionString();


	/**
	 * Scan entry points: startScan and startPreview write into the given files, while
	 * getScanOptions lists the options that can be set.
	 */
	public abstract boolean startScan(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed);
	public abstract boolean startPreview(ScanListener scanListener, String[] fileNames, int previewWidthDef, int previewHeightDef, boolean flatbed);
	public abstract List<ScanListener2> getScanOptions();
	public abstract void stopScan();

}
