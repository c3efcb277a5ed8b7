/*
 * Network device that also matches on the contents of the byte array it was given.
 */
package com.torrofen.printservice.device;

public class RawDevice extends NetworkDevice {
	byte[] data;

	public RawDevice(String name, int kind, int flags, int port, byte[] data) {
		super(name, kind, flags, port);
		this.data = data;
	}

	@Override
	boolean matchesDetails(NetworkDevice that) {
		RawDevice that2 = (RawDevice) that;

		byte[] otherData = that2.data;
		int i;
		// Different lengths never match; otherwise the bytes are compared from last to first.
		if (otherData.length != this.data.length) {
			return false;
		} else {
			i = this.data.length;
		}

		while (i > 0) {
			i -= 1;
			if (otherData[i] != this.data[i])
				return false;
		}

		return true;
	}

	public byte[] getData() {
		return this.data;
	}
}
