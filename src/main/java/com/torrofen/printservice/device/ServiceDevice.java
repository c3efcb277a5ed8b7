/*
 * Network device carrying two integer codes, an index and a description text, all four of which
 * must be equal for two such devices to match.
 */
package com.torrofen.printservice.device;

public class ServiceDevice extends NetworkDevice {

	int firstCode;

	int index;

	String text;

	int secondCode;

	public ServiceDevice(String name, int kind, int flags, int port,
			int firstCode, int secondCode, int index, String description) {
		super(name, kind, flags, port);
		this.firstCode = firstCode;
		this.secondCode = secondCode;
		this.index = index;
		// The description argument is kept as text, the field that matchesDetails and getText use.
		this.text = description;
	}

	@Override
	boolean matchesDetails(NetworkDevice that) {
		ServiceDevice other = (ServiceDevice) that;
		return this.firstCode == other.firstCode
				&& this.secondCode == other.secondCode
				&& this.index == other.index && this.text.equals(other.text);
	}

	public String getText() {
		return this.text;
	}

	public int getIndex() {
		return this.index;
	}
}
