/*
 * Shows the current printer's settings as three stacked sections of tappable rows: device options
 * read from the printer, document options passed in through the fragment arguments, and a driver
 * section with driver and protocol rows. buildOptionViews empties and refills every section from
 * the shared printersManager. Each dialog choice writes the new value back and then calls
 * buildOptionViews again so the rows show the change. The preview is told about changes through
 * static flags on BasePreviewActivity: either the activity's onResume is called at once, or
 * layoutPending is left set for later. The index-based listeners rely on printerOptions and
 * documentOptions keeping the order in which the rows were built.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.PrintOption;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.ContextType;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Option;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.util.PrinterStore;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that displays printer options: device options, document options and
 * driver options.
 */
public class PrinterOptionsFragment extends Fragment {

    /**
     * Set in onStart from getActivity(). buildOptionViews and every listener use it, so they need
     * onStart to have run first.
     */
    BaseActivity activity;
    /**
     * Inflated in onCreateView. buildOptionViews looks up each section container inside it by id.
     */
    ViewGroup rootView;
    /** List of displayed printer options */
    List<Option> printerOptions = ListFactory.newArrayList();
    /** List of displayed document options */
    List<PrintOption> documentOptions = ListFactory.newArrayList();
    /**
     * Spot id of the printer seen at the previous onStart, null until a start finds a printer. A
     * different id on a later start marks the preview for refresh.
     */
    private String lastPrinterName;

    /**
     * Filled from the arguments by buildOptionViews. refreshDocumentOptions adds the scale and
     * margin entries to this same list or removes them from it.
     */
    List<PrintOption> options;



    /**
     * default factory that creates an object with arguments
     * type and documents options that will be displayed
     *
     * @param type type of the document
     * @param  options	 document options
     * @param contextType printer context type
     * @return instance of PrinterOptionsFragment with default arguments
     */
    public static PrinterOptionsFragment newInstance(String type, ArrayList<PrintOption> options, ContextType contextType) {
        // The literal type "wizard" is not stored as such. It becomes a null type plus the
        // is_wizard flag, so a wizard screen shows neither the header row nor the document
        // section.
        PrinterOptionsFragment fragment = new PrinterOptionsFragment();

        Bundle args = new Bundle();
        if("wizard".equals(type)) {
            type = null;
            args.putBoolean("is_wizard", true);
        }
        args.putString("type", type);
        args.putParcelableArrayList("options", options);
        args.putSerializable("context_type", contextType);
        fragment.setArguments(args);
        // Printer screens keep scannerMode false. ScannerOptionsFragment sets it to true.
        fragment.scannerMode = false;
        return fragment;
    }

    /** returns document type */
    public String getType() {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getString("type");
    }

