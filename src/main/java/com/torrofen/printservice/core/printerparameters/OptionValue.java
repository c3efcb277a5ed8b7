package com.torrofen.printservice.core.printerparameters;

/**
 * A value of a driver parameter (a printer option value or a scanner option value), as
 * PrinterDriver.getPrinterParameter returns it and setParameter takes it.
 */
public interface OptionValue extends com.torrofen.printservice.OptionValue {

	/**
	 * The value as text, the form numeric values are parsed from: the key.
	 */
	default String getStringValue() {
		return getKey();
	}

}
