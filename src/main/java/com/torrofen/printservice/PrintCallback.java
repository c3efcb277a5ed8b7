package com.torrofen.printservice;

/**
 * Used by Printer2.checkPrintJob to report start, a total count and the result.
 */
public interface PrintCallback {
	
	public void onStart();
	
	public void setTotal(int total);
	
	public void onFinish(Result result);

}
