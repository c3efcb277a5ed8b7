package com.torrofen.printservice;

import java.util.Map;

/**
 * A ResultCallback that also receives a data map and a URL.
 */
public interface PrinterCallback extends ResultCallback {
	
	public void onDataReceived(Map result);
	
	public void onUrlReceived(String url);

}
