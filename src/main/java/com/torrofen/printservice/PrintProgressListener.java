/*
 * Receives the stages of a print job, its overall and per-page progress, and its result with
 * success and total counts, and is polled for cancellation.
 */
package com.torrofen.printservice;

public interface PrintProgressListener {
	
	public void start();
	
	public void setProgress(int progress);
	
	public boolean isCancelled();
	
	public void onSending();
	
	public void finish(Result result, int success, int total);
	
	public void setPageProgress(int page, int progress_page);

	public void onPreparing();

}
