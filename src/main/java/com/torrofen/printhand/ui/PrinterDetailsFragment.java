/*
 * Shows a list of printers, lets the user pick one and drives its driver setup through dialogs, or
 * through wizard steps when running inside ActivityWizard. newInstance2 chooses the subclass from
 * a type string, and onCreateView builds the list and banner; taps go to onPrinterClicked, while
 * long presses open a context menu for manual driver choice or a new description.
 * setupChosenPrinter loads the printer's transports and drivers, then either calls
 * printersManager.setupPrinter directly or posts to uiHandler so the user can decide. Setup
 * progress and results come back through messageHandler. The chosen printer, transport and driver
 * travel between these steps in the static fields ActivityPrinter.printerManager, printerService
 * and deviceService, which must be filled before setupPrinter, openDriverSearch's result handling
 * or saveDescription use them.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.AdBannerDialog;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.GroupCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Selectable;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.util.PrinterStore;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * This base class never sets adapter and leaves onPrinterClicked empty, so a plain instance shows
 * a list with no rows whose taps do nothing.
 */
public class PrinterDetailsFragment extends SourceFragment {

    protected View rootView;
    protected BaseActivity hostActivity;
    protected ListView listView;
    protected BaseAdapter adapter;
    /**
     * showPrinterMenu reads this list with the same position it passes to adapter.getItem, so its
     * order must match the adapter's rows.
     */
    protected List<Printer2> printers;
    protected HandlerResultListener jobCallback;
    protected MessageHandler messageHandler;
    /**
     * Set to true by a result of type ERROR_NO_CONNECTION in MessageHandler case 15; nothing in
     * this class sets it back to false.
     */
    protected boolean connectionLost = false;
    /**
     * When true, both handlers cast hostActivity to ActivityWizard and move to a wizard step
     * instead of showing dialogs or finishing the activity.
     */
    protected boolean wizardMode;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * fragment, so setup messages are handled on that thread.
     */
    public PrinterDetailsFragment() {
        super();
        messageHandler = new MessageHandler();
    }

