/*
 * Reuses the printer options screen for a scanner. The current device's scan options are split:
 * mode and resolution become the main rows, a depth option goes to the lower section, and every
 * other id is left out. The lower section also gets a scan path row showing the start directory,
 * and tapping it opens a file dialog. scannerMode is true, so the value dialogs read and write by
 * option id and the paper branch never runs. The document section is hidden.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ui.dialog.FileDialogActivity;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.scan.ScanListener2;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ScannerOptionsFragment extends PrinterOptionsFragment {

    /**
     * No context type is stored, so getContextType returns DEFAULT for this fragment. The "wizard"
     * type is handled as in the parent.
     */
    public static ScannerOptionsFragment newInstance(String type, ArrayList<PrintOption> options) {
        ScannerOptionsFragment fragment = new ScannerOptionsFragment();

        Bundle args = new Bundle();
        if("wizard".equals(type)) {
            type = null;
            args.putBoolean("is_wizard", true);
        }
        args.putString("type", type);
        args.putParcelableArrayList("options", options);
        fragment.setArguments(args);
        fragment.scannerMode = true;
        return fragment;
    }

    /**
     * Reset on each build and set again only if the current option list has a "depth" entry.
     */
    ScanListener2 depthOption = null;

    {
        // The initializer sets scannerMode for every instance, including one built by the
        // no-argument constructor when the fragment is recreated, not only for those made through
        // newInstance.
        scannerMode = true;
    }

    @Override
    public void buildOptionViews() {

        try {
            ((TextView)rootView.findViewById(R.id.label_fo_device_options)).setText(R.string.label_scanner_options);
            // A scan has no document options, so the document caption is hidden here, and the
            // document label and container are made invisible further down.
            final ViewGroup adv = ((ViewGroup) rootView.findViewById(R.id.document_options_caption));
            adv.setVisibility(View.GONE);

            ViewGroup printerOptionsView = (ViewGroup) rootView.findViewById(R.id.printer_options);
            printerOptionsView.removeAllViews();
            printerOptions.clear();
            this.depthOption = null;

            Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                if (!isWizard()) {
                    // The header row gets no listener here, unlike on the printer screen.
                    OptionView to = new OptionView(activity, printer.getModel(), printer.getAddress());
                    printerOptionsView.addView(to);
                }

                List<ScanListener2> options_list = ((com.torrofen.printservice.core.Printer) printer).getScanOptions();
                // Only ids in this set become main rows. Depth is kept aside, and if several
                // entries carry that id, the last one wins.
                String[] mainOptionIds = {"mode","resolution"};
                Set<String> mainOptionIdsSet = new HashSet<String>(Arrays.asList(mainOptionIds));
                if (options_list != null) {
                    for(ScanListener2 o:options_list) {
                        if(mainOptionIdsSet.contains(o.getId())){
                            printerOptions.add(o);
                        }
                        else{
                            if(o.getId().equals("depth")){
                                this.depthOption = o;
                            }
                        }
                    }
                } else {
                    Log.d("FragmentOptionsScanSane", "scan opts null");
                }

            } else {
                Log.d("FragmentOptionsScanSane", "printer null");
                OptionView to = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
                to.setOnClickListener(new ResetPrinterClickListener());
                printerOptionsView.addView(to);
            }

            // Listeners hold the option itself rather than a position, so they do not depend on
            // list order.
            for (int i = 0, n = printerOptions.size(); i < n; i++) {
                Option option = printerOptions.get(i);
                OptionView priceTag = new OptionView(getActivity(), option);
                priceTag.setOnClickListener(new ScanParameterClickListener(option));
                printerOptionsView.addView(priceTag);
            }

            //advanced options


            ViewGroup advancedOptionsView = (ViewGroup) rootView.findViewById(R.id.driver_options);
            advancedOptionsView.removeAllViews();

            if(depthOption != null) {
                OptionView to = new OptionView(getActivity(), depthOption);
                to.setOnClickListener(new ScanParameterClickListener(depthOption));
                advancedOptionsView.addView(to);
            }

            // documentOptions is cleared and left empty. The scan path option goes only into the
            // lower section.
            PrintOption option = null;
            documentOptions.clear();
            {
                SparseArray<String> choices = new SparseArray<String>();
                // The path option has a single choice, the start directory, keyed 0, so
                // selectKey(0) selects it.
                choices.put(0, PrintHand.getStartDirectory());

                option = new PrintOption("scan_path", activity.getResources().getString(R.string.label_scan_path), choices);
                option.selectKey(0);
                OptionView to = new OptionView(activity, option);
                to.setOnClickListener(new FileBrowseClickListener(option));
                advancedOptionsView.addView(to);
            }

            ((TextView)rootView.findViewById(R.id.label_document_options)).setVisibility(View.INVISIBLE);
            TextView advancedOptionsLabel = (TextView) rootView.findViewById(R.id.label_advanced_options);
            ((ViewGroup)rootView.findViewById(R.id.document_options)).setVisibility(View.INVISIBLE);

        } catch (Exception e) {
            Log.d("FragmentOptionsScanSane","InitUI exception");
            CrashReporter.report(e);
            e.printStackTrace();
        }

    }

    /**
     * Follows the parent's value dialog, but is bound to an option object. With scannerMode true,
     * values go through the id-based getter and setter, and the only flag that can change is
     * layoutPending, outside the preview.
     */
    protected class ScanParameterClickListener implements View.OnClickListener {
        private Option option;
        public ScanParameterClickListener(Option option) {
            this.option = option;

        }

        public void onClick(View v) {
            Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                final List values = printer.getOptionValues(option);
                OptionValue value = printer.getOptionValue(option);
                OptionValue value2;
                if(value == null) {
                    value2 = printer.getOptionValueById(option.getId());
                } else {
                    value2 = value;
                }
                final PrinterOptionsFragment.ParameterValueAdapter adapter = new ParameterValueAdapter(activity, values, value2.getKey());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
                builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        try {
                            Object previousValue;
                            if(!scannerMode) previousValue = printer.getOptionValue(option);
                            else  previousValue = printer.getOptionValueById(option.getId());
                            if (previousValue == null || !previousValue.equals(values.get(position))) {
                                if(!scannerMode) printer.setOption(option, (OptionValue) values.get(position));
                                else printer.setOptionValueById(option.getId(), (com.torrofen.printservice.core.printerparameters.OptionValue) values.get(position));

                                if(!scannerMode && option.getId().contains("paper")) {
                                    BasePreviewActivity.refreshPending = true;
                                    BasePreviewActivity.pendingRefresh = true;

                                    if(activity instanceof BasePreviewActivity) {
                                        activity.onResume();
                                    } else {
                                        refreshDocumentOptions(printer);
                                        BasePreviewActivity.layoutPending = true;
                                    }
                                } else {
                                    if(!(activity instanceof BasePreviewActivity)) {
                                        BasePreviewActivity.layoutPending = true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.d("FragmentOptionsScanSane", "set scan option exception");
                            CrashReporter.report(e);
                            e.printStackTrace();
                        }
                        // Rebuilt after every choice, even a failed one, so the rows show the
                        // scanner's current values.
                        buildOptionViews();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Opens FileDialogActivity with no extras.
     */
    protected class FileBrowseClickListener implements View.OnClickListener {
        private PrintOption option;
        public FileBrowseClickListener(PrintOption option) {
            this.option = option;
        }

        public void onClick(View v) {
            Intent fileDialogIntent = new Intent(activity, FileDialogActivity.class);
            startActivity(fileDialogIntent);
        }
    }

}
