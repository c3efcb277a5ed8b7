/*
 * Receives a result, a start signal and the list of printers found.
 */
package com.torrofen.printservice;

import java.util.List;

public interface ResultCallback {

	public void onResult(Result result);

	public void onStart();
	
	public void onPrintersFound(List<Printer2> printers);
}
