/*
 * Shows the "upgrade to premium" choice dialog and runs the chosen path: a new purchase, a
 * restore, a promo code or an offline activation key. The resulting work runs on helper objects or
 * background threads, and every outcome is posted as an integer code to the shared resultHandler.
 * The handler updates the premium flag and the stored preference, shows toasts or errors, and
 * disposes the billing service. The closeWhenDone flag ties together a purchase started from the
 * handler and the later result that must dispose billing. The pendingCount and awaitingResult
 * fields count outstanding checks so that onUpgradeFinished runs once they all report back.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.intentapi.ISetLicenseCallback;
import com.torrofen.intentapi.Result;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.OLC;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.ActivationCodeChecker;
import com.torrofen.printhandutils.AndroidVersion;
import com.torrofen.printhandutils.XmlHelper;
import com.torrofen.printservice.secure.HttpTransportBase;
import com.flurry.android.FlurryAgent;
import com.happy2print.premium.R;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses can override onUpgradeFinished to react when every counted check has reported.
 */
public class PaymentUpgradeDialog extends DialogFragment {

    /**
     * Host used for progress, error and toast UI throughout. It is set by the second constructor,
     * or filled in onResume when still null.
     */
    protected BaseActivity activity;

    public PaymentUpgradeDialog() {
        super();
        try {
            // The cast is wrapped so that a failure is reported to CrashReporter instead of
            // aborting construction.
            activity = (BaseActivity) getActivity();
        } catch (Exception e) {
            CrashReporter.report(e);
            e.printStackTrace();
        }
    }

