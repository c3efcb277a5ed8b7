/*
 * Is told when a printer is chosen, and when a spot changes or is selected.
 */
package com.torrofen.printservice;

public interface PrinterSelectionListener {
	
	public void onPrinterSelected(Printer2 printer);
	
	public void onSpotChanged(String spotId);

	public void onSpotSelected(String spotId);
}
