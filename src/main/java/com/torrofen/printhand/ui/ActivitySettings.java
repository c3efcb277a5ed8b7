/*
 * Shows the settings layout for the context type passed in the intent, and on each resume, when
 * the details pane holds the printer options fragment and a printer is selected, sizes the printer
 * to the file preview's page size and rebuilds the option views, reporting any failure.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

public class ActivitySettings extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		// A missing extra leaves contextType null.
		contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		
        getMenuHelper().setupActionBar(getString(R.string.settings));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Fragment details = getSupportFragmentManager().findFragmentById(R.id.details);
	    if (details != null && details instanceof PrinterOptionsFragment) {
	        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
	        if (printer != null) {
	            try {
	                // The size is set first so the option views are rebuilt against that page
	                // size.
	                printer.setSize(ActivityPreviewFiles.pageWidth2, ActivityPreviewFiles.pageHeight2);
	                ((PrinterOptionsFragment) details).buildOptionViews();
	            } catch (Exception e) {
	                CrashReporter.report(e);
	                e.printStackTrace();
	            }
	        }
	    }
	}

}
