/*
 * Base for SANE option values that can render themselves as raw bytes.
 */
package com.torrofen.printservice.core.printerparameters;

public abstract class SaneOptionValue implements OptionValue {
	boolean enabled = true;

	abstract byte[] toBytes();

}
