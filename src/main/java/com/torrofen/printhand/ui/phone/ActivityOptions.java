package com.torrofen.printhand.ui.phone;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.SystemPrintService;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printhand.ui.PrinterOptionsFragment;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

/**
 * Phone screen for printer options, used when there is no "type" extra, or for print options
 * otherwise.
 */
public class ActivityOptions extends BaseActivity {
		
	private PrinterOptionsFragment optionsFragment;
	
	private boolean isPreview;
	
	private ContextType contextType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_options);

    	screenName = "options";
    	
    	isTopLevel = false;
    	
    	String type = getIntent().getStringExtra("type");

		boolean isPrinter = type == null;
		
		contextType = (ContextType) getIntent().getSerializableExtra("context_type");
		// A missing context type falls back to DEFAULT.
		if (contextType == null) contextType = ContextType.DEFAULT;
		
		isPreview = getIntent().getBooleanExtra("is_preview", false);
		
    	// A new fragment is created on every onCreate, including re-creation.
    	optionsFragment = PrinterOptionsFragment.newInstance(type, getIntent().getParcelableArrayListExtra("options"), contextType);
    	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.options_holder, optionsFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
    	
    	getMenuHelper().setupActionBar(isPrinter ? getResources().getString(R.string.label_printer_options) : getResources().getString(R.string.label_print_options));
    	
	}
	
    @Override
    public void onPause() {
    	super.onPause();
    	// Opened from the print service's notification: its blocked jobs are tried again.
    	if (isFinishing() && getIntent().getBooleanExtra("update_jobs", false)) {
    		SystemPrintService.requestJobUpdate(this);
    	}
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (optionsFragment != null) {
			Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
			if (printer != null) {
    			try {
    				// The preview's paper size is applied only while
    				// BasePreviewActivity.firstResume is set. In preview mode that flag and the
    				// dialog and refresh flags are then cleared, so later resumes skip this step.
    				if (BasePreviewActivity.firstResume)
    					printer.setSize(ActivityPreviewFiles.pageWidth2, ActivityPreviewFiles.pageHeight2);
					if (isPreview) {
						optionsFragment.refreshDocumentOptions(printer);
						BasePreviewActivity.firstResume = false;
						BasePreviewActivity.dialogShown = false;
						BasePreviewActivity.pendingRefresh = false;
					}
					// Rebuilt on every resume. Any exception is reported and swallowed so the
					// screen stays open.
					optionsFragment.buildOptionViews();
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
    	}
    }
    
}
