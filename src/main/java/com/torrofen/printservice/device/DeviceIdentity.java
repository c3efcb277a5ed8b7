/*
 * Holds a device's name, kind and flag bits; equality and hashing use name, kind and flags,
 * ignoring enabled and the lowercase name.
 */
package com.torrofen.printservice.device;

public class DeviceIdentity {

	boolean enabled;

	int flags;

	int kind;

	String lower_name;

	String name;

	DeviceIdentity(String name, int kind, int flags) {
		this.lower_name = name.toLowerCase();
		this.name = name;
		this.kind = kind;
		// The low 15 bits become flags and bit 15 becomes enabled: 0x8003 gives flags 3 and
		// enabled true.
		this.flags = flags & 0x7fff;
		this.enabled = (0x8000 & flags) != 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o != null && o.getClass() == this.getClass()) {
			DeviceIdentity that = (DeviceIdentity) o;
			return this.name.equals(that.name) && this.kind == that.kind
					&& this.flags == that.flags;
		}
		return false;
	}

	public String getName() {
		return this.name;
	}

	public int getKind() {
		return this.kind;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode() + this.kind + this.flags;
	}
}
