/*
 * Network device that also matches on an exact, case-sensitive label string.
 */
package com.torrofen.printservice.device;

public class NamedDevice extends NetworkDevice {

	String label;

	public NamedDevice(String name, int kind, int flags, int port, String label) {
		super(name, kind, flags, port);
		this.label = label;
	}

	@Override
	boolean matchesDetails(NetworkDevice that) {
		// The cast holds because matches already checked that both objects have this class.
		return this.label.equals(((NamedDevice) that).label);
	}

	public String getLabel() {
		return this.label;
	}
}
