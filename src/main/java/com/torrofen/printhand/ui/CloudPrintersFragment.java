/*
 * Shows cloud printers in a list and finds them through PrintHand.printersManager, using a static
 * CloudCallback that turns each discovery event into a numbered message on uiHandler3. That
 * handler updates the list, hides progress, reports results or opens an authorization screen.
 * There are two sign-in paths. With Play Services (cloudMode), an account name picked by the user
 * is used. Otherwise a refresh token, saved in preferences after the authorization flow started by
 * accountsButton, is used. The callback outlives fragment instances and keeps the last printers
 * found, so a new instance starts from that list and rebinds the callback to its own handler.
 * Clicking a printer loads its groups, then message 6 sets the printer up.
 */
package com.torrofen.printhand.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.GroupCallback;
import com.torrofen.printservice.IntentCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Selectable;
import com.happy2print.premium.R;

import java.util.LinkedHashMap;
import java.util.List;

public class CloudPrintersFragment extends PrinterDetailsFragment {

    private View rootView3;
    private SharedPreferences prefs;
    private Button refreshButton;
    private Button accountsButton;
    /**
     * Account name saved under "GoogleCloudAccount". When it and the token are both null,
     * refreshPrinters asks for an account in cloud mode and otherwise does nothing.
     */
    private String accountName;
    /**
     * Refresh token read from "cloudprint_refresh_token". It is passed to discovery when Play
     * Services mode is off.
     */
    private String refreshToken;
    /**
     * Result of the Play Services check taken in onActivityCreated. onResume compares a fresh
     * check against it to detect a change and rebuild the screen.
     */
    private boolean cloudMode;
    /**
     * Flipped by every message 4, so it is true only between the first authorization intent and
     * the next one.
     */
    private boolean awaitingAuth = false;

    /**
     * Relays discovery events as message codes: 1 start, 0 printers found, 2 OK result, 3 any
     * other result, 4 an intent to start. With a null handler every event is dropped, except that
     * found printers are still stored.
     */
    public static class CloudCallback implements IntentCallback {
        /**
         * The last list passed to onPrintersFound, held as given. A later fragment copies it
         * through getPrinters, and logout clears it.
         */
        private List<Printer2> printers = ListFactory.newArrayList();
        private Handler handler;

        public CloudCallback(Handler handler) {
            this.handler = handler;
        }

        /**
         * Passing null detaches the callback, so later events reach no fragment.
         */
        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        public List<Printer2> getPrinters() {
            return printers;
        }

        @Override
        public void onStart() {
            if (handler == null) return;
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onPrintersFound(List<Printer2> printers) {
            // Stored before the handler check, so printers found while no fragment is bound can
            // still be shown by the next fragment.
            this.printers = printers;
            if (handler == null) return;
            Message message = new Message();
            message.what = 0;
            message.obj = printers;
            handler.sendMessage(message);
        }

        @Override
        public void onResult(Result result) {
            if (handler == null) return;
            if (result == Result.OK) {
                handler.sendEmptyMessage(2);
            } else {
                Message message = new Message();
                message.what = 3;
                message.obj = result;
                handler.sendMessage(message);
            }
        }

        @Override
        public void onIntent(Intent intent) {
            if (handler == null) return;
            Message message = new Message();
            message.what = 4;
            message.obj = intent;
            handler.sendMessage(message);
        }

        @Override
        public String getLocalizedText(String query) {
            // Answers the service's query through CloudAuthUtils.refreshAccessToken, using the
            // application context rather than any fragment.
            return CloudAuthUtils.refreshAccessToken(query, PrintHand.getContext());
        }

    }

    /**
     * One instance is shared by every fragment instance. attachHandler creates it only once, and
     * later fragments rebind it to their handler.
     */
    public static CloudCallback cloudCallback;

