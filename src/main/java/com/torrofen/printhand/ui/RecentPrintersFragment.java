/*
 * Lists the recent printers followed by the current printer, or shows an empty-text view when
 * there are none. Tapping a printer selects it through PrintHand.printersManager while progress is
 * shown, and the outcome goes to jobCallback. A long press opens a context menu for the printer
 * unless vendor settings turn it off, and stores its first group in ActivityPrinter.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

import java.util.List;

public class RecentPrintersFragment extends PrinterDetailsFragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_printer_details_recent, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        // hostActivity and jobCallback are set here, before onActivityCreated, so clicks can use
        // them.
        hostActivity = (BaseActivity) getActivity();
        jobCallback = new HandlerResultListener(messageHandler);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new list is built from the recent printers on each call, so changes made since the
        // last view are picked up.
        List<Printer2> allPrinters = PrintHand.printersManager.getRecentPrinters();
        printers = ListFactory.newArrayList();
        printers.addAll(allPrinters);

        Printer2 defaultPrinter = PrintHand.printersManager.getCurrentPrinter();
        // The current printer, when there is one, is appended after the recent ones.
        if (defaultPrinter != null) printers.add(defaultPrinter);

        // The adapter is created and set only when there is something to show. Otherwise the list
        // is hidden and the empty text appears.
        if (printers.size() > 0) {
            android.support.v4.app.FragmentActivity activity = getActivity();
            adapter = new PrinterListAdapter(activity, printers, false, false, true);
            rootView.findViewById(R.id.text_empty).setVisibility(View.GONE);
            rootView.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
            listView.setAdapter(adapter);
        } else {
            rootView.findViewById(R.id.text_empty).setVisibility(View.VISIBLE);
            rootView.findViewById(android.R.id.list).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPrinterClicked(ListView l, View view, int position, long id) {
        hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));

        ActivityPrinter.printerManager = printers.get(position);
        // The result of selecting the printer is reported to jobCallback, which was set in
        // onCreateView.
        PrintHand.printersManager.selectPrinter(ActivityPrinter.printerManager, true, jobCallback);
    }

    @Override
    protected void showPrinterMenu(int position) {
        // No menu is shown when vendor settings disable it, and only Printer2 items are handled.
        if (!VendorChecks.isPrinterMenuDisabled()) {
            Object item = adapter.getItem(position);
            if (item instanceof Printer2) {
                ActivityPrinter.printerManager = (Printer2) item;
                int state = ActivityPrinter.printerManager.getType();
                // Printer types 2 and 5 pass false as the second argument. Every other type passes
                // true.
                showContextMenu(printers.get(position).getModel(),
                        state != 2 && state != 5, true);
                List<Group> groups = ActivityPrinter.printerManager.getGroups();
                // The first group is stored only when the printer has at least one. Otherwise
                // ActivityPrinter.printerService keeps its previous value.
                if (groups != null && groups.size() > 0) {
                    ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);
                }
            }
        }
    }

}
