package com.torrofen.printservice;

import android.content.Intent;

/**
 * A ResultCallback that can be handed an Intent and asked for localized text by key.
 */
public interface IntentCallback extends ResultCallback {

	public void onIntent(Intent intent);
	
	public String getLocalizedText(String key);
	
}
