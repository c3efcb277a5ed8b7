/*
 * An Android service that lazily creates a process-wide PrintersManager and, on each bind, resets
 * its printer lists and starts a Flurry session that unbind ends. Code outside the service can get
 * the same manager without binding through getInstance.
 */
package com.torrofen.printservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.flurry.android.FlurryAgent;
import com.torrofen.printingsdk.IPrintingSdk;
import com.torrofen.printhandutils.Initializer;
import com.torrofen.printhandutils.settings.SettingsResolver;

import java.util.ArrayList;
import java.util.List;

public class PrintingService extends Service {

    /**
     * Static, so the process shares one PrintersManager, created by whichever of getInstance,
     * onStartCommand or onBind runs first.
     */
    private static PrintersManager manager;
    private IPrintingSdk.Stub binder;
    private List<Printer2> printers;
    private List<Printer2> pending;
    private List<Printer2> active;
    private List<Printer2> completed;
    private List<Printer2> failed;
    private List<Printer2> cancelled;

    /**
     * Only the first creating call's context, error handler and resolver take effect; later calls
     * return the existing manager and ignore their arguments.
     */
    public static PrintersManager getInstance(Context context, ErrorHandler eH,
                                              SettingsResolver settings) {
        if (manager == null) {
            manager = new PrintersManager(context, eH, settings);
        }
        return manager;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (manager == null) {
            // When the service starts before getInstance has run, the manager is created with no
            // error handler and no resolver.
            manager = new PrintersManager(this, null, null);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start requests arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (manager == null) {
            manager = new PrintersManager(this, null, null);
        }

        // Each bind replaces all six lists with new empty ones.
        printers = new ArrayList<Printer2>();
        pending = new ArrayList<Printer2>();
        active = new ArrayList<Printer2>();
        completed = new ArrayList<Printer2>();
        failed = new ArrayList<Printer2>();
        cancelled = new ArrayList<Printer2>();
        FlurryAgent.onStartSession(this);

        Initializer.logPrintingSdkUsage(getApplicationContext());

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Ends the Flurry session that onBind started with the same service context.
        FlurryAgent.onEndSession(this);
        return super.onUnbind(intent);
    }
}
