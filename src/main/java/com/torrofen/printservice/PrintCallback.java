package com.torrofen.printservice;

/**
 * Used by Printer2.checkPrintJob to report start, progress in percent and the result.
 */
public interface PrintCallback {
	
	public void onStart();
	
	public void onProgress(int progress);
	
	public void onFinish(Result result);

}
