/*
 * Forwards the received intent and its extras to the PDF preview screen when PDF preview is
 * enabled, otherwise to the general file preview, then finishes itself.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.services.SettingsDefaults;

public class ActivityPreviewFilesPDFProxy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (SettingsDefaults.isPdfPreviewEnabled()) {
			intent.setClass(this, ActivityPreviewFilesPDF.class);
		} else {
			intent.setClass(this, ActivityPreviewFiles.class);
		}
		startActivity(intent);
		
		finish();
		
	}

}
