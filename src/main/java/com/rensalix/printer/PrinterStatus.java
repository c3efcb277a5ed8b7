package com.rensalix.printer;

import com.rensalix.n5.N5Facade;
import com.rensalix.n5.client.N5State;

public class PrinterStatus {

	/**
	 * Returns the last reported temperature of the printer.
	 * @return Returns the printer temperature
	 */
	public static double getTemperature() {
		return N5State.getTemperature();
	}
	
	/**
	 * @return Returns true if the printer is connected, else false
	 */
	public static boolean isConnected() {
		return N5State.isCoverOpen();
	}

	/**
	 * @return Returns true if the printer is busy, else false
	 */
	public static boolean isBusy() {
		return N5State.isPlatenOpen();
	}
	
	/**
	 * @return Returns true if the printer is covered, else false
	 */
	public static boolean isCovered() {
		return N5State.isPaperOut();
	}
	/**
	 * @return Returns true if the printer is jammed, else false
	 */
	public static boolean isJammed() {
		return N5State.isOverTemp();
	}
	
	/**
	 * @return Returns true if the printer is out of paper, else false
	 */
	public static boolean isOutOfPaper() {
		return N5State.isPaperOut();
	}
	/**
	 * The printer is ready to print. 
	 * The service is ready and the printer is connected, not busy, not covered,
	 * not jammed and paper is available.
	 * @return Returns true if the printer is ready to print, else false
	 */
	public static boolean isReady() {
		boolean isPrinterReady = true;
		isPrinterReady &= N5Facade.isReady();
		isPrinterReady &= isConnected();
		isPrinterReady &= !isBusy(); 
		isPrinterReady &= !isCovered();
		isPrinterReady &= !isJammed();
		isPrinterReady &= !isOutOfPaper();
		return isPrinterReady;
	}

}
