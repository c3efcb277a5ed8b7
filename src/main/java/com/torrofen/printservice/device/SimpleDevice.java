/*
 * Concrete identity with no network details, compared only by name, kind and flags.
 */
package com.torrofen.printservice.device;

public final class SimpleDevice extends DeviceIdentity {

	public SimpleDevice(String name, int kind, int flags) {
		super(name, kind, flags);
	}
}
