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

import com.torrofen.printhand.App;
import com.torrofen.printhand.ui.phone.ActivityOptions;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;

import dialogs.ConfirmDialogBuilder;

import printservice.AddPrinterItem;
import printservice.HandlerCallback;

import printapi.Printer;
import printapi.PrinterCallback;
import printapi.SetupResult;

/**
 * Lists the printers the printer manager knows, followed by one "add printer" entry. Tapping an
 * entry adds a printer, opens the options for the current printer, or selects another printer.
 */
public class FragmentSettingsDetailsPrinters extends FragmentSettingsDetails {

    private PrinterListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(
                R.layout.fragment_settings_details_printers, container, false);

        ListView list = view.findViewById(android.R.id.list);

        // The adapter is built in onCreate, which runs before onCreateView, so it is already set
        // here.
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view1, position, id) -> {
            FragmentSettingsDetailsPrinters.this.onPrinterClicked(parent, view1, position, id);
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();

        refreshPrinters();
    }

    private void refreshPrinters() {

        // Copies the manager's list so that appending the add entry leaves the manager's own list
        // unchanged.
        List<Printer> printers = new ArrayList<Printer>(
                ((App) requireContext()
                        .getApplicationContext()).getPrinterManager().getPrinters());
        // The add entry is always last, so the list holds at least this one item even when no
        // printer exists.
        printers.add(new AddPrinterItem(getString(R.string.add_printer)));

        adapter.setPrinters(printers);

    }

    private void onPrinterClicked(AdapterView<?> av, View v, int position, long id) {

        Printer options_printer = ((App) requireContext()
                .getApplicationContext()).getPrinterManager().getCurrentPrinter();
        // Items come from the adapter's list, so the position maps to the same order built in
        // refreshPrinters.
        Printer printer = (Printer) adapter.getItem(position);

        // Tested first because the add entry is itself a Printer and must never be selected or
        // opened as options.
        if (printer instanceof AddPrinterItem) {

            ActivityPrinter.startAddPrinter(
                    requireActivity(), getSettingsMode());

        } else if (printer == options_printer) {

            // The current printer is matched by reference. Tapping it opens options, while any
            // other printer is selected with a progress indicator that the callback later hides.
            startActivity(new Intent(requireActivity(), ActivityOptions.class));

        } else {
            ((ProgressHost) requireActivity()).showProgress(
                    getString(R.string.processing));
            ((App) requireContext().getApplicationContext()).getPrinterManager().selectPrinter(
                    printer, callback);

        }

    }

    /**
     * The anonymous Handler holds a reference to this fragment, which the lint suppression
     * accepts. Messages run on the looper of the thread that constructs the fragment.
     */
    @SuppressLint("HandlerLeak")
    private final PrinterCallback callback = new HandlerCallback(
            new Handler() {

                // Runs setup again with the pending printer, driver and transport held by
                // ActivityPrinter. It passes the same callback, so the result comes back to this
                // handler.
                private void installDriver(ProgressHost ph, DialogInterface dialog, int which) {
                    dialog.cancel();
                    ph.showProgress(
                            FragmentSettingsDetailsPrinters.this.getString(R.string.processing));
                    ((App) requireContext()
                            .getApplicationContext()).getPrinterManager()
                            .setupPrinter(
                                    ActivityPrinter.pendingPrinter,
                                    ActivityPrinter.pendingDriver,
                                    ActivityPrinter.pendingTransport, true, callback);

                }

                @Override
                public void handleMessage(Message msg) {
                    // Results can arrive after the fragment is detached or its activity is
                    // finishing. Returning early keeps requireActivity from throwing.
                    if ((getActivity() == null) || getActivity().isFinishing()
                            || !isAdded()) {
                        return;
                    }

                    final ProgressHost ph = (ProgressHost) requireActivity();

                    switch (msg.what) {
                        // Codes 10 and 14 both end the operation: they hide progress and reload
                        // the list.
                        case 10:
                        case 14:
                            ph.hideProgress();
                            refreshPrinters();

                            break;

                        // The driver prompt cannot be cancelled, so the user must pick install or
                        // cancel. Progress is hidden while the prompt is shown.
                        case 11:
                            new ConfirmDialogBuilder(ph,
                                    FragmentSettingsDetailsPrinters.this.getString(
                                            R.string.ask_install_driver_text),
                                    R.string.install,
                                    (dialog, which) -> installDriver(ph, dialog, which), R.string.cancel)
                                    .setCancelable(false)
                                    .show();

                            ph.hideProgress();

                            break;

                        case 12:

                            // This is 0 when the bundle has no "percent" entry.
                            int progress = msg.getData().getInt("percent");
                            ph.setProgressPercent(progress);

                            break;

                        case 13:
                            ph.showProgress(
                                    FragmentSettingsDetailsPrinters.this.getString(R.string.processing));
                            break;
                        case 15:
                            // Ends driver setup. A SetupResult in obj is shown as is; anything
                            // else shows the generic error plus the "message" text.
                            ph.hideProgress();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                            Object o = msg.obj;

                            if (o instanceof SetupResult) {
                                ph.showSetupResult((SetupResult) o);
                            } else {
                                ph.showError(FragmentSettingsDetailsPrinters.this.getString(
                                        R.string.driver_setup_error_text)
                                        + "\n\n" + msg.getData().getString("message"));
                            }

                            break;

                        // Unknown codes are ignored.
                        default:
                            break;
                    }
                }

            });

    @Override
    public void onCreate(Bundle savedInstate) {
        super.onCreate(savedInstate);

        // Filled at once so the list has content before the first layout. onResume fills it again
        // to show changes made on other screens.
        adapter = new PrinterListAdapter(requireActivity(),
                new ArrayList<Printer>(), false, true);
        refreshPrinters();
    }

}
