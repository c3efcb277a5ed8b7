/*
 * Shows the printers screen of the settings: the recent printers followed by one trailing
 * add-printer entry, and reacts to taps on them. Tapping the add entry opens ActivityPrinter,
 * tapping the current printer opens ActivityOptions, and tapping any other printer asks the shared
 * printers manager to select it while a progress message is shown. The manager reports back
 * through `callback`, a HandlerResultListener wrapping a Handler. Depending on the message code,
 * that Handler updates progress, offers a driver install, rebuilds the list or shows a result or
 * error. `onCreate` builds the adapter before `onCreateView` binds it to the list.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import android.app.AlertDialog;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrinterEntry;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentSettingsDetailsPrinters extends SettingsDetailsFragment {

    /**
     * Shared by the list view and the Handler; it holds the recent printers with one PrinterEntry
     * as the last row.
     */
    private PrinterListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_settings_details_printers, container, false);

        ListView list = view.findViewById(android.R.id.list);

        list.setAdapter(adapter);
        // Forwards each row tap to onPrinterClicked with the same arguments.
        list.setOnItemClickListener((parent, view1, position, id) -> {
            FragmentSettingsDetailsPrinters.this.onPrinterClicked(parent, view1, position, id);
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding on resume picks up changes made while an activity started from this fragment
        // was in front.
        refreshPrinters();
    }

    private void refreshPrinters() {

        // The recent printers are copied into a new list, so appending the entry below changes
        // only this copy.
        List<Printer2> printers = new ArrayList<Printer2>(
                PrintHand.printersManager.getRecentPrinters());
        // Appended last, so with two recent printers the add entry sits at position 2; the 99 is
        // passed through as given.
        printers.add(new PrinterEntry(getString(R.string.add_printer), 99));

        adapter.setPrinters(printers);

    }

    private void onPrinterClicked(AdapterView<?> av, View v, int position, long id) {

        // Compared by reference below, so only the very object the manager holds as current opens
        // the options screen.
        Printer2 options_printer = PrintHand.printersManager.getCurrentPrinter();
        Printer2 printer = (Printer2) adapter.getItem(position);

        if (printer instanceof PrinterEntry) {

            startActivity(new Intent(requireActivity(), ActivityPrinter.class));

        } else if (printer == options_printer) {

            startActivity(new Intent(requireActivity(), ActivityOptions.class));

        } else {
            ((BaseActivity) requireActivity()).showProgressMessage(
                    getString(R.string.processing));
            // The progress message stays up until the Handler dismisses it for message code 10,
            // 11, 14 or 15.
            PrintHand.printersManager.selectPrinter(
                    printer, false, callback);

        }

    }

    /**
     * A Handler built with no arguments posts to the Looper of the thread that creates this field,
     * which is the thread constructing the fragment. The lint suppression covers the anonymous
     * Handler keeping a reference to the fragment.
     */
    @SuppressLint("HandlerLeak")
    private final PrintCallback callback = new HandlerResultListener(
            new Handler() {

                // Closes the install prompt and reruns printer setup with the static managers and
                // services held by ActivityPrinter. It passes the same callback, so the setup's
                // messages return to this Handler.
                private void installDriver(BaseActivity ph, DialogInterface dialog, int which) {
                    dialog.cancel();
                    ph.showProgressMessage(
                            FragmentSettingsDetailsPrinters.this.getString(R.string.processing));
                    PrintHand.printersManager
                            .setupPrinter(
                                    ActivityPrinter.printerManager,
                                    ActivityPrinter.deviceService,
                                    ActivityPrinter.printerService, true, callback);

                }

                @Override
                public void handleMessage(Message msg) {
                    // Messages may arrive after the fragment is detached or its activity is
                    // finishing. Returning here keeps requireActivity from throwing and leaves a
                    // dead UI untouched.
                    if ((getActivity() == null) || getActivity().isFinishing()
                            || !isAdded()) {
                        return;
                    }

                    final BaseActivity ph = (BaseActivity) requireActivity();

                    switch (msg.what) {
                        // Codes 10 and 14 are handled alike: the progress is closed and the rows
                        // are rebuilt from the manager.
                        case 10:
                        case 14:
                            ph.dismissProgress();
                            refreshPrinters();

                            break;

                        // The prompt cannot be cancelled, so it is closed only by Install, which
                        // calls installDriver, or by Cancel, which does nothing more. The progress
                        // is dismissed after `show()`.
                        case 11:
                            new AlertDialog.Builder(ph).setMessage(
                                    FragmentSettingsDetailsPrinters.this.getString(
                                            R.string.ask_install_driver_text))
                                    .setPositiveButton(R.string.install,
                                    (dialog, which) -> installDriver(ph, dialog, which)).setNegativeButton(R.string.cancel, null)
                                    .setCancelable(false)
                                    .show();

                            ph.dismissProgress();

                            break;

                        case 12:

                            // Bundle.getInt yields 0 when the "percent" key is absent.
                            int progress = msg.getData().getInt("percent");
                            ph.setProgressPercent(progress);

                            break;

                        case 13:
                            ph.showProgressMessage(
                                    FragmentSettingsDetailsPrinters.this.getString(R.string.processing));
                            break;
                        // Existing rows are redrawn without rebuilding the list. A Result object
                        // is handed to the activity; anything else is shown as the setup error
                        // text, then a blank line, then the "message" string from the data bundle.
                        case 15:
                            ph.dismissProgress();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            Object o = msg.obj;

                            if (o instanceof Result) {
                                ph.handleResult((Result) o);
                            } else {
                                ph.showErrorMessage(FragmentSettingsDetailsPrinters.this.getString(
                                        R.string.driver_setup_error_text)
                                        + "\n\n" + msg.getData().getString("message"));
                            }

                            break;

                        default:
                            break;
                    }
                }

            });

    @Override
    public void onCreate(Bundle savedInstate) {
        super.onCreate(savedInstate);

        // Built with an empty list and filled right away, so the adapter already exists when
        // onCreateView, which runs after onCreate, binds it.
        adapter = new PrinterListAdapter(requireActivity(),
                new ArrayList<Printer2>(), false, true, false);
        refreshPrinters();
    }

}
