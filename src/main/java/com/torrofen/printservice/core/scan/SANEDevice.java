package com.torrofen.printservice.core.scan;

/**
 * A scanner found by the native SANE discovery, which fills the fields from the SANE_Device
 * record and passes it to SaneNative.getDevicesCallback.
 */
public class SANEDevice {
	/**
	 * The SANE device name, which SaneNative.open takes.
	 */
	public String name;
	public String vendor;
	public String model;
}
