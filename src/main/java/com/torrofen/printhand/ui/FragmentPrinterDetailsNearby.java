/*
 * Shows the printers a discovery finds near the device and lets one become the current printer.
 * onCreateView builds the list and the callbacks. onActivityCreated then shows an empty list and
 * starts the discovery that getType selects. Discovery messages reach discoveryHandler, which
 * replaces the whole printer list, so a tap always indexes the list on screen. If scanner
 * discovery fails because the driver pack is missing, a driver dialog opens; its answer comes back
 * to onActivityResult, which installs the drivers on a worker thread and starts the search again.
 * Discovery stops when the view is destroyed.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers.BackendItem;
import com.torrofen.printhand.ui.dialog.DialogFragmentChooseScanDrivers.BackendsParcel;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.happy2print.premium.R;

import java.util.List;

/**
 * Printers found near the device: a discovery of the fragment's type (Wi-Fi, Bluetooth, USB,
 * Wi-Fi Direct, scanners) runs while the list is shown, and a tapped printer becomes the current
 * one. The scanners list first has the scanner drivers chosen and installed when they are missing.
 */
public class FragmentPrinterDetailsNearby extends PrinterDetailsFragment {

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is no view: rootView stays null, so showPrinters later returns
        // at once.
        if (container == null) {
            return null;
        }

        // The layout must hold android.R.id.list and R.id.text_empty, which showPrinters toggles
        // between.
        rootView = inflater.inflate(R.layout.fragment_printer_details_recent, container, false);
        listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        hostActivity = (BaseActivity) getActivity();
        // Results of selectPrinter and installScanBackend go through this callback to the
        // inherited messageHandler, not to discoveryHandler.
        jobCallback = new HandlerResultListener(messageHandler);
        wizardMode = isWizard();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list starts empty, so the empty text shows until the first case 0 message brings
        // printers.
        printers = ListFactory.newArrayList();
        showPrinters();
        ActivityPrinter.PrinterCallback callback = ActivityPrinter.getPrinterCallback(discoveryHandler);
        // The shared callback may still report to the handler of an earlier screen.
        callback.setHandler(discoveryHandler);
        startDiscovery(callback);
    }

    @Override
    public void onDestroyView() {
        // Stopping here keeps discovery from running on after the list it fills has gone.
        PrintHand.printersManager.stopDiscovery();
        super.onDestroyView();
    }

    /**
     * Network printers for Wi-Fi, SANE scanners for scanners, paired and nearby devices for
     * Bluetooth, attached ones for USB, Wi-Fi Direct printers otherwise.
     */
    protected void startDiscovery(ActivityPrinter.PrinterCallback callback) {
        String type = getType();
        // The constant is on the left, so a null type falls through to the alternate discovery in
        // the last branch.
        if ("wifi".equals(type)) {
            PrintHand.printersManager.discoverNetworkPrinters(callback);
        } else if ("scanwifi".equals(type)) {
            PrintHand.printersManager.discoverScanners(callback);
        } else if ("bluetooth".equals(type)) {
            PrintHand.printersManager.discoverBluetoothPrinters(callback);
        } else if ("usb".equals(type)) {
            PrintHand.printersManager.discoverUsbPrinters(callback);
        } else {
            PrintHand.printersManager.startAlternateDiscovery(callback);
        }
    }

    private void showPrinters() {
        if (rootView == null) {
            return;
        }
        // A new adapter is built on each call because case 0 replaces the printers list object
        // rather than changing it.
        boolean empty = printers.isEmpty();
        rootView.findViewById(R.id.text_empty).setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        adapter = new PrinterListAdapter(getActivity(), printers, false, false, true);
        listView.setAdapter(adapter);
    }

    /**
     * Discovery messages from ActivityPrinter.PrinterCallback: 0 printers found, 1 started,
     * 2 finished, 3 failed with the Result in obj.
     */
    private Handler discoveryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment is detached or while the activity is
            // finishing are dropped.
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) return;
            switch (msg.what) {
                case 0:
                    // Each message carries the whole found set, so it replaces the earlier one.
                    // For example, messages with 3 and then 5 printers show 5, not 8.
                    printers = ListFactory.newArrayList();
                    printers.addAll((List<Printer2>) msg.obj);
                    showPrinters();
                    break;
                case 1:
                    hostActivity.showProgressMessage(getResources().getString(R.string.label_searching));
                    break;
                case 2:
                    hostActivity.dismissProgress();
                    break;
                case 3:
                    hostActivity.dismissProgress();
                    // Only a missing driver pack opens the driver dialog. It targets this fragment
                    // with request code 0, so the choice returns to onActivityResult. Other
                    // failures go to the host activity.
                    if (((Result) msg.obj).getType() == ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
                        DialogFragmentChooseScanDrivers dialog = DialogFragmentChooseScanDrivers.newInstance();
                        dialog.setTargetFragment(FragmentPrinterDetailsNearby.this, 0);
                        dialog.show(getFragmentManager(), "dialog");
                    } else {
                        hostActivity.handleResult((Result) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * Installs the scanner drivers chosen in DialogFragmentChooseScanDrivers, then looks for
     * scanners again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 1 with a backends_data extra counts; a cancelled dialog leaves the list
        // as it is.
        if (resultCode != 1 || data == null || !data.hasExtra("backends_data")) {
            return;
        }
        final List<BackendItem> backends = ((BackendsParcel) data.getSerializableExtra("backends_data")).getInfoList();
        hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
        new Thread("scanner drivers") {
            @Override
            public void run() {
                // If no driver is selected, installed stays true and discovery simply restarts.
                boolean installed = true;
                for (BackendItem backend : backends) {
                    if (backend.isSelected()) {
                        // The non-short-circuit &= still installs the later drivers after one
                        // fails. With three selected and the second failing, the third is still
                        // tried and installed ends false.
                        installed &= PrintHand.printersManager.installScanBackend(backend.getDriver(), true, jobCallback);
                    }
                }
                if (installed) {
                    startDiscovery(ActivityPrinter.getPrinterCallback(discoveryHandler));
                } else {
                    // This error's type is installation failure, not pack-not-installed, so case 3
                    // passes it to the host activity instead of reopening the driver dialog.
                    Result result = Result.SCAN_ERROR;
                    result.setType(ResultType.ERROR_LIBRARY_PACK_INSTALLATION);
                    discoveryHandler.obtainMessage(3, result).sendToTarget();
                }
            }
        }.start();
    }

    @Override
    public void onPrinterClicked(ListView l, View view, int position, long id) {
        hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
        // The position indexes printers, which is the same list the current adapter was built
        // from.
        ActivityPrinter.printerManager = printers.get(position);
        // A scanner is selected with its driver through jobCallback; other printers go through the
        // inherited setupChosenPrinter. The progress message shown just above is not dismissed
        // here.
        if ("scanwifi".equals(getType())) {
            // a scanner comes with its SANE driver
            PrintHand.printersManager.selectPrinter(ActivityPrinter.printerManager, true, jobCallback);
        } else {
            setupChosenPrinter();
        }
    }
}