    /**
     * The type and wizard flag go into the arguments Bundle, so getType and isWizard still work
     * after the fragment is re-created. Any unmatched type, including null, gets a plain
     * PrinterDetailsFragment.
     */
    public static PrinterDetailsFragment newInstance2(String type, boolean wizard) {
        // For example "wifi", "usb" and "scanwifi" all give FragmentPrinterDetailsNearby, and
        // "business" gives FragmentPrinterDetailsNearbyJio only when VendorChecks.isJio is true.
        PrinterDetailsFragment fragment;
        if ("recent".equals(type)) {
            fragment = new RecentPrintersFragment();
        } else if ("cloud".equals(type)) {
            fragment = new CloudPrintersFragment();
        } else if ("smb".equals(type)) {
            fragment = new ConnectionState();
        } else if ("wifi".equals(type) || "bluetooth".equals(type) || "wifidirect".equals(type) || "usb".equals(type) || "scanwifi".equals(type)) {
            fragment = new FragmentPrinterDetailsNearby();
        } else if ("business".equals(type)) {
            if (VendorChecks.isJio()) {
                fragment = new FragmentPrinterDetailsNearbyJio();
            } else {
                fragment = new CloudPrinterFragment();
            }
        } else {
            fragment = new PrinterDetailsFragment();
        }
        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_wizard", wizard);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nowhere to attach a view, so nothing is inflated and
        // the fragment has no UI.
        if (container == null) {
            return null;
        }

        // Inflated with a null parent, so the layout's root parameters are not resolved against
        // the container.
        rootView = inflater.inflate(R.layout.fragment_printer_details, null);

        listView = (ListView) rootView.findViewById(android.R.id.list);
        // Both listeners are field initializers, so they already exist when the view is built
        // here.
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        TextView sloganTextView = (TextView) rootView.findViewById(R.id.text_slogan);
        // The app name is passed as a format argument to the slogan string; applyBoldMarkup then
        // turns its "[b]" markers into bold text.
        sloganTextView.setText(getString(R.string.label_slogan, getString(R.string.app_name)));
        applyBoldMarkup(sloganTextView);
        // OEM and partner builds hide the slogan completely.
        if(VendorChecks.isOemBuild() || VendorChecks.isPartnerBuild())
            sloganTextView.setVisibility(View.GONE);

        // The logo image is swapped only when the default-logo flag is set and the app is not the
        // free edition.
        if(PrintHand.useDefaultLogo && !PrintHand.isFreeEdition()){
            ImageView logo =  (ImageView) rootView.findViewById(R.id.image);
            logo.setImageDrawable(getResources().getDrawable(R.drawable.printhand));
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the visible rows on every return to the screen, so edits made meanwhile, such
        // as a saved description, appear.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code of the drivers browser
        if (requestCode == 11) {
            // Any return from that browser, whatever its resultCode, ends the host with result 1,
            // the same result used after a finished setup in MessageHandler case 14.
            hostActivity.setResult(1);
            hostActivity.finish();
        }
    }
    /**
     * Hands every tap to onPrinterClicked, so the tap behaviour lives in that one method.
     */
    protected final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onPrinterClicked((ListView)parent, view, position, id);
        }
    };

    protected final AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so no ordinary click follows it, even when
            // the printer menu is disabled and nothing is shown.
            showPrinterMenu(position);
            return true;
        }
    };

    protected void showPrinterMenu(int position) {
        if(!VendorChecks.isPrinterMenuDisabled()) {
            Object object = adapter.getItem(position);
            if(object instanceof Printer2) {
                Printer2 pm = (Printer2) object;
                // The chosen printer goes into the static field because the menu's actions, driver
                // search and description editing, read it from there later.
                ActivityPrinter.printerManager = pm;
                int printerState = ActivityPrinter.printerManager.getType();
                // A printer whose getType is 2 or 5 gets the "select manually" entry greyed out;
                // the false third argument always disables "edit description" from this path.
                showContextMenu(printers.get(position).getModel(), printerState!=2&&printerState!=5, false);

                // The first group becomes the transport for any later setupPrinter call; a printer
                // with no groups leaves printerService at its previous value.
                List<Group> groups = ActivityPrinter.printerManager.getGroups();
                if (groups != null && groups.size() > 0) {
                    ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);
                }
            }
        }
    }

    /**
     * Handles progress, result and driver installation messages of the printer setup.
     */
    protected class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Each case below touches hostActivity or the fragment's resources, so messages that
            // arrive after the activity is gone or the fragment detached are dropped.
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) return;

            switch ( msg.what ) {
                // A background step ended without a result to show: hide the progress and refresh
                // the rows.
                case 10:
                    hostActivity.dismissProgress();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // A driver must be installed first. The wizard jumps to its driver step; otherwise
                // an Install button repeats setupPrinter with the static selection and the flag
                // true. Progress is dismissed in both branches once the dialog is queued.
                case 11:
                    if (wizardMode) {
                        ((ActivityWizard) hostActivity).showStepWithValue("driver", "NO_DRIVER_SELECTION");
                    } else {
                        String driver_install_message = getResources().getString(R.string.dialog_install_drivers_text);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                hostActivity.showProgressMessage(hostActivity.getResources().getString(R.string.label_processing));
                                PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, true, jobCallback);
                            }
                        };

                        AlertDialog.Builder builder = new DontAskAgainDialogBuilder(hostActivity, driver_install_message,
                            R.string.button_install, clickListener, R.string.button_cancel).setCancelable(false);
                        builder.show();
                    }
                    hostActivity.dismissProgress();
                    break;

                case 12:
                    // Bundle.getInt returns 0 when the "percent" key is missing.
                    hostActivity.setProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 13:
                    hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
                    break;
                // Setup finished: log analytics for the current printer, then either move the
                // wizard to test_print or finish the activity with result 1.
                case 14:
                    Printer2 pm = PrintHand.printersManager.getCurrentPrinter();
                    if (pm != null) {
                        Hashtable<String, String> params = new Hashtable<>();
                        // getPrinterType reads the first group, so this path needs the current
                        // printer to have at least one group.
                        String type = getPrinterType(pm);
                        if (type.contains("local")) {
                            int index = ((TransportType) pm.getGroups().get(0)).getDescription().indexOf("://");
                            if (index > 0) { params.put("protocol", ((TransportType)pm.getGroups().get(0)).getDescription().substring(0, index)); }
                            String connection;
                            // Types 4, 12 and 1 get their own labels; 0, 9, 10 and every other
                            // value fall through to "WiFi".
                            switch (pm.getType()) {
                                case 4:
                                    connection = "USB";
                                    break;
                                case 12:
                                    connection = "WiFiDirect";
                                    break;
                                case 1:
                                    connection = "Bluetooth";
                                    break;
                                case 0:
                                case 9:
                                case 10:
                                default:
                                    connection = "WiFi";
                            }
                            params.put("connection", connection);
                        }
                        // Two events are sent: a per-type event carrying protocol and connection,
                        // then a summary "Printers" event whose reused params map holds only the
                        // type.
                        FlurryAgent.logEvent("Printers " + type, params);
                        params.clear();
                        params.put("type", type);
                        FlurryAgent.logEvent("Printers", params);
                    }
                    if (wizardMode) {
                        hostActivity.dismissProgress();
                        ((ActivityWizard) hostActivity).showStepWithValue("test_print", "NO_DRIVER_SELECTION");
                    } else {

                        // With ads on, finishing waits for OK on the banner dialog; it cannot be
                        // cancelled, so that button is its only exit.
                        if (PrintHand.adsEnabled || PrintHand.isFreeEdition()) {
                            AdBannerDialog adBannerDialog = new AdBannerDialog(hostActivity);
                            adBannerDialog.setupBanners(false, true, false);
                            adBannerDialog.setCancelable(false);
                            adBannerDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                    hostActivity.dismissProgress();
                                    hostActivity.setResult(1);
                                    hostActivity.finish();
                                }
                            });
                            adBannerDialog.show();
                        } else {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            hostActivity.dismissProgress();
                            hostActivity.setResult(1);
                            hostActivity.finish();
                        }


                    }
                    break;
                // A setup result: refresh, let the host show it, and note a lost connection.
                // msg.obj must be a Result or the casts throw ClassCastException.
                case 15:
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    hostActivity.dismissProgress();
                    hostActivity.handleResult((Result) msg.obj);
                    if(((Result)msg.obj).getType() == ResultType.ERROR_NO_CONNECTION){
                        connectionLost = true;
                    }
                    break;
            }

        }

    }

    @Override
    public String getType() {
        return getArguments().getString("type");
    }

    public boolean isWizard() {
        return getArguments().getBoolean("is_wizard");
    }

    public String getPrinterType(Printer2 pm) {
        if (pm.getGroups().get(0).getId().endsWith(".local.")
              ||pm.getGroups().get(0).getId().startsWith("smb://")
                ) {

            return "local";
        } else if (pm.getGroups().get(0).getId().endsWith("cloudprint.google.")) {
            return "cloud";
        } else {
            return "local";
        }
    }

    /**
     * The driver-lookup callback in setupChosenPrinter posts here rather than showing dialogs
     * itself, so the dialogs are built on the thread of this handler's looper.
     */
    protected Handler uiHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            if (hostActivity == null || hostActivity.isFinishing() || !isAdded()) return;
            switch (message.what)
            {
                // The first driver was already marked selected. The wizard goes to choose_driver;
                // otherwise the user may set up with it (flag false), cancel, or choose manually
                // when the printer menu is enabled.
                case 0:
                    if (wizardMode) {
                        ((ActivityWizard) hostActivity).showStep("choose_driver");
                        hostActivity.dismissProgress();
                    } else {
                        AlertDialog.Builder builder = new DontAskAgainDialogBuilder(hostActivity,
                                getResources().getString(R.string.dialog_generic_driver_found_text),
                                R.string.button_use_generic,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager,
                                                ActivityPrinter.deviceService, ActivityPrinter.printerService,
                                                false, jobCallback);
                                    }
                                },
                                R.string.button_cancel)
                                .setCancelable(false);
                        if(!VendorChecks.isPrinterMenuDisabled()) {
                            builder.setNeutralButton(getResources().getString(R.string.button_select_manually), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openDriverSearch();
                                    dialog.cancel();
                                }
                            });
                        }
                        builder.show();
                        hostActivity.dismissProgress();
                    }
                    break;
                // No drivers were found for the first transport, so the only choices are manual
                // selection or cancel.
                case 1:
                    AlertDialog.Builder builder = new DontAskAgainDialogBuilder(hostActivity,
                            getResources().getString(R.string.dialog_driver_not_found_text),
                            R.string.button_select_manually,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openDriverSearch();
                                    dialog.cancel();
                                }
                            },
                            R.string.button_cancel)
                            .setCancelable(false);
                    builder.show();
                    hostActivity.dismissProgress();
                    break;
            }
        }
    };

    public void openDriverSearch() {
        // Large screens get the browser as a dialog fragment, which does not go through
        // onActivityResult; other screens start a full activity with request code 11, which
        // onActivityResult handles.
        if(DeviceUtils.isLargeScreen(hostActivity)){
            DriversBrowserFragment.newInstance(false, false, false).show(getFragmentManager(), "dialog");
        }else{
            Intent intent = new Intent()
                    .setClass(hostActivity, ActivityDriversBrowser.class);
            startActivityForResult(intent, 11);
        }
    }

    /**
     * Sets ActivityPrinter.printerManager up with the first driver found for its first transport.
     */
    protected void setupChosenPrinter() {
        // printerService has to be set before devicesByGroup is read because it is the lookup key.
        // A printer with no groups triggers neither a message nor a setup call.
        PrintHand.printersManager.loadGroups(ActivityPrinter.printerManager, new GroupCallback() {
            @Override
            public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> devicesByGroup) {
                List<Group> groups = ActivityPrinter.printerManager.getGroups();
                if (groups != null && groups.size() > 0) {
                    ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);

                    List<Selectable> devices = devicesByGroup.get(ActivityPrinter.printerService);
                    if (devices != null && devices.size() > 0) {
                        ActivityPrinter.deviceService = devicesByGroup.get(ActivityPrinter.printerService).get(0);
                        // An already selected first driver sends message 0 so the user confirms
                        // it; any other driver is set up at once with the flag false.
                        if (ActivityPrinter.deviceService.isSelected()) {
                            uiHandler.sendEmptyMessage(0);
                        } else {
                            PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, false, jobCallback);
                        }
                    } else {
                        uiHandler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void onLoad() {
            }
        });
    }

    /**
     * The base version ignores taps.
     */
    public void onPrinterClicked(ListView l, View v, int position, long id) {
    }

    /**
     * Shows two fixed entries: position 0 opens the manual driver search and position 1 edits the
     * description. Each flag disables its entry.
     */
    protected void showContextMenu(String title, boolean groupSelectEnable, boolean groupDescriptionEnable) {

        final String[] ITEMS = {getResources().getString(R.string.button_select_manually), getResources().getString(R.string.button_edit_description)};
        final boolean selectEnabled = groupSelectEnable;
        final boolean descriptionEnabled = groupDescriptionEnable;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_context_menu,null);

        builder.setView(dialogView);
        builder.setTitle(title);

        ListView listView = (ListView) dialogView.findViewById(R.id.list_context_menu);
        listView.setAdapter(new BaseAdapter()
                            {
                                // Returning false makes the ListView call isEnabled for each row,
                                // so the disabled entries get no click events.
                                public boolean areAllItemsEnabled ()
                                {
                                    return false;
                                }

                                public boolean isEnabled (int position){
                                    if ( !selectEnabled && position == 0 ) return false;
                                    if ( !descriptionEnabled && position == 1 ) return false;
                                    return true;
                                }

                                public int getCount ()
                                {
                                    return ITEMS.length;
                                }

                                public Object getItem (int position)
                                {
                                    return ITEMS[position];
                                }

                                public long getItemId (int position)
                                {
                                    return position;
                                }

                                public View getView (int position, View convertView, ViewGroup parent)
                                {
                                    // Rows are recycled, so every call below resets text,
                                    // description visibility, background and colour; otherwise a
                                    // reused view would keep the previous row's state.
                                    if ( convertView == null )
                                        convertView = inflater.inflate(R.layout.context_menu_item, null);

                                    TextView text = (TextView)convertView.findViewById(R.id.item_text);
                                    TextView description = (TextView)convertView.findViewById(R.id.item_description);
                                    text.setText(ITEMS[position]);
                                    description.setText(R.string.label_edit_descr_after_install);
                                    
                                    // The note about editing the description after install appears
                                    // only under a disabled "edit description" entry.
                                    if(!descriptionEnabled && position == 1) {
                                        description.setVisibility(View.VISIBLE);
                                    } else{
                                        description.setVisibility(View.GONE);
                                    }

                                    convertView.setBackgroundDrawable(getResources().getDrawable(PrintHand.darkTheme ? R.drawable.dialog_list_bg : R.drawable.list_bg));

                                    ColorStateList color =  getResources().getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color);
                                    // Disabled entries use the secondary colour; enabled ones use
                                    // the theme's button colours.
                                    if((!selectEnabled && position == 0) || (!descriptionEnabled && position == 1)){
                                        text.setTextColor(getResources().getColor(R.color.button_color_secondary));
                                    }else {
                                        text.setTextColor(color);
                                    }

                                    return convertView;
                                }
                            }


        );

        // The dialog is created before the row listener so the listener can dismiss it after
        // acting.
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            public void onItemClick (
                                                    AdapterView<?> parent,
                                                    View view,
                                                    int position,
                                                    long id)
                                            {
                                                // Only enabled rows reach here; after either action
                                                // the menu closes.
                                                switch ( position )
                                                {

                                                    case 0:
                                                        openDriverSearch();
                                                        break;

                                                    case 1:
                                                        showEditDescriptionDialog();
                                                }
                                                dialog.dismiss();
                                            }
                                        }
        );

        dialog.show();
    }

    /**
     * Passes the text, the "[b]" marker and a bold span to PrintUtils.applySpans, then sets the
     * result as SPANNABLE so the spans are shown.
     */
    private void applyBoldMarkup(TextView textView) {
        CharSequence text = textView.getText();
        StyleSpan bold = new StyleSpan(Typeface.BOLD);
        text = PrintUtils.applySpans(text, "[b]", bold);
        textView.setText(text, TextView.BufferType.SPANNABLE);
    }

    /**
     * Clearing in place keeps the same list object for anyone holding it; a new list is made only
     * when none exists yet.
     */
    protected void reloadPrinters(){
        if(printers!=null){
            printers.clear();
        } else {
            printers = ListFactory.newArrayList();
        }
    }


    /**
     * OK stays disabled until the field holds text, so an empty description cannot be saved.
     */
    private void showEditDescriptionDialog() {
        final EditText dialogEditText = new EditText(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.dialog_edit_description_title);
        builder.setView(dialogEditText);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            saveDescription(dialogEditText.getText().toString());
        }
        });
        builder.setNegativeButton(R.string.button_cancel, null);

        // The dialog is shown before getButton is used, because an AlertDialog's buttons do not
        // exist until it has been shown.
        final AlertDialog dialog = builder.create();
        dialog.show();

        dialogEditText.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Clearing the field disables OK again.
            if (s == null || s.length() == 0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            } else {
    			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
        });

        // The watcher fires only on changes and the field starts empty, so OK is disabled here at
        // the start.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Writes the title on the printer held in ActivityPrinter.printerManager, so the cast throws
     * if that object is not a core Printer. The same object (checked with ==) as the current
     * printer saves just the current printer; otherwise a copy of printers is saved as the recent
     * list.
     */
    private void saveDescription(String name) {
        Printer2 printer = ActivityPrinter.printerManager;
        ((com.torrofen.printservice.core.Printer) printer).title = name;

        if (PrintHand.printersManager.getCurrentPrinter() == printer)
            PrinterStore.saveCurrentPrinter(printer);
        else
            PrinterStore.saveRecentPrinters(new LinkedList<>(printers));
    }

}