    /**
     * Runs the UI side of each callback event. Every case except 5 catches exceptions and sends
     * them to CrashReporter, so a failure in one message does not escape handleMessage.
     */
    private Handler uiHandler3 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        // reloadPrinters runs before the found printers are appended to the shared
                        // list. The adapter is then notified so the list redraws.
                        reloadPrinters();
                        printers.addAll((List<Printer2>) msg.obj);
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            // In wizard mode the list sits inside another layout, so its height is
                            // fitted to its rows 100 ms later, after the adapter change.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.fitListViewHeight((ListView) rootView3
                                            .findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
                case 1:
                    try {
                        // Discovery start: the list is reloaded without adding printers, so the
                        // old entries do not stay shown during a new search.
                        reloadPrinters();
                        adapter.notifyDataSetChanged();
                        if (wizardMode) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceUtils.fitListViewHeight((ListView) rootView3
                                            .findViewById(android.R.id.list));
                                }
                            }, 100);
                        }
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
                case 2:
                    try {
                        hostActivity.dismissProgress();
                        // Shown only after a successful discovery that leaves the list empty. A
                        // failed one goes to case 3 instead.
                        if (printers.size() == 0) showNoPrintersDialog();
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
                case 3:
                    try {
                        // Any non-OK result is handed to the host activity to report.
                        hostActivity.handleResult((Result) msg.obj);
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
                case 4:
                    try {
                        // The first request opens the authorization screen; a repeated one reports failure
                        if (!awaitingAuth) {
                            startActivity((Intent) msg.obj);
                            hostActivity.dismissProgress();
                        } else {
                            Result result = Result.DISCOVER_ERROR;
                            result.setType(ResultType.ERROR_CLOUD_AUTHORIZATION_FAILED);
                            hostActivity.handleResult(result);
                        }
                        awaitingAuth = !awaitingAuth;
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
                case 5:
                    // Sent by onActivityResult after a new token is saved. It forces discovery
                    // with that token.
                    refreshPrinters(true, refreshToken);
                    break;
                case 6:
                    try {
                        hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
                        // Runs after onGroupsLoaded has filled the static ActivityPrinter fields.
                        // The outcome goes to jobCallback.
                        PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, false,
                                jobCallback);
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                    break;
            }
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }

        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

        rootView3 = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);

        listView = (ListView) rootView3.findViewById(android.R.id.list);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);

        // Wizard mode uses the bottom panel and its refresh button, shows the account panel and
        // hides the top panel. Otherwise the top refresh button is used.
        wizardMode = isWizard();

        if (VendorChecks.isSearchNearbyHidden()) {
            try {
                // The button is looked up by resource name at run time. If the lookup fails, the
                // error is only printed and the screen still loads.
                Button searchNearbyButton = (Button) rootView3.findViewById(getResources().getIdentifier("button_search_nearby", "id", hostActivity.getPackageName()));
                searchNearbyButton.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (wizardMode) {
            refreshButton = (Button) rootView3.findViewById(R.id.button_refresh_bottom);

            rootView3.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
            ((TextView) rootView3.findViewById(R.id.text_account)).setText(accountName);

            rootView3.findViewById(R.id.top_panel).setVisibility(View.GONE);
            rootView3.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
        } else {
            refreshButton = (Button) rootView3.findViewById(R.id.button_refresh);
        }

        return rootView3;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // hostActivity is assigned here, so code that uses it (the click handlers and
        // refreshPrinters) depends on this method having run.
        hostActivity = (BaseActivity) getActivity();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        accountName = prefs.getString("GoogleCloudAccount", null);
        refreshToken = prefs.getString("cloudprint_refresh_token", null);

        cloudMode = DeviceUtils.checkPlayServices(hostActivity, "cloud", true);

        // In cloud mode a refresh forces discovery by account with a null token. Otherwise it
        // forces discovery with the token if one exists, and does nothing without one.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cloudMode) {
                    refreshPrinters(true, null);
                } else if (hasRefreshToken()) {
                    refreshPrinters(true, refreshToken);
                }
            }
        });

        accountsButton = (Button) rootView3.findViewById(R.id.button_accounts);

        // Picks one of three button states: account picker in cloud mode, logout when a token
        // exists, or sign-in.
        if (cloudMode) {
            refreshButton.setEnabled(true);
            accountsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickAccount();
                }
            });
        } else if (hasRefreshToken()) {
            showLogout();
        } else {
            showEditDescriptionDialog();
        }

        jobCallback = new HandlerResultListener(messageHandler);

        // The list is rebuilt only on a fresh start or when no adapter is set. It is seeded with
        // the shared callback's last printers, so they show before a new discovery finishes.
        if (savedInstanceState == null || listView.getAdapter() == null) {
            printers = ListFactory.newArrayList();
            if (cloudCallback != null) {
                printers.addAll(cloudCallback.getPrinters());
            }
            adapter = new PrinterListAdapter(hostActivity, printers);
            // Forced only in wizard mode. Outside it, an existing callback keeps its cached list
            // and no new discovery starts.
            refreshPrinters(wizardMode, refreshToken);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Signed-out state: refresh is disabled and the accounts button starts authorization with the
     * cloudprint scope. The reply arrives in onActivityResult.
     */
    private void showEditDescriptionDialog() {
        refreshButton.setEnabled(false);
        accountsButton.setText(R.string.label_sign_in);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudAuthUtils.requestAuthorization(CloudPrintersFragment.this, "https://www.googleapis.com/auth/cloudprint");
            }
        });
    }

    /**
     * Signed-in state. Logout returns to the signed-out state, empties both this list and the
     * shared callback's cached list, and removes the saved token.
     */
    private void showLogout() {
        refreshButton.setEnabled(true);
        accountsButton.setText(R.string.button_logout);
        accountsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditDescriptionDialog();
                reloadPrinters();
                cloudCallback.printers.clear();
                adapter.notifyDataSetChanged();
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("cloudprint_refresh_token");
                editor.commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // If Play Services availability changed while paused, the cached printers are dropped and
        // setup reruns with no saved state, so the list is rebuilt. Otherwise, when returning from
        // the authorization screen, discovery is forced again.
        if (cloudMode != DeviceUtils.checkPlayServices(hostActivity, "cloud", false)) {
            if (cloudCallback != null) {
                cloudCallback.printers.clear();
            }
            onActivityCreated(null);
        } else if (awaitingAuth) {
            refreshPrinters(true, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only when the result is recognised is the progress message shown; every result hides it.
        // A null token pair changes nothing else.
        if (CloudAuthUtils.handleAuthResult(requestCode, data, hostActivity, new CloudAuthUtils.AuthCallback() {
            @Override
            public void onAuthResult(Pair<String, String> tokens) {
                hostActivity.dismissProgress();
                if (tokens != null) {
                    showLogout();
                    // The second value of the pair is stored as the refresh token. The first is
                    // not used here.
                    refreshToken = tokens.second;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("cloudprint_refresh_token", refreshToken);
                    editor.apply();
                    // Discovery is started through message 5 on the handler rather than called
                    // directly from the callback.
                    uiHandler3.sendEmptyMessage(5);
                }
            }
        })) hostActivity.showProcessing();
    }

    private boolean hasRefreshToken() {
        // Falls back to preferences when the field is null and keeps the loaded value in the
        // field.
        if (refreshToken == null) {
            refreshToken = prefs.getString("cloudprint_refresh_token", null);
        }
        return refreshToken != null;
    }

    private void pickAccount() {
        showAccountPicker(new SourceFragment.OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(String account) {
                // Choosing the account already in use does nothing. A different one is saved and
                // triggers a forced discovery with a null token.
                if (!account.equals(accountName)) {
                    accountName = account;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("GoogleCloudAccount", accountName);
                    editor.commit();
                    refreshPrinters(true, null);
                }
            }
        });
    }

    private void refreshPrinters(boolean forced, String token) {
        // Returns early when the fragment is not attached, because the steps below need resources
        // and the host activity.
        if (!isAdded()) {
            return;
        }

        if (accountName == null && token == null) {
            if (cloudMode) pickAccount();
        } else {
            // The first discovery creates the shared callback bound to this handler. After that,
            // the callback is rebound to this fragment's handler and discovery reruns only when
            // forced.
            if (cloudCallback != null) cloudCallback.setHandler(uiHandler3);
            if (cloudCallback == null) {
                attachHandler(uiHandler3);
                hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
                // In cloud mode the token is null and the account name selects the printers.
                // Otherwise the stored token is passed.
                PrintHand.printersManager.discoverCloudPrinters(accountName, token, cloudCallback);
            } else if (forced) {
                cloudCallback.setHandler(uiHandler3);
                hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
                PrintHand.printersManager.discoverCloudPrinters(accountName, token, cloudCallback);
            }

            // The accounts button shows the chosen account name only in cloud mode. In token mode
            // it keeps its logout text.
            if (cloudMode && accountName != null) {
                accountsButton.setText(accountName);
            }
        }
    }

    /**
     * Creates the shared callback only if there is none. An existing callback keeps its current
     * handler.
     */
    public static void attachHandler(Handler handler) {
        if (cloudCallback == null) {
            cloudCallback = new CloudCallback(handler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only if this fragment's handler is still the bound one, so a binding made by a
        // newer instance survives. The callback and its printers are kept.
        if (cloudCallback != null && cloudCallback.handler == uiHandler3) {
            cloudCallback.setHandler(null);
        }
    }

    private void showNoPrintersDialog() {
        // Shown only outside wizard mode and while this fragment is visible.
        if (!isWizard() && isVisible()) {
            new DontAskAgainDialogBuilder(
                    hostActivity,
                    getResources().getString(R.string.label_no_printers_found) + "\n\n" +
                            getResources().getString(R.string.dialog_no_cloud_printers_text),
                    R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            }, 0).show();
        }
    }

    @Override
    public void onPrinterClicked(ListView l, View view, int position, long id) {
        Printer2 printerManager = printers.get(position);
        // The clicked printer becomes the static current printer. Setup waits until its groups
        // load.
        ActivityPrinter.printerManager = printers.get(position);
        PrintHand.printersManager.loadGroups(printerManager, new GroupCallback() {
            @Override
            public void onLoad() {
            }

            @Override
            public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups) {
                // The first group and its first entry are chosen, then message 6 continues on the
                // handler.
                ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);
                ActivityPrinter.deviceService = groups.get(ActivityPrinter.printerService).get(0);
                uiHandler3.sendEmptyMessage(6);
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing, so this fragment adds no printer menu through this method.
     */
    @Override
    protected void showPrinterMenu(int position) {}

}
