/*
 * Decides whether the app is licensed and reports the outcome only as empty messages to the
 * caller's Handler, never as a return value. startCheck first tests the disabled-check flag and
 * the store whitelist, which grant premium at once. Otherwise a background thread either matches
 * the device model or binds to the Play licensing service. Binding leads to onServiceConnected,
 * whose checkLicense answer arrives in LicenseCallback on a binder thread, after which the
 * connection is unbound.
 */
package com.torrofen.printhand.licensing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;

import java.security.SecureRandom;
import java.util.List;

public class LicenseChecker implements ServiceConnection {

    /**
     * Compared by exact, case-sensitive equality with PrintHand.getVendor(); a match skips every
     * service check.
     */
    private String[] whitelistedStores = new String[]{
            "amazon",
            "snappcloud",
            "cloudlink",
            "barnesnoble",
            "blackberry",
            "knox",
            "samsungapps",
            "hammermill",
            "gd",
            "yandex",
    };

    /**
     * Consulted only when VendorChecks.isBenq() holds, and matched ignoring case, so a model
     * reported as "rp860k" matches "RP860K" and yields message 20.
     */
    private String[] printerModels = new String[]{
            "RM5501K",
            "RM5505K",
            "RM6501K",
            "RM6505K",
            "RM7501K",
            "RM8601K",
            "RP553K",
            "RP55X",
            "RP65X",
            "RP65XP",
            "RP650K",
            "RP653K",
            "RP654K",
            "RP6501K",
            "RP704K",
            "RP750K",
            "RP75X",
            "RP75XP",
            "RP7501K",
            "RP755S",
            "RP860K",
            "RP86X",
            "RP86XP",
            "RP8601K",
            "RP860S",
            "RR65X",
            "CM6501K",
            "CM7501K",
            "CM8601K",
            "CP6501K",
            "CP7501K",
    };

    private Context context;

    private Handler handler;

    /**
     * A Thread can be started only once, so startCheck may reach checkThread.start() at most once
     * per instance.
     */
    private Thread checkThread = new Thread() {
        @Override
        public void run() {
            try {
                if (VendorChecks.isBenq()) {
                    for (String cm : printerModels) {
                        if (cm.equalsIgnoreCase(Build.MODEL)) {
                            handler.sendEmptyMessage(20);
                            return;
                        }
                    }
                    handler.sendEmptyMessage(21);
                } else {
                    if (PrintHand.printer2Go) {
                        handler.sendEmptyMessage(21);
                    } else {
                        // True means the answer comes later through onServiceConnected; false
                        // means no callback will follow, so failure is reported here.
                        boolean result = context.bindService(resolveServiceIntent(context, new Intent("com.android.vending.licensing.ILicensingService")), LicenseChecker.this, Context.BIND_AUTO_CREATE);
                        if (!result) {
                            handler.sendEmptyMessage(21);
                        }
                    }
                }
            } catch (Exception e) {
                // The handler hears back from this thread on every path except a successful bind.
                handler.sendEmptyMessage(21);
            }
        }
    };

    public LicenseChecker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * The whitelisted branch sends message 12 synchronously on the caller's thread; the other
     * branch returns at once.
     */
    public void startCheck() {
        if (!isWhitelisted()) {
            checkThread.start();
        } else {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(PrintHand.getContext()).edit();
            edit.putString("dynamixsofware", "dynamixsofware");
            edit.commit();
            PrintHand.setPremium(true);
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Returns null unless exactly one installed service answers the action, so zero matches or two
     * competing matches both give null.
     */
    private static Intent resolveServiceIntent(Context context, Intent baseIntent) {
        PackageManager manager = context.getPackageManager();

        List<ResolveInfo> packages = manager.queryIntentServices(baseIntent, 0);
        if (packages == null || packages.size() != 1) {
            return null;
        }

        ResolveInfo serviceInfo = packages.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        Intent explicitIntent = new Intent(baseIntent);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    private boolean isWhitelisted() {
        boolean whitelisted = false;

        if (PrintHand.isLicenseCheckDisabled()) {
            whitelisted = true;
        } else {
            for (int i = 0; i < whitelistedStores.length; i++) {
                if (PrintHand.getVendor().equals(whitelistedStores[i])) {
                    whitelisted = true;
                    break;
                }
            }
        }


        return whitelisted;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Gives a Proxy when the service runs in another process, making checkLicense a one-way
        // transaction.
        LicensingService licencingService = LicensingService.Stub.asInterface(binder);
        try {
            // The random int widens to the long nonce parameter.
            licencingService.checkLicense(new SecureRandom().nextInt(), context.getPackageName(), new LicenseCallback());
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(21);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    private class LicenseCallback extends LicenseResultListener.Stub {
        @Override
        public void onLicenseResult(int responseCode, String signedData, String signature) throws RemoteException {
            // codes 0 and 2 report success, 1 and 3 report failure
            if (responseCode == 0 || responseCode == 2) {
                handler.sendEmptyMessage(20);
            } else if (responseCode == 1 || responseCode == 3) {
                handler.sendEmptyMessage(21);
            }

            // Unbinds after every response code, including codes that send no message.
            try {
                context.unbindService(LicenseChecker.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