    /**
     * Use this constructor when the caller already holds the host; it must be a BaseActivity
     * because the progress and error helpers live there.
     */
    public PaymentUpgradeDialog(BaseActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Cleared by result code 1; nothing in this class sets it to true.
     */
    protected boolean pending = false;
    /**
     * Written only by serverCheckThread. It stays false on an error element, a zero code, an HTTP
     * failure or any exception.
     */
    protected boolean licensed = false;
    /**
     * Set by codes 2 and 3; allowedFlag always mirrors it.
     */
    protected boolean allowed = false;
    protected boolean allowedFlag = false;

    /**
     * Decides whether codes 2 and 3 count down pendingCount and dispose billing. startUpgradeCheck
     * resets it to false.
     */
    protected boolean awaitingResult = false;
    /**
     * Set when codes 4 or 5 start a purchase, so the next terminal result disposes billing exactly
     * once and then clears it.
     */
    protected boolean closeWhenDone = false;

    /**
     * Decremented by code 1, and by codes 2 and 3 while awaitingResult is set. onUpgradeFinished
     * fires only when it hits exactly zero. Example: with 2 pending and awaitingResult true, code
     * 2 leaves 1, then code 1 leaves 0 and triggers the callback.
     */
    protected int pendingCount = 0;

    protected View dialogView;
    protected RadioGroup upgradeOptions;

    /**
     * Posts the vendor name to the payments endpoint and derives licensed from the XML reply. The
     * whole run holds this thread object's monitor.
     */
    Thread serverCheckThread = new Thread() {
        public void run() {
            synchronized (serverCheckThread) {
                try {
                    // Falls back to plain HTTP when the platform reports no HTTPS support.
                    String reqUrl = AndroidVersion.supportsHttps() ? "https://billing.example/php/payments_api.php" : "http://billing.example/php/payments_api.php";
                    HttpTransportBase httpTransport = HttpTransportBase.createTransport(getActivity());
                    // 15 * 1000 gives a 15-second timeout in milliseconds.
                    httpTransport.setTimeout(15 * 1000);
                    httpTransport.addFormParam("company", PrintHand.getVendor());
                    httpTransport.post(reqUrl);
                    httpTransport.logResponse();
                    if (httpTransport.isSuccess()) {
                        String responseText = httpTransport.getResponseText();

                        // Newlines and tabs are stripped so that indentation does not add
                        // whitespace text nodes among the children walked below.
                        String str = responseText.replace("\n", "");
                        str = str.replace("\t", "");
                        ByteArrayInputStream utf8Reader = new ByteArrayInputStream(str.getBytes("UTF-8"));
                        Document doc = XmlHelper.parse(utf8Reader);

                        // Scans top-level nodes for "response". Within it, the first "error" or
                        // "result" child decides the outcome and returns; other children are
                        // skipped. If neither appears, licensed keeps its previous value.
                        NodeList children = doc.getChildNodes();
                        for (int i = 0; i < children.getLength(); i++) {
                            Node node = children.item(i);
                            if (node.getNodeName().equals("response")) {
                                NodeList rChildren = children.item(i).getChildNodes();
                                for (int j = 0; j < rChildren.getLength(); j++) {
                                    Node rNode = rChildren.item(j);
                                    if (rNode.getNodeName().equals("error")) {
                                        licensed = false;
                                        return;
                                    } else {
                                        if (rNode.getNodeName().equals("result")) {
                                            Node code = rNode.getAttributes().getNamedItem("code");
                                            // Trim lets " 1 " parse. A non-numeric value throws
                                            // NumberFormatException, and a missing code attribute
                                            // throws NullPointerException; the outer catch turns
                                            // both into licensed = false.
                                            Integer result = Integer.valueOf(code.getNodeValue().trim());
                                            // Any nonzero code counts as licensed. Example:
                                            // code="2" sets true, code="0" sets false.
                                            if (result == 0) {
                                                licensed = false;
                                            } else {
                                                licensed = true;
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        licensed = false;
                    }
                } catch (Exception e) {
                    licensed = false;
                }
            }
        }
    };

    /**
     * Single dispatch point for all asynchronous outcomes. It is bound to the Looper of the thread
     * that constructs the fragment. Worker threads and callbacks post codes here, so all UI and
     * preference changes happen on that thread.
     */
    protected Handler resultHandler = new Handler() {
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                // A counted check completed.
                case 1:
                    pending = false;
                    pendingCount--;
                    if (pendingCount == 0) {
                        onUpgradeFinished();
                    }
                    break;
                case 2:
                    // Billing is permitted when the app runs under one specific package name or
                    // when the global billingAllowed switch is on.
                    allowed = PrintHand.getContext().getPackageName().equals("com.torrofen.printhand") || PrintHand.billingAllowed;
                    allowedFlag = allowed;
                    // Outside a counted check, only the flags change and billing is left alive.
                    if (awaitingResult) {
                        pendingCount--;
                        if (pendingCount == 0) {
                            onUpgradeFinished();
                        }
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                    }
                    break;
                case 3:
                    // Billing not permitted. The bookkeeping matches code 2, except that billing
                    // is disposed before counting down.
                    allowed = false;
                    allowedFlag = allowed;
                    if (awaitingResult) {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                        pendingCount--;
                        if (pendingCount == 0) {
                            onUpgradeFinished();
                        }
                    }
                    break;
                case 4:
                    // A purchase starts only when not yet premium. closeWhenDone ensures the
                    // eventual result disposes billing. An already-premium user gets billing
                    // disposed immediately.
                    if (!PrintHand.isPremium()) {
                        closeWhenDone = true;
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.startPurchase();
                        }
                    } else {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                    }
                    break;
                case 5:
                    // Same as code 4, but first clears the progress indicator.
                    activity.dismissProgress();
                    if (!PrintHand.isPremium()) {
                        closeWhenDone = true;
                        if (ServiceLocator.billing != null) ServiceLocator.billing.startPurchase();
                    } else {
                        if (ServiceLocator.billing != null) ServiceLocator.billing.dispose();
                    }
                    break;
                // Purchase or restore succeeded
                case 6:
                case 9:
                case 12:
                case 13:
                case 14:
                    // Shared success path for purchase and restore codes. It persists the premium
                    // marker, flips the in-memory flag, toasts, refreshes the action bar and logs
                    // an analytics event.
                    activity.dismissProgress();
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
                    // substring(4, 19) needs a package name of at least 19 characters. It stores
                    // the 15 characters starting at index 4 under this key, and code 11 removes
                    // the same key.
                    editor.putString("dynamixsofware", PrintHand.getContext().getPackageName().substring(4, 19));
                    // commit writes synchronously, so the marker is on disk before the premium
                    // flag and UI change.
                    editor.commit();
                    PrintHand.setPremium(true);
                    String toastMessage = activity.getString(R.string.toast_purchase_ok, activity.getString(R.string.app_name));
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                    activity.getMenuHelper().refreshActionBar();

                    // Maps the code to analytics labels. 6 is a Google Play purchase, 14 a promo
                    // purchase, 13 a promo restore, 9 a Google Play restore and 12 a PayPal
                    // restore. Example: code 13 logs "Restore" with Billing=Promo.
                    Hashtable<String, String> params = new Hashtable<String, String>();
                    String provider = "";
                    String flurryName = "Purchase";
                    int msgWhat = msg.what;
                    if (msgWhat == 6) {
                        provider = "Google Play";
                        flurryName = "Purchase";
                    } else if (msgWhat == 14) {
                        provider = "Promo";
                        flurryName = "Purchase";
                    } else if (msgWhat == 13) {
                        provider = "Promo";
                        flurryName = "Restore";
                    } else if (msgWhat == 9) {
                        provider = "Google Play";
                        flurryName = "Restore";
                    } else if (msgWhat == 12) {
                        provider = "PayPal";
                        flurryName = "Restore";
                    }
                    params.put("Billing", provider);
                    params.put("Company", VendorChecks.getVendor());
                    FlurryAgent.logEvent(flurryName, params);

                    // Billing is disposed only when this handler started the purchase, then the
                    // flag is reset so later results do not dispose again.
                    if (closeWhenDone) {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                        closeWhenDone = false;
                    }
                    break;
                case 7:
                    // Purchase failed: show the generic upgrade error, then apply the same cleanup
                    // rule.
                    activity.dismissProgress();
                    activity.showErrorRes(R.string.error_upgrade_failed);
                    if (closeWhenDone) {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                        closeWhenDone = false;
                    }
                    break;
                case 8:
                    // Ends the flow silently. Only the progress indicator is cleared, with no
                    // message.
                    activity.dismissProgress();
                    if (closeWhenDone) {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                        closeWhenDone = false;
                    }
                    break;
                case 10:
                    activity.dismissProgress();

                    // A null obj gives the plain restore error. activateWithCode attaches the
                    // checker's result code as obj, which selects the formatted message; that
                    // formatted call uses only resource ids.
                    if (msg.obj == null) {
                        activity.showErrorRes(R.string.error_restore_failed);
                    } else {
                        activity.showFormattedErrorRes(R.string.error_restore_failed_code, R.string.error_paypal_transaction, R.string.email);
                    }
                    if (closeWhenDone) {
                        if (ServiceLocator.billing != null) {
                            ServiceLocator.billing.dispose();
                        }
                        closeWhenDone = false;
                    }
                    break;
                // License revoked
                case 11: {
                    // Revocation removes the stored marker and clears the premium flag. The UI
                    // refresh and billing cleanup each have their own try, so a failing refresh
                    // still lets cleanup run.
                    SharedPreferences.Editor licenseEditor = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
                    licenseEditor.remove("dynamixsofware");
                    licenseEditor.commit();
                    PrintHand.setPremium(false);
                    try {
                        activity.getMenuHelper().refreshActionBar();
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                    try {
                        if (closeWhenDone) {
                            if (ServiceLocator.billing != null) {
                                ServiceLocator.billing.dispose();
                            }
                            closeWhenDone = false;
                        }
                    } catch (Exception e) {
                        CrashReporter.report(e);
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Progress is shown while the view is built and dismissed before the dialog is returned.
        Activity activityContext = getActivity();
        activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
        LayoutInflater inflater = activityContext.getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_fragment_payment, null);
        ((TextView) dialogView.findViewById(R.id.label_message)).setVisibility(View.GONE);
        upgradeOptions = (RadioGroup) dialogView.findViewById(R.id.radio_group);
        showUpgradeOptions();
        // For this vendor, the options are hidden and a fixed message is shown instead. Passing
        // null as the positive text leaves the dialog with only Cancel.
        boolean isKnox = PrintHand.getVendor().equals("knox");
        if (isKnox) {
            upgradeOptions.setVisibility(View.GONE);
            ((TextView) dialogView.findViewById(R.id.label_message)).setVisibility(View.VISIBLE);
            ((TextView) dialogView.findViewById(R.id.label_message)).setText(R.string.dialog_upgrade_knox);
        }
        activity.dismissProgress();
        return new AlertDialog.Builder(activityContext)
                .setTitle(getResources().getString(R.string.upgrade_premium))
                .setView(dialogView)
                .setPositiveButton(isKnox
                                ? null
                                : getResources().getString(R.string.button_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Continue starts the selected path, then cancels this chooser;
                                // the follow-up dialogs and threads live on independently.
                                handleOptionSelected(upgradeOptions.getCheckedRadioButtonId());
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the host reference once the fragment is attached, if no constructor supplied it.
        if (activity == null)
            try {
                activity = (BaseActivity) getActivity();
            } catch (Exception e) {
                CrashReporter.report(e);
                e.printStackTrace();
            }
    }

    protected void showUpgradeOptions() {
        // Purchase, restore and promo options are always shown. Offline activation appears only
        // when the global flag enables it.
        dialogView.findViewById(R.id.new_upgrade).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.restore_upgrade).setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.upgrade_restore_promo).setVisibility(View.VISIBLE);
        if (PrintHand.offlineActivationEnabled) {
            dialogView.findViewById(R.id.upgrade_restore_offline).setVisibility(View.VISIBLE);
        }
    }

    protected void handleOptionSelected(int selectedOption) {
        // Progress is shown first. The promo path dismisses it at once, and the other paths leave
        // it to later steps.
        activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
        // Each radio button's checked state is tested in a fixed order, and the first one checked
        // wins. Purchase and restore get the fragment manager to host their own dialogs.
        if (((RadioButton) dialogView.findViewById(R.id.new_upgrade)).isChecked()) {
            UpgradePaymentDialog purchaseDialog = new UpgradePaymentDialog(activity, getFragmentManager());
            purchaseDialog.start();
        } else if (((RadioButton) dialogView.findViewById(R.id.restore_upgrade)).isChecked()) {
            RestorePaymentDialog restoreDialog = new RestorePaymentDialog(activity, getFragmentManager());
            restoreDialog.start();
        } else if (((RadioButton) dialogView.findViewById(R.id.upgrade_restore_promo)).isChecked()) {
            showPromoCodeDialog();
        } else if (((RadioButton) dialogView.findViewById(R.id.upgrade_restore_offline)).isChecked()) {
            showActivationKeyDialog();
        }
    }

    /**
     * Reuses the transaction layout, revealing its activation label and field. The password field
     * there holds the key, and the activation field holds the activation code.
     */
    private void showActivationKeyDialog() {
        final View promoView = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
        TextView activationLabel = (TextView) promoView.findViewById(R.id.activation_label);
        activationLabel.setText(R.string.label_activation_key);
        activationLabel.setVisibility(View.VISIBLE);
        promoView.findViewById(R.id.edit_activation).setVisibility(View.VISIBLE);
        // Progress stays up while this dialog is open. Validation errors and Cancel dismiss it,
        // while the background path leaves it for a handler code to clear.
        activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher2)
                .setTitle(R.string.label_upgrade_restore_promo)
                .setView(promoView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String password = ((EditText) promoView.findViewById(R.id.password_edit)).getText().toString();
                        final String activation = ((EditText) promoView.findViewById(R.id.edit_activation)).getText().toString();
                        // The key must be exactly 16 characters. Example: 15 characters goes to
                        // the retry error, 16 continues.
                        if (!password.isEmpty() && password.length() == 16) {
                            if (activation.isEmpty()) {
                                // Retry reopens this same dialog, so the user re-enters both
                                // fields.
                                activity.showErrorWithRetry(R.string.error_activationcode_field_empty, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        showActivationKeyDialog();
                                    }
                                });
                                activity.dismissProgress();
                            } else {
                                // OLC.run gets the handler so that it can report back through the
                                // same result codes as the other paths.
                                Thread thread = new Thread() {
                                    public void run() {
                                        try {
                                            OLC olc = new OLC();
                                            // getBytes uses the platform default charset.
                                            olc.run(password.getBytes(), activation, resultHandler);
                                        } catch (Throwable err) {
                                            err.printStackTrace();
                                        }
                                    }
                                };
                                thread.start();
                            }
                        } else {
                            activity.showErrorWithRetry(R.string.error_transactionid_field_empty, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showActivationKeyDialog();
                                }
                            });
                            activity.dismissProgress();
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.dismissProgress();
                        dialog.cancel();
                    }
                }).create().show();
    }


    private void showPromoCodeDialog() {
        // Clears the progress shown by handleOptionSelected before asking for input.
        activity.dismissProgress();
        final View promoView = LayoutInflater.from(activity).inflate(R.layout.dialog_transaction, null);
        ((TextView) promoView.findViewById(R.id.password_label)).setText(R.string.label_upgrade_restore_promo_reqired);
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_launcher2)
                .setTitle(R.string.label_upgrade_restore_promo)
                .setView(promoView)
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        final String password = ((EditText) promoView.findViewById(R.id.password_edit)).getText()
                                .toString();
                        // An empty code shows a retry error that reopens this dialog.
                        if (password.equals("")) {
                            activity.showErrorWithRetry(R.string.error_code_field_empty, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    showPromoCodeDialog();
                                }
                            });
                        } else if (password.equals("IPaper")) {
                            AdBannerDialog adBannerDialog = new AdBannerDialog(activity);
                            adBannerDialog.showWelcomeLayout();
                            adBannerDialog.setCancelable(false);
                            adBannerDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PrintHand.setVendor("hammermill");
                                    resultHandler.sendEmptyMessage(14);
                                }
                            });
                            adBannerDialog.show();
                        } else {
                            // Every other code goes to the vendor-specific or generic promo check.
                            activateWithCode(password);
                        }
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).create().show();
    }

    private void activateWithCode(final String password) {
        // Progress is shown until the handler receives code 10, 12 or 13.
        activity.showProgressMessage(PrintHand.getContext().getResources().getString(R.string.label_processing));
        Thread PromoCodeChecker = new Thread() {
            public void run() {
                ActivationCodeChecker checker = new ActivationCodeChecker(PrintHand.getContext());
                // A null pair posts code 10 without obj, which gives the plain error.
                Pair<Integer, String> action = checker.checkPromoLicense(password);
                if (action != null) {
                    int result = action.first;
                    String deviceId = action.second;
                    // 100 is the success value, posted as code 13 (promo restore). The returned
                    // device id is then stored under "device_id".
                    if (result == 100) {
                        resultHandler.sendEmptyMessage(13);
                        PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit().putString("device_id", deviceId).apply();
                    } else {
                        // obtainMessage boxes the result into obj, which makes code 10 pick the
                        // formatted error. Example: result 3 posts code 10 with obj 3.
                        Message msg = resultHandler.obtainMessage(10, result);
                        resultHandler.sendMessage(msg);
                    }
                } else {
                    resultHandler.sendEmptyMessage(10);
                }
            }
        };

        // One vendor validates through ServiceLocator.LicenseCheckThread; every other vendor uses
        // the local promo checker thread.
        if (PrintHand.getVendor().equals("denovix")) {
            ServiceLocator.LicenseCheckThread checkThread = new ServiceLocator.LicenseCheckThread(password, new ISetLicenseCallback.Stub() {
                @Override
                public void start() throws RemoteException {
                }

                @Override
                public void finish(Result result) throws RemoteException {
                    // The first Result constant (ordinal 0) counts as success and posts code 12,
                    // reported as a PayPal restore. Any other constant posts code 10 without obj.
                    int state = result.ordinal();
                    if (state == 0) {
                        resultHandler.sendEmptyMessage(12);
                    } else {
                        resultHandler.sendEmptyMessage(10);
                    }
                }

                @Override
                public void serverCheck() throws RemoteException {

                }
            }, null);
            checkThread.start();
        } else {
            PromoCodeChecker.start();
        }
    }

    /**
     * Clearing awaitingResult stops codes 2 and 3 from counting down or disposing billing during
     * this check. Billing is initialised with resultHandler so that its outcomes arrive as the
     * codes above.
     */
    protected void startUpgradeCheck() {
        awaitingResult = false;
        if (ServiceLocator.billing != null) {
            ServiceLocator.billing.init(activity, resultHandler);
        }

        // The runtime class name is tested, so a subclass's name decides whether this vendor
        // starts a purchase instead of a restore.
        if (PrintHand.getVendor().equals("blackberry") && getClass().getName().contains("DialogFragmentPaymentUpgrade")) {
            if (ServiceLocator.billing != null) {
                ServiceLocator.billing.startPurchase();
            }
        } else {
            if (ServiceLocator.billing != null) {
                ServiceLocator.billing.restorePurchases();
            }
        }
        // Progress is shown last; the handler's purchase and restore result codes clear it.
        activity.showProgressMessage(getResources().getString(R.string.label_processing));
    }

    // Called once all pending checks have finished; empty by default.
    protected void onUpgradeFinished() {
    }

}