    /** returns true if current screen is wizard */
    public boolean isWizard() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean("is_wizard");
    }

    /** returns type dynamic options context */
    public ContextType getContextType() {
        Bundle arguments = getArguments();
        // Falls back to DEFAULT when there are no arguments and when no context type was stored,
        // as happens with ScannerOptionsFragment.newInstance.
        if(arguments == null) return ContextType.DEFAULT;
        ContextType contextType = (ContextType) arguments.get("context_type");
        return contextType == null ? ContextType.DEFAULT : contextType;
    }

    /**
     * When true, the value dialogs read and write option values by option id instead of by option
     * object, and the paper-refresh branch is skipped.
     */
    boolean scannerMode = false;

    /**
     * check if we need change document scale and margins when paper option change
     * @param printer current printer
     */
    public void refreshDocumentOptions(Printer2 printer) {
        try {
            if(options != null) {
                // The scale and show-margins entries are offered only when the printable rect
                // fails to contain the whole paper box from (0,0) to width by height. For example,
                // paper 100 by 150 with a printable rect of 5,5,95,145 adds both entries, while a
                // rect of 0,0,100,150 removes them. The contains check on scaleOption keeps the
                // pair from being added twice.
                if (!printer.getPrintableArea().getRect().contains(0, 0, printer.getPrintableArea().getPaperWidth(), printer.getPrintableArea().getPaperHeight())) {
                    if (!options.contains(BasePreviewActivity.scaleOption)) {
                        options.add(BasePreviewActivity.scaleOption);
                        options.add(BasePreviewActivity.showMarginsOption);
                    }
                } else {
                    if (options.contains(BasePreviewActivity.scaleOption)) {
                        options.remove(BasePreviewActivity.scaleOption);
                        options.remove(BasePreviewActivity.showMarginsOption);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as a null printable area, is reported and swallowed, so
            // callers go on as usual.
            CrashReporter.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the XML root's layout params are dropped and replaced
        // below: full width, and a height that wraps the content.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_options, null);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.setLayoutParams(lp);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        activity = (BaseActivity) getActivity();

        // support printer changing
        Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
        if (printer != null) {
            String printerName = printer.getSpotId();
            // Only a change between two starts counts, because the first start just records the
            // name. Inside the preview, a small screen calls onResume at once to rebuild, while a
            // large screen only leaves refreshPending set. Any other activity also gets
            // layoutPending.
            if (lastPrinterName != null && !lastPrinterName.equals(printerName)) {
                BasePreviewActivity.refreshPending = true;
                if(activity instanceof BasePreviewActivity) {
                    if(!DeviceUtils.isLargeScreen(activity)) {
                        activity.onResume();
                    }
                } else {
                    BasePreviewActivity.layoutPending = true;
                }
            }
            lastPrinterName = printerName;
        }

        // Views are built here only while the activity's contentReady flag is false.
        if(activity != null && !activity.contentReady) {
            buildOptionViews();
        }

    }

    /** build printer, document and driver options */
    public void buildOptionViews() {
        try {
            // Each section is emptied before it is refilled, so the repeated calls after every
            // choice do not duplicate rows.
            ViewGroup printerOptionsView = (ViewGroup) rootView.findViewById(R.id.printer_options);
            printerOptionsView.removeAllViews();
            printerOptions.clear();

            // populate printer options
            Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                if (!isWizard()) {
                    // Header row with model and address. Tapping it opens the printer choice.
                    OptionView to = new OptionView(activity, printer.getModel(), printer.getAddress());
                    to.setOnClickListener(new ResetPrinterClickListener());
                    printerOptionsView.addView(to);
                }

                // The screen's context type is applied to the printer before its options are read.
                printer.setContextType(getContextType());
                List<Option> options_list = printer.getOptions();
                if (options_list != null) {
                    printerOptions.addAll(options_list);
                }

            } else {
                // With no current printer there is a single row, and tapping it opens the printer
                // screen.
                OptionView to = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer),
                        null);
                to.setOnClickListener(new ResetPrinterClickListener());
                printerOptionsView.addView(to);
            }

            // Each row's listener holds the row's position in printerOptions. The list must
            // therefore stay unchanged until the next rebuild.
            for (int i = 0, n = printerOptions.size(); i < n; i++) {
                Option option = printerOptions.get(i);

                OptionView priceTag = new OptionView(getActivity(), option);
                priceTag.setOnClickListener(new ParameterClickListener(i));

                printerOptionsView.addView(priceTag);
            }

            // populate document options
            boolean empty = getType() == null;
            ViewGroup documentOptionsView = (ViewGroup) rootView.findViewById(R.id.document_options);
            if (empty) {
                rootView.removeView(rootView.findViewById(R.id.document_options_caption));
            } else {
                documentOptionsView.removeAllViews();
                documentOptions.clear();

                // Reloaded from the arguments on every build. documentOptions receives its entries
                // in the same order, so listener indices match the rows.
                options = this.getArguments().getParcelableArrayList("options");

                if (options != null && options.size() > 0) {
                    rootView.findViewById(R.id.text_no_options).setVisibility(View.GONE);
                    documentOptions.addAll(options);
                    for (int i = 0, n = documentOptions.size(); i < n; i++) {
                        PrintOption printOption = documentOptions.get(i);

                        OptionView priceTag = new OptionView(activity, printOption);
                        priceTag.setOnClickListener(new ValueChoiceClickListener(i));
                        documentOptionsView.addView(priceTag);

                    }
                } else {
                    rootView.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
                }

            }

            ViewGroup driverOptionsView = (ViewGroup) rootView.findViewById(R.id.driver_options);
            driverOptionsView.removeAllViews();

            View driverOptionsCaption = rootView.findViewById(R.id.driver_options_caption);
            // The driver and protocol rows appear only when the printer's getType is neither 2 nor
            // 5 and VendorChecks.isRestrictedBuild is false. Otherwise the caption is hidden and
            // the section stays empty.
            if (printer != null && printer.getType() != 2 && printer.getType() != 5 && !VendorChecks.isRestrictedBuild()) {
                driverOptionsCaption.setVisibility(View.VISIBLE);
                OptionView to = new OptionView(activity, getString(R.string.label_driver), printer.getSpotId());
                to.setOnClickListener(new DriverClickListener());
                driverOptionsView.addView(to);

                to = new OptionView(activity, getString(R.string.printer_manual_setup_printer_protocol), printer.getTransportType().getTitle());
                to.setOnClickListener(new PrinterProtocolClickListener());
                driverOptionsView.addView(to);
            }else{
                driverOptionsCaption.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // An exception stops the rebuild where it happened, so sections filled before it stay
            // on screen.
            CrashReporter.report(e);
            e.printStackTrace();
        }

    }

    /** lists the values of a printer option */
    public class ParameterValueAdapter extends BaseAdapter {

        private Context context;
        private List<OptionValue> values;
        private String selectedValue;

        public ParameterValueAdapter(Context context, List<OptionValue> values, String selectedValue) {
            this.context = context;
            this.values = values;
            this.selectedValue = selectedValue;
        }

        public int getCount() {
            return values.size();
        }

        public Object getItem(int position) {
            return values.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Views are recycled: a new ParameterValueView is built only when convertView is null, and
         * otherwise its name and check mark are reset. A row is checked when its key equals
         * selectedValue. The dialog passes -1 as its checked item, so this comparison is the only
         * selection mark.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            OptionValue value = values.get(position);
            ParameterValueView valueView;
            if (convertView == null) {
                valueView = new ParameterValueView(context, value, value.getKey().equals(selectedValue));
            } else {
                valueView = (ParameterValueView) convertView;
                valueView.setName(value.getLabel());
                valueView.setChecked(value.getKey().equals(selectedValue));
            }
            return valueView;
        }
    }

    /**
     * Opens a single-choice value dialog for the printer option at a fixed position in
     * printerOptions.
     */
    protected class ParameterClickListener implements View.OnClickListener {

        private int index;

        public ParameterClickListener(int index) {
            this.index = index;
        }

        public void onClick(View v) {
            final Option option = printerOptions.get(index);
            Printer printer = (Printer) PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                // The current value is looked up by option, then by id if that gives null. Its key
                // decides which row is shown as checked.
                final List values = printer.getOptionValues(option);
                OptionValue value = printer.getOptionValue(option);
                OptionValue value2;
                if(value == null) {
                    value2 = printer.getOptionValueById(option.getId());
                } else {
                    value2 = value;
                }
                final ParameterValueAdapter adapter = new ParameterValueAdapter(activity, values,
                        value2.getKey());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
                builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int position) {
                        try {
                            Object previousValue;
                            // In scanner mode the previous value is read by id, otherwise by
                            // option. A write happens only when nothing was set or the chosen
                            // value differs from it, so picking the current value changes nothing.
                            if(!scannerMode) previousValue = printer.getOptionValue(option);
                            else  previousValue = printer.getOptionValueById(option.getId());
                            if (previousValue == null || !previousValue.equals(values.get(position))) {
                                previousValue = printer.getOptionValue(option);
                                if(!scannerMode) printer.setOption(option, (OptionValue) values.get(position));
                                else printer.setOptionValueById(option.getId(), (com.torrofen.printservice.core.printerparameters.OptionValue) values.get(position));
                                // Stored at once, so the choice outlives the process.
                                PrinterStore.saveCurrentPrinter(printer);

                                // A paper option changes the page geometry. Inside the preview,
                                // onResume is called at once to redraw. Elsewhere, the document
                                // scale and margin entries are rechecked and layoutPending is left
                                // set. Other options only set layoutPending, and only outside the
                                // preview.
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
                            CrashReporter.report(e);
                            e.printStackTrace();
                        }
                        // Rebuilt even when the choice was unchanged or threw, so the rows always
                        // show the printer's current values.
                        buildOptionViews();
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }

    /** lists the printer's driver groups */
    public class DriverListAdapter extends BaseAdapter {

        private Context context;
        private List<Group> drivers;
        private String selectedName;

        public DriverListAdapter(Context context, List<Group> drivers, String selectedName) {
            this.context = context;
            this.drivers = drivers;
            this.selectedName = selectedName;
        }

        public int getCount() {
            return drivers.size();
        }

        public Object getItem(int position) {
            return drivers.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are matched by group title, so every group whose title equals selectedName is
            // checked.
            String value = drivers.get(position).getTitle();
            ParameterValueView valueView;
            if (convertView == null) {
                valueView = new ParameterValueView(context, value, value.equals(selectedName));
            } else {
                valueView = (ParameterValueView) convertView;
                valueView.setName(value);
                valueView.setChecked(value.equals(selectedName));
            }
            return valueView;
        }
    }

    /** use to set value of document options */
    public class StringListAdapter extends BaseAdapter {

        private Context context;
        private SparseArray<String> values;
        private String selectedValue;

        public StringListAdapter(Context context, SparseArray<String> values, String selectedValue) {
            this.context = context;
            this.values = values;
            this.selectedValue = selectedValue;
        }

        public int getCount() {
            return values.size();
        }

        public Object getItem(int position) {
            // The position is used as a SparseArray key, not as an index. It lines up with list
            // order only when the choices are keyed from 0 upward without gaps; getView relies on
            // the same thing.
            return values.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            String value = values.get(position);
            ParameterValueView valueView;
            if (convertView == null) {
                valueView = new ParameterValueView(context, value, value.equals(selectedValue));
            } else {
                valueView = (ParameterValueView) convertView;
                valueView.setName(value);
                valueView.setChecked(value.equals(selectedValue));
            }
            return valueView;
        }
    }

    protected class ValueChoiceClickListener implements View.OnClickListener {

        private int index;

        public ValueChoiceClickListener(int index) {
            this.index = index;
        }

        public void onClick(View v) {
            // The option is taken by the index captured when the row was built. Its choices fill
            // the dialog, and its selected value marks the checked row.
            final PrintOption option = documentOptions.get(index);
            SparseArray<String> values = option.getChoices();
            final StringListAdapter adapter = new StringListAdapter(activity, values, option.getSelectedValue());
            AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
            builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    try {
                        // selectKey receives the list position, which matches the choice key only
                        // under the 0-upward keying that StringListAdapter expects.
                        option.selectKey(position);

                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        SharedPreferences.Editor editor = preferences.edit();

                        String str = "";
                        // All document options are saved as one string under the document type, as
                        // label and selected key pairs joined by semicolons. For example, Copies
                        // with key 1 and Color with key 0 give "Copies;1;Color;0". The last pair
                        // is appended after the loop so the string has no trailing semicolon.
                        for (int i=0;i < documentOptions.size()-1; i++){
                            str = str + documentOptions.get(i).getLabel() + ";" + documentOptions.get(i).getSelectedKey() + ";";
                        }
                        str = str + documentOptions.get(documentOptions.size()-1).getLabel() + ";" + documentOptions.get(documentOptions.size()-1).getSelectedKey();
                        editor.putString(getType(), str);
                        // commit writes the preferences synchronously on the UI thread before the
                        // preview is told to refresh.
                        editor.commit();

                        BasePreviewActivity.refreshPending = true;
                        if(activity instanceof BasePreviewActivity) {
                            activity.onResume();
                        } else {
                            BasePreviewActivity.layoutPending = true;
                        }
                    } catch (Exception e) {
                    }
                    buildOptionViews();
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Attached to the header row and to the no-printer row.
     */
    protected class ResetPrinterClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // Besides opening the printer choice, all preview flags are raised so the preview
            // rebuilds as on its first resume.
            startActivity(new Intent(activity, ActivityPrinter.class));
            BasePreviewActivity.refreshPending = true;
            BasePreviewActivity.layoutPending = true;
            BasePreviewActivity.dialogShown = true;
            BasePreviewActivity.pendingRefresh = true;
            BasePreviewActivity.firstResume = true;
        }
    }

    protected class DriverClickListener implements View.OnClickListener {

        public void onClick(View v) {
            Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {
                // pass the printer and its current driver to ActivityPrinter
                ActivityPrinter.printerManager = printer;

                List<Group> drivers = printer.getGroups();
                String model = ((Printer) printer).getTransportType().getTitle();
                Group printerService = null;
                // Picks the group whose title equals that of the printer's transport. If several
                // match, the last one wins. If none match, the value is null.
                for (Group service : drivers) {
                    if (service.getTitle().equals(model)) {
                        printerService = service;
                    }
                }

                ActivityPrinter.printerService = printerService;
                openDriverChooser();
            }
        }
    }

    /**
     * Large screens show the driver browser as a dialog fragment over this screen. Other screens
     * start ActivityDriversBrowser as a full activity.
     */
    private void openDriverChooser() {
        if(DeviceUtils.isLargeScreen(activity)) {
            DriversBrowserFragment df = DriversBrowserFragment.newInstance(false, false, true);
            df.show(getFragmentManager(), "dialog");
        } else {
            startActivity(new Intent().setClass(activity, ActivityDriversBrowser.class));
        }
    }

    protected class PrinterProtocolClickListener implements View.OnClickListener {

        public void onClick(View v) {
            final Printer2 printer = PrintHand.printersManager.getCurrentPrinter();
            if (printer != null) {

                // The chosen group is cast to TransportType, so every group offered in this list
                // must be one. The check mark goes to the group titled like the current transport.
                final List<Group> protocols = printer.getGroups();
                final DriverListAdapter adapter = new DriverListAdapter(activity, protocols, ((Printer) printer).getTransportType().getTitle());
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
                builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selection) {
                        // The chosen group becomes the printer's transport and the printer is
                        // selected again with a callback. The dialog closes at once without
                        // waiting for the result.
                        ((Printer) printer).setTransportType((TransportType) protocols.get(selection));
                        ((Printer) printer).getDriver().setTransport(((TransportType) protocols.get(selection)).createTransport());
                        PrintHand.printersManager.selectPrinter(printer, true, new PrintCallback() {
                            @Override
                            public void onFinish(final Result result) {
                                // The result is handled on the UI thread because it rebuilds views
                                // and hands the result to the activity.
                                activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        buildOptionViews();
                                        activity.handleResult(result);
                                    }
                                });

                            }
                            @Override
                            public void onStart() {}
                            @Override
                            public void onProgress(int percents) {}
                        });
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }



}
