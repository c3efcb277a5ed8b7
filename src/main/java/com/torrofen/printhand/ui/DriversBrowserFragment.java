/*
 * Lets the user pick a printer model from a driver tree, either by walking groups level by level
 * or by filtering leaves with a typed search, and then installs the chosen driver. onCreateView
 * wires both list adapters to one ListView, starts the driver load, and swaps adapters as the
 * search text becomes empty or non-empty. Loaded items reach rootItems through loadHandler, which
 * resets the browser to the root list. A leaf click stores its value in
 * ActivityPrinter.deviceService and calls setupPrinter. The progress, confirmation, success and
 * error messages from setupPrinter arrive in installHandler, which updates the host activity and
 * closes or advances the flow according to the three argument flags.
 */
package com.torrofen.printhand.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.widget.DriverRowView;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.torrofen.printservice.ItemsCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.util.DriverItem;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DriversBrowserFragment extends DialogFragment {

    View rootView;
    /**
     * Set from the arguments in onCreateView; together with isDriverChange these flags choose what
     * message 14 (success) does: a wizard step, a refresh of printer options, a service broadcast,
     * or a plain activity result.
     */
    boolean isWizard;
    boolean isService;
    boolean isDriverChange;
    private ListView listView;
    private BrowserAdapter browserAdapter;
    /**
     * Top-level driver groups; empty until loadHandler receives message 2, and used as the tree
     * root by both browsing and searching.
     */
    private List<DriverItem> rootItems;
    private BaseActivity activity;

    /**
     * The flags travel in the argument bundle under the same keys that onCreateView reads back, so
     * they are available again when the framework recreates the fragment.
     */
    public static DriversBrowserFragment newInstance(boolean isWizard, boolean isService, boolean isDriverChange) {
        DriversBrowserFragment driversBrowserFragment = new DriversBrowserFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_wizard", isWizard);
        args.putBoolean("is_service", isService);
        args.putBoolean("is_driver_change", isDriverChange);
        driversBrowserFragment.setArguments(args);
        return driversBrowserFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_drivers_browser, null);

        listView = (ListView) rootView.findViewById(android.R.id.list);

        rootItems = new ArrayList<DriverItem>();

        // The host must be a BaseActivity, since the cast fails otherwise, and every handler below
        // calls its progress, result and finish methods.
        activity = (BaseActivity) getActivity();

        browserAdapter = new BrowserAdapter();
        listView.setAdapter(browserAdapter);

        isWizard = getArguments().getBoolean("is_wizard");
        isService = getArguments().getBoolean("is_service");
        isDriverChange = getArguments().getBoolean("is_driver_change");

        // Created before any click can happen, so that both setupPrinter calls route their
        // messages to installHandler.
        installCallback = new HandlerResultListener(installHandler);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row tag holds its position in whichever adapter built it, so the same lookup
                // works while either the browse or the search adapter is attached.
                int pos = (Integer) view.getTag();
                DriverItem item = (DriverItem) listView.getAdapter().getItem(pos);
                // Items with children are groups. The '..' row goes back to the previous history
                // entry, or to the root (null) when history has one entry or fewer. Any other
                // group is opened.
                if (item.children != null) {
                    if ("..".equals(item.title)) {
                        browserAdapter.navigateTo(browserAdapter.history.size() > 1 ? browserAdapter.history.get(browserAdapter.history.size() - 2) : null);
                    } else {
                        browserAdapter.navigateTo(item);
                    }
                } else if (item.value != null) {
                    ActivityPrinter.deviceService = item.value;
                    PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, false, installCallback);
                }

            }

        });

        rootView.setOnKeyListener(new View.OnKeyListener() {

            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is consumed only on key-up while inside some group, and at the root the
                // event is left unhandled. Example: history [A, B] returns to A; history [A]
                // returns to the root.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && browserAdapter.history.size() > 0) {
                    browserAdapter.navigateTo(browserAdapter.history.size() > 1 ? browserAdapter.history.get(browserAdapter.history.size() - 2) : null);
                    return true;
                }
                return false;
            }

        });

        // Search state is built before the text watcher is attached, because afterTextChanged uses
        // searchAdapter.
        searchResults = new Vector<DriverItem>();
        searchAdapter = new SearchAdapter();

        EditText edittext = (EditText) rootView.findViewById(R.id.search_driver);
        edittext.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                // An empty filter restores the browser at the level where it was left, since
                // searching never touches its current items.
                if (s.length() == 0) {
                    listView.setAdapter(browserAdapter);
                } else {
                    // The search runs before the adapter swap, so searchTerms and searchResults
                    // are filled before the list asks SearchAdapter for rows.
                    searchAdapter.search(s.toString());
                    if (listView.getAdapter() != searchAdapter) {
                        listView.setAdapter(searchAdapter);
                    }
                }
            }
        });

        // Loading is asynchronous; its callbacks post to loadHandler, which fills rootItems and
        // shows the root list.
        PrintHand.printersManager.loadDrivers(ActivityPrinter.printerService, loadListener);

        return rootView;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Only the title is added here; onCreateView supplies the content.
        dialog.setTitle(getActivity().getResources().getString(R.string.dialog_choose_printer_model));
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // nothing is saved
    }

    class BrowserAdapter implements ListAdapter {

        /**
         * Created on the first registration; notifyObservers does nothing until the ListView
         * registers.
         */
        private List<DataSetObserver> observers = null;

        /**
         * Path of opened groups from the top level down; empty means the root list is shown.
         */
        private Vector<DriverItem> history = new Vector<DriverItem>();
        private Vector<DriverItem> currentItems = new Vector<DriverItem>();

        public BrowserAdapter() {

        }

        /**
         * Keeps history as a path. Moving to the entry before the last pops one level, moving to a
         * new group pushes it, repeating the current group leaves history unchanged, and null
         * clears it. Example: [A, B] with A gives [A]; [A] with C gives [A, C]; [A, C] with C
         * stays [A, C].
         */
        public void navigateTo(DriverItem item) {
            if (item != null) {
                if (history.size() > 1 && history.get(history.size() - 2) == item) {
                    history.remove(history.size() - 1);
                } else if (history.size() == 0 || item != history.lastElement()) {
                    history.add(item);
                }
            } else {
                history.clear();
            }
            currentItems.clear();
            // Every non-root level starts with a '..' row, so its child rows sit one position
            // later than they do in item.children.
            if (item != null) {
                currentItems.add(new DriverItem("..", true, null));
            }
            if (item == null) {
                currentItems.addAll(rootItems);
            } else {
                currentItems.addAll(item.children);
            }
            notifyObservers();
        }

        public int getCount() {
            return currentItems.size();
        }

        public Object getItem(int position) {
            return currentItems.get(position);
        }

        public long getItemId(int position) {
            return currentItems.get(position).hashCode() << 16 + position;
        }

        /**
         * Rows are reused when convertView is given. The name, the type (1 for groups, 0
         * otherwise) and the position tag are reset on each call, because a recycled row still
         * holds its previous item's values.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            DriverItem item = currentItems.get(position);
            DriverRowView row;
            if (convertView == null) {
                row = new DriverRowView(activity, item.title, (item.isGroup ? 1 : 0));
            } else {
                row = (DriverRowView) convertView;
                row.setName(item.title);
                row.setType((item.isGroup ? 1 : 0));
            }
            row.setTag(Integer.valueOf(position));
            return row;
        }

        public boolean isEmpty() {
            return currentItems.size() == 0;
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            if (observers == null) {
                observers = new ArrayList<DataSetObserver>();
            }
            // A repeated registration is ignored, so one observer is never notified twice per
            // change.
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observers == null) {
                return;
            }
            observers.remove(observer);
        }

        public void notifyObservers() {
            if (observers != null) {
                int n = observers.size();
                for (int i = 0; i < n; i++) {
                    observers.get(i).onChanged();
                }
            }

        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Lowercased words of the current filter, shared by collectMatches and SearchAdapter.getView;
     * set by search before the search adapter is attached.
     */
    private String[] searchTerms;

    private SearchAdapter searchAdapter;

    /**
     * Matching leaves in depth-first tree order; cleared at the start of every search.
     */
    private List<DriverItem> searchResults;

    class SearchAdapter implements ListAdapter {

        private List<DataSetObserver> observers = null;

        public void search(String filter) {
            searchResults.clear();
            // Splitting on single spaces can yield empty terms. They match every title because
            // contains of an empty string is true, so "hp  laser" behaves like "hp laser".
            searchTerms = filter.toLowerCase().split(" ");
            for (DriverItem item : rootItems) {
                collectMatches(item);
            }
            notifyObservers();
        }

        /**
         * Walks the tree recursively and tests only leaves (children null). A leaf is kept when
         * its lowercased title contains every term, in any order. Example: terms ["laser", "hp"]
         * keep "HP LaserJet 1020".
         */
        private void collectMatches(DriverItem item) {
            if (item.children == null) {
                String search = item.title.toLowerCase();
                boolean matches = true;
                for (String parts : searchTerms) {
                    if (!search.contains(parts)) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    searchResults.add(item);
                }
            } else {
                for (DriverItem child : item.children) {
                    collectMatches(child);
                }
            }
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            if (observers == null) {
                observers = new ArrayList<DataSetObserver>();
            }
            if (!observers.contains(observer)) {
                observers.add(observer);
            }
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            if (observers == null) {
                return;
            }
            observers.remove(observer);
        }

        public int getCount() {
            return searchResults.size();
        }

        public Object getItem(int position) {
            return searchResults.get(position);
        }

        public long getItemId(int position) {
            return searchResults.get(position).hashCode() << 16 + position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            DriverItem item = searchResults.get(position);
            SpannableStringBuilder name = new SpannableStringBuilder(item.title);
            // Offsets are found in the lowercased title and then applied to the original text,
            // which relies on lowercasing keeping character positions.
            String search = item.title.toLowerCase();
            for (String parts : searchTerms) {
                // empty terms (from repeated spaces) would never advance the search
                if (parts.length() == 0) {
                    continue;
                }
                int pos = search.indexOf(parts);
                while (pos >= 0) {
                    name.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + parts.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Resuming one character past the last hit also bolds overlapping occurrences:
                    // for "aa" in "aaa", the spans are 0–2 and 1–3.
                    pos = search.indexOf(parts, pos + 1);
                }
            }
            DriverRowView row;
            if (convertView == null) {
                row = new DriverRowView(activity, name, (item.isGroup ? 1 : 0));
            } else {
                row = (DriverRowView) convertView;
                row.setName(name);
                row.setType((item.isGroup ? 1 : 0));
            }
            row.setTag(Integer.valueOf(position));
            return row;
        }

        public boolean isEmpty() {
            return searchResults.isEmpty();
        }

        public void notifyObservers() {
            if (observers != null) {
                int n = observers.size();
                for (int i = 0; i < n; i++) {
                    observers.get(i).onChanged();
                }
            }

        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isEnabled(int position) {
            return true;
        }

    }

    /**
     * Created in onCreateView around installHandler. It is used for the first setupPrinter call
     * (false) and for the confirmed retry (true).
     */
    private HandlerResultListener installCallback;

    /**
     * Receives setup progress from setupPrinter through installCallback. Messages 1 and 13 show a
     * processing message, 2 hides it, 12 sets a percentage from the "percent" extra, 11 asks for
     * confirmation, 14 reports success and 15 reports failure. Messages that arrive once the host
     * is gone or finishing are dropped.
     */
    private Handler installHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                    break;
                case 2:
                    activity.dismissProgress();
                    break;
                case 10:
                    activity.finish();
                    activity.dismissProgress();
                    break;
                case 11:
                    // Confirming repeats setupPrinter for the same device with the flag set to
                    // true, and shows progress again until the next message arrives.
                    new DontAskAgainDialogBuilder(activity, getResources().getString(R.string.dialog_install_drivers_text), R.string.button_install, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));

                            PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, true, installCallback);
                        }
                    }, R.string.button_cancel).setCancelable(false).show();
                    activity.dismissProgress();
                    break;
                case 12:
                    activity.setProgressPercent(msg.getData().getInt("percent"));
                    break;
                case 13:
                    activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                    break;
                case 14:
                    // The wizard and driver-change flows keep the host open. The dialog is
                    // dismissed, with any failure reported rather than thrown. Then either the
                    // wizard moves to its test-print step or the printer options are rebuilt.
                    if (isWizard || isDriverChange) {
                        activity.dismissProgress();
                        try {
                            dismiss();
                        } catch (Exception e) {
                            CrashReporter.report(e);
                        }
                        if (isWizard) {
                            ((ActivityWizard) activity).showStep("test_print");
                        } else {
                            activity.dismissProgress();
                            try {
                                dismiss();
                            } catch (Exception e) {
                                CrashReporter.report(e);
                            }
                            PrinterOptionsFragment destinationFragment = null;
                            // The options fragment sits in a different holder for each
                            // orientation. When neither holder has one, a PrinterOptionsFragment
                            // in the details pane is used instead.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                destinationFragment = (PrinterOptionsFragment) getFragmentManager().findFragmentById(R.id.fragment_options_holder_v);
                            } else {
                                destinationFragment = (PrinterOptionsFragment) getFragmentManager().findFragmentById(R.id.fragment_options_holder_h);
                            }
                            //фрагмент не добавлен в активити
                            if (destinationFragment == null) {
                                Fragment checkFragment = getFragmentManager().findFragmentById(R.id.details);
                                if (checkFragment != null && checkFragment instanceof PrinterOptionsFragment) {
                                    destinationFragment = (PrinterOptionsFragment) checkFragment;
                                }
                            }

                            if (destinationFragment != null) {

                                destinationFragment.buildOptionViews();

                                BaseActivity d = (BaseActivity) destinationFragment.getActivity();
                                // The preview is flagged for refresh. A preview host is resumed
                                // directly so that it picks this up now; any other host only sets
                                // layoutPending for a later preview.
                                BasePreviewActivity.refreshPending = true;
                                if (d instanceof BasePreviewActivity) {
                                    d.onResume();
                                } else {
                                    BasePreviewActivity.layoutPending = true;

                                }

                            }

                            if (activity instanceof ActivityPreviewV2) {
                                ((ActivityPreviewV2) activity).refreshPrinterOptions();
                            }
                        }
                    } else {
                        // Outside those flows the host closes. As a service it first broadcasts a
                        // "printer_setup" intent; otherwise it returns result code 1 to its
                        // caller.
                        if (isService) {
                            Intent intent = new Intent("printer_setup");
                            activity.sendBroadcast(intent);
                            activity.dismissProgress();
                            activity.finish();
                        } else {
                            activity.dismissProgress();
                            activity.setResult(1);
                            activity.finish();
                        }
                    }
                    break;
                case 15:
                    activity.dismissProgress();
                    // Failures that carry a Result go to the host's own result handling; otherwise
                    // the "message" extra is shown under a generic driver-setup error.
                    if (msg.obj instanceof Result) {
                        activity.handleResult((Result) msg.obj);
                    } else {
                        activity.showErrorWithText(R.string.dialog_driver_setup_error, msg.getData().getString("message"));
                    }
                    break;
            }
        }
    };

    /**
     * Forwards load callbacks to loadHandler as message 1 (started) and message 2 (items in obj),
     * so the list is changed only on the thread whose looper loadHandler was created on.
     */
    private ItemsCallback loadListener = new ItemsCallback() {

        @Override
        public void onStart() {
            loadHandler.sendEmptyMessage(1);
        }

        @Override
        public void onItemsLoaded(List<DriverItem> items) {
            Message msg = new Message();
            msg.obj = items;
            msg.what = 2;
            loadHandler.sendMessage(msg);
        }

    };

    private Handler loadHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
                    break;
                case 2:
                    activity.dismissProgress();
                    // A null list keeps the previous rootItems. Either way the browser resets to
                    // the root and clears its history.
                    if (msg.obj != null) {
                        rootItems = (List<DriverItem>) msg.obj;
                    }
                    browserAdapter.navigateTo(null);
                    break;
            }

        }

    };

}
