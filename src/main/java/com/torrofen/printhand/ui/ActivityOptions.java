/*
 * Hosts a print-settings screen built from the launching intent. onCreate reads the extras (type,
 * printer, auto_paper, options and the print service's job info), looks for the matching printer
 * in the application's printer manager, and puts a PrintFragment built from those values into the
 * fragment container. While the activity is resumed, it listens to the application's state
 * notifier, and every state change calls refreshFragment so the fragment reloads. onPause removes
 * that listener so callbacks stop once the screen leaves the foreground. The extras also decide
 * the toolbar title, an optional select-printer action and the home button.
 */
package com.torrofen.printhand.ui;

import resources.LayoutRes;
import resources.StringRes;
import resources.ViewIds;

import preview.PrintArguments;

import common.BaseActivity;
import common.PrintFragment;

import reporting.ErrorReporter;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintJobInfo;
import android.printservice.PrintService;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torrofen.printhand.App;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;

import printers.PrinterItem;

public class ActivityOptions extends BaseActivity {

    private PrintFragment printFragment;
    /**
     * One listener instance is kept as a field so onPause can pass removeListener the same object
     * that onResume added. The state payload is cast to Boolean, so any other type throws
     * ClassCastException.
     */
    private final Function1 stateListener = state -> notifyStateChanged(this, (Boolean) state);

    /**
     * A static bridge used by the listener lambda. It returns Unit because Function1 must return a
     * value. onStateChanged ignores the state and always just refreshes.
     */
    public static Unit notifyStateChanged(ActivityOptions activityOptions, Boolean state) {
        return activityOptions.onStateChanged(state);
    }

    private Unit onStateChanged(Boolean state) {
        refreshFragment();
        return Unit.INSTANCE;
    }

    /**
     * Reports RESULT_OK with the string value of PrintService.EXTRA_SELECT_PRINTER set to true, so
     * the calling print service knows the user wants another printer, then closes the screen.
     */
    private void onSelectPrinterClicked(View view) {
        setResult(RESULT_OK, new Intent().putExtra("android.printservice.extra.SELECT_PRINTER", true));
        finish();
    }

    public static Bundle createArguments(PrintArguments printArguments) {
        return PrintFragment.createArguments(printArguments);
    }

    /**
     * printFragment is null until onCreate assigns it, and in that case this does nothing. It runs
     * on every resume and on every state change.
     */
    public void refreshFragment()
    {
        PrintFragment printFragment = this.printFragment;
        if (printFragment != null)
        {
            printFragment.refresh();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.ACTIVITY_OPTIONS);

        String title = getIntent().getStringExtra("type");
        // When the system print service launches the screen (job info present), any "type" extra
        // is replaced. This non-null title also selects the TITLE_PRINT heading below.
        if(getIntent().hasExtra(PrintService.EXTRA_PRINT_JOB_INFO)) {
            title = "system_print_service";
        }

        String auto_paper = getIntent().getStringExtra("auto_paper");
        String printerId = getIntent().getStringExtra("printer");
        PrintJobInfo printJobInfo = getIntent().getParcelableExtra(PrintService.EXTRA_PRINT_JOB_INFO);

        // An explicit "printer" extra wins. The job's printer local id is used only when that
        // extra is absent.
        if (printerId==null && printJobInfo!=null && printJobInfo.getPrinterId()!=null) {
            printerId = printJobInfo.getPrinterId().getLocalId();
        }

        PrinterItem activePrinter = null;
        // Lookup errors are reported and swallowed, so the screen still opens with printerId set
        // but no active printer.
        try {
            if(printerId!=null) {
                App application = (App)getApplicationContext();
                List<PrinterItem> printers = application.getPrinterManager().getPrinters();
                // The scan has no break, so if several printers share the id the last match
                // becomes active.
                for(PrinterItem printerItem: printers) {
                    if(printerItem.id.equals(printerId)) activePrinter = printerItem;
                }
            }

            if(activePrinter!=null) {
                // The printer goes to the menu helper only while its details are still null.
                if(activePrinter.getDetails()==null) {
                    // printer info not loaded yet, hand the printer to the toolbar helper
                    getMenuHelper().setPrinter(activePrinter);
                }
            }
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }

        Bundle options = getIntent().getBundleExtra("options");
        printFragment = PrintFragment.newInstance(title, printerId, auto_paper, options);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction =  fragmentManager.beginTransaction();
        // replace swaps out whatever fragment is already in the container, for example one the
        // FragmentManager restored after recreation, so only the new instance is shown.
        transaction.replace(ViewIds.FRAGMENT_CONTAINER, printFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
        // title is null only when there was neither a "type" extra nor job info, which is the
        // plain settings case.
        if(title == null) {
            getMenuHelper().setupActionBar(getResources().getString(StringRes.TITLE_PRINT_SETTINGS));
        } else {
            getMenuHelper().setupActionBar(getResources().getString(StringRes.TITLE_PRINT));
        }
        // EXTRA_CAN_SELECT_PRINTER needs API 26 (O). Only the presence of the extra is checked,
        // not its value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getIntent().hasExtra(PrintService.EXTRA_CAN_SELECT_PRINTER)) {
            getMenuHelper().addMenuItem(0, StringRes.ACTION_SELECT_PRINTER, this::onSelectPrinterClicked);
        }
        if (getIntent().hasExtra("is_print_service")) {
            getMenuHelper().setHomeEnabled(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        ((App)getApplicationContext()).getStateNotifier().removeListener(stateListener);
    }

    @Override
    public void onResume() {
        // Refreshing on each resume picks up changes made while away. The listener is then added
        // so later state changes refresh too.
        super.onResume();

        // reload printer info
        refreshFragment();

        ((App)getApplicationContext()).getStateNotifier().addListener(stateListener);

    }

}
