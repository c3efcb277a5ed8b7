package com.torrofen.printservice.core.transporttype;

import com.torrofen.printservice.PrintersManager;
import com.torrofen.printservice.core.transport.TransportBase;
import com.torrofen.printservice.core.transport.UsbTransport;

/**
 * A printer on the USB host port. host is "usb://device|interface|bulk out endpoint|bulk in
 * endpoint" (-1 without one), the form UsbTransport reads; the id carries "vendor_product" so
 * UsbTransport finds the device again under a new device name.
 */
public class TransportTypeUsb extends TransportType {

	public TransportTypeUsb(String name, String host) {
		super(name, host);
		this.name = "USB";
	}

	@Override
	public TransportBase createTransport() {
		return new UsbTransport(id, connectionString, PrintersManager.context);
	}

}
