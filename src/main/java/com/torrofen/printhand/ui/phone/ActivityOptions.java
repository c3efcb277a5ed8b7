/*
 * Phone screen that edits printer or print options in a PrinterOptionsFragment; a missing "type"
 * extra means printer options and picks the title. When the print service names a printer,
 * directly or through a job's printer id, the matching recent printer is selected and
 * refreshHandler rebuilds the option views when message 14 arrives. onResume rebuilds the views
 * each time and in preview mode first refreshes the document options and clears
 * BasePreviewActivity's shared flags. Closing with update_jobs set asks the system print service
 * to update its jobs.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.support.v4.app.FragmentTransaction;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.SystemPrintService;
import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.torrofen.printhand.ui.PrinterOptionsFragment;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

public class ActivityOptions extends BaseActivity {
		
	private PrinterOptionsFragment optionsFragment;
	
	private boolean isPreview;
	
	/**
	 * Context type handed to the fragment; DEFAULT when the extra is missing.
	 */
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
		if (contextType == null) contextType = ContextType.DEFAULT;
		
		isPreview = getIntent().getBooleanExtra("is_preview", false);
		
    	optionsFragment = PrinterOptionsFragment.newInstance(type, getIntent().getParcelableArrayListExtra("options"), contextType);
    	
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// replace runs on every create, so after recreation a new fragment takes the place of the
		// restored one.
		ft.replace(R.id.options_holder, optionsFragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
    	
    	getMenuHelper().setupActionBar(isPrinter ? getResources().getString(R.string.label_printer_options) : getResources().getString(R.string.label_print_options));

		// Opened by the print service for a printer of the system's list, or for a job's printer:
		// the printer is found by name (the printer id's local id) and made current.
		String printerName = getIntent().getStringExtra("printer");
		PrintJobInfo printJobInfo = getIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);
		if (printerName == null && printJobInfo != null && printJobInfo.getPrinterId() != null) {
			printerName = printJobInfo.getPrinterId().getLocalId();
		}
		// Only the recent printers are searched; no match, a null name or an already current
		// printer selects nothing and no message follows.
		for (Printer2 printer : PrintHand.printersManager.getRecentPrinters()) {
			if (printer.getName().equals(printerName) && printer != PrintHand.printersManager.getCurrentPrinter()) {
				PrintHand.printersManager.selectPrinter(printer, false, new HandlerResultListener(refreshHandler));
				break;
			}
		}
		// The system's dialog lets this screen pick its printer there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getIntent().hasExtra(PrintService.EXTRA_CAN_SELECT_PRINTER)) {
			getMenuHelper().addMenuItem(R.string.button_select_printer, v -> {
				setResult(RESULT_OK, new Intent().putExtra(PrintService.EXTRA_SELECT_PRINTER, true));
				finish();
			});
		}
	}

	/**
	 * Shows the options again once the printer the print service named is current (message 14).
	 */
	private final Handler refreshHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// The isFinishing check skips rebuilding views once the screen is closing.
			if (msg.what == 14 && !isFinishing()) {
				onPrinterSelected();
			}
		}
	};

	/**
	 * A failed rebuild is reported, not rethrown, so the screen stays open.
	 */
	private void onPrinterSelected() {
		try {
			optionsFragment.buildOptionViews();
		} catch (Exception e) {
			CrashReporter.report(e);
		}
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
    				// While firstResume is set, the printer gets the preview's page size before
    				// its options are built.
    				if (BasePreviewActivity.firstResume)
    					printer.setSize(ActivityPreviewFiles.pageWidth2, ActivityPreviewFiles.pageHeight2);
					// Only preview mode refreshes document options and clears the shared preview
					// flags, so firstResume stays set when this screen is opened outside a
					// preview.
					if (isPreview) {
						optionsFragment.refreshDocumentOptions(printer);
						BasePreviewActivity.firstResume = false;
						BasePreviewActivity.dialogShown = false;
						BasePreviewActivity.pendingRefresh = false;
					}
					// The views are rebuilt on every resume so changes made elsewhere show up;
					// failures are reported, not rethrown.
					optionsFragment.buildOptionViews();
				} catch (Exception e) {
					CrashReporter.report(e);
					e.printStackTrace();
				}
			}
    	}
    }
    
}
