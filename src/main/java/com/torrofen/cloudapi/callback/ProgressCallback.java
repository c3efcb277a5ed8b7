/*
 * Adds progress reports during a transfer, given in percent.
 */
package com.torrofen.cloudapi.callback;

public interface ProgressCallback extends Callback {

	public void onProgress(int percents);

}
