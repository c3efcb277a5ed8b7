package com.torrofen.printservice;

import java.util.Map;

/**
 * A ResultCallback that also receives a parameter map and a message.
 */
public interface PrinterCallback extends ResultCallback {
	
	public void onParameters(Map result);
	
	public void onMessage(String message);

}
