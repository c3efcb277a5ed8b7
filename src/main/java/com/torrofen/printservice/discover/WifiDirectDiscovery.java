/*
 * Finds Wi-Fi Direct peers whose primary device type marks them as printers and reports them to a
 * ResultCallback while discovery runs. run() starts peer discovery, then blocks its own thread in
 * a polling loop until it is stopped, a peer matches the ignore filter, or the timeout passes. It
 * then stops discovery, waits briefly for the stop to be confirmed and reports one final Result.
 * The channel callbacks and the broadcast receiver run on the main looper and talk to run() only
 * through the shared one-element arrays, with stopFlags serving as the lock.
 */
package com.torrofen.printservice.discover;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;

import com.torrofen.printservice.Result;
import com.torrofen.printservice.ResultCallback;
import com.torrofen.printservice.ResultType;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.Printer;
import com.torrofen.printservice.core.transporttype.TransportTypeWiFiDirect;
import com.torrofen.printservice.util.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class WifiDirectDiscovery extends DiscoverTask {

    /**
     * One-element array that is both the stop flag and the lock guarding it and the discovering
     * flag. destroy, loss of the channel, P2P being disabled or a failed discovery start set it,
     * and the wait loop in run polls it.
     */
    private final boolean[] stopFlags = new boolean[1];
    private ResultCallback resultListener;
    /**
     * Rebuilt on every non-empty peer callback, and the same list instance is handed to
     * onPrintersFound each time.
     */
    private final List<Printer2> printers;
    private WifiP2pManager wifiP2pManager;
    private Channel channel;

    public WifiDirectDiscovery(Context context, int timeout, ResultCallback resultListener, Set<String> ignored) {
        super(context, timeout, "wifidirect", ignored);

        this.resultListener = resultListener;
        printers = new ArrayList<>();
    }

    /**
     * Sets the flag under the lock and interrupts. The wait loop in run sees the flag on its next
     * pass, so discovery is still stopped and a final Result is still reported.
     */
    public void destroy() {
        synchronized (stopFlags) {
            stopFlags[0] = true;
            interrupt();
        }
    }

    @Override
    public void run() {
        super.run();

        printers.clear();

        // One-element arrays, because the anonymous callbacks can only capture effectively final
        // locals. The callbacks write them on the main thread while run polls them.
        final String[] errorMessage = {null};
        final boolean[] wifidisabled = {false};
        final boolean[] wifidiscovering = {false};
        final boolean[] newignored = {false};

        // If destroy was called before this point, run returns without calling resultListener at
        // all.
        synchronized (stopFlags) {
            if (stopFlags[0]) {
                return;
            }
        }

        final Vector<WifiP2pDevice> wfdevices = new Vector<>();

        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // With no P2P service, the error is reported before any receiver is registered, so there
        // is nothing to unregister on this path.
        if (wifiP2pManager == null) {
            Result result = Result.DISCOVER_ERROR;
            ResultType type = ResultType.ERROR_WIFIDIRECT;
            type.setMessage("wifi p2p not supported");
            result.setType(type);
            resultListener.onResult(result);
            return;
        }
        // The channel is bound to the main looper, so channel, peer-list and action callbacks run
        // there and not on this task's thread.
        channel = wifiP2pManager.initialize(context, context.getMainLooper(), new ChannelListener() {
            @Override
            public void onChannelDisconnected() {
                errorMessage[0] = "channel disconnected";
                synchronized (stopFlags) {
                    stopFlags[0] = true;
                }
            }
        });

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {

                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);

                    if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        // Recording both the message and wifidisabled makes the final Result use
                        // the disabled error type.
                        errorMessage[0] = "wifi p2p disabled";
                        wifidisabled[0] = true;
                        synchronized (stopFlags) {
                            stopFlags[0] = true;
                        }
                    }

                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {

                    if (wifiP2pManager != null) {
                        wifiP2pManager.requestPeers(channel, new PeerListListener() {

                            @Override
                            public void onPeersAvailable(WifiP2pDeviceList peers) {

                                Collection<WifiP2pDevice> wfdevices_all = peers.getDeviceList();

                                // An empty or null list returns early without clearing anything,
                                // so earlier printers stay listed and onPrintersFound is not
                                // called.
                                if ((wfdevices_all == null) || (wfdevices_all.size() == 0)) {
                                    return;
                                }

                                // Rebuilt from scratch on each callback. The contains check drops
                                // a device that is repeated within one list.
                                wfdevices.clear();

                                for (WifiP2pDevice d: wfdevices_all) {
                                    boolean printer = isPrinterDeviceType(d.primaryDeviceType);
                                    if (printer && !wfdevices.contains(d)) {
                                        wfdevices.add(d);
                                    }
                                }

                                printers.clear();
                                boolean newdev = false;
                                for (WifiP2pDevice wfd: wfdevices) {
                                    // For a device named "Office" this gives
                                    // "Office._pdl-datastream._wifidirect.local.". The same string
                                    // is the transport URI, the printer id and the key checked
                                    // against filter.
                                    String uri = wfd.deviceName + "._pdl-datastream._wifidirect.local.";

                                    Printer printer = new Printer(12);
                                    printer.setTransportType(new TransportTypeWiFiDirect(uri, wfd.deviceAddress));
                                    printer.id.add(uri);
                                    printer.online = true;
                                    printer.owner = new User();
                                    printer.owner.name = wfd.deviceName;
                                    printer.model = wfd.deviceName;
                                    printer.title = wfd.deviceName;
                                    printer.description = wfd.deviceAddress;

                                    synchronized (printers) {
                                        printers.add(printer);
                                    }

                                    // A match leads to newignored being set after the list is
                                    // reported, which ends the first wait loop early. Each
                                    // callback overwrites newignored, so a later callback with no
                                    // match sets it back to false.
                                    if (filter != null && filter.contains(uri)) newdev = true;
                                }

                                resultListener.onPrintersFound(printers);

                                newignored[0] = newdev;
                            }
                        });
                    }

                } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {

                    int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);

                    // Written under the same lock the shutdown loop uses to read it.
                    synchronized (stopFlags) {
                        if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
                            wifidiscovering[0] = true;
                        } else {
                            wifidiscovering[0] = false;
                        }
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // Indicates a change in the Wi-Fi P2P status.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        // Indicates a change in the list of available peers.
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        context.registerReceiver(broadcastReceiver, intentFilter);

        wifiP2pManager.discoverPeers(channel, new ActionListener() {

            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reasonCode) {
                // A failure is ignored once discovery has been reported running. Any earlier
                // message, such as "channel disconnected", is kept rather than replaced.
                if (!wifidiscovering[0]) {
                    if (errorMessage[0] == null) {
                        errorMessage[0] = "discover start failure " + reasonCode;
                    }
                    synchronized (stopFlags) {
                        stopFlags[0] = true;
                    }
                }
            }
        });

        // Polls and yields rather than sleeping. It ends on the stop flag, on a filter match, or
        // once timeout has elapsed since this point. With a timeout of 10000, for example, it ends
        // about 10000 after discoverPeers at the latest.
        long time = System.currentTimeMillis();
        do {
            synchronized (stopFlags) {
                if (stopFlags[0]) {
                    break;
                }
            }
            Thread.yield();
        } while (!newignored[0] && (System.currentTimeMillis() - time < timeout));

        // With a null listener, the outcome is visible only through the discovery-state broadcast
        // that the next loop waits on.
        wifiP2pManager.stopPeerDiscovery(channel, null);

        // Waits up to 2000 for a broadcast saying discovery stopped. If discovery still reads as
        // started, the message becomes "discover not stopped", replacing any earlier one.
        long time2 = System.currentTimeMillis();
        boolean discovering;
        do {
            Thread.yield();
            synchronized (stopFlags) {
                discovering = wifidiscovering[0];
            }
        } while (discovering && (System.currentTimeMillis() - time2 < 2000L));

        if (discovering) {
            errorMessage[0] = "discover not stopped";
        }
        
        // Unregistered only after both loops, so state broadcasts arriving during shutdown are
        // still counted.
        context.unregisterReceiver(broadcastReceiver);

        Result result = Result.OK;
        if (errorMessage[0] != null) {
            result = Result.DISCOVER_ERROR;
            ResultType type;
            // The disabled case wins: its message is forced back even if a later step overwrote
            // it.
            if (wifidisabled[0]) {
                type = ResultType.ERROR_WIFIDIRECT_DISABLED;
                errorMessage[0] = "wifi p2p disabled";
            } else {
                type = ResultType.ERROR_WIFIDIRECT;
            }
            type.setMessage(errorMessage[0]);
            result.setType(type);
        }
        resultListener.onResult(result);
    }

    /**
     * Accepts the dashed form, e.g. "3-0050F204-1", which splits to parts "3" and "1" and returns
     * true. It also accepts the 16-character form, e.g. "00030050F2040001", where index 3 is '3'
     * and index 15 is '1'. Any other shape returns false.
     */
    private static boolean isPrinterDeviceType(String primaryDeviceType) {
        boolean result = false;

        // "<category>-<oui>-<subcategory>": category "3" with subcategory "1" or "5"
        if (primaryDeviceType.contains("-")) {
            String array[] = primaryDeviceType.split("-");
            if ("3".equals(array[0]) && ("1".equals(array[2]) || "5".equals(array[2]))) {
                result = true;
            }
        }

        // same check on the 16-character form without separators
        else if (primaryDeviceType.length() == 16) {
            if ((primaryDeviceType.charAt(3) == '3')
                    && (primaryDeviceType.charAt(15) == '1' || primaryDeviceType.charAt(15) == '5')) {
                result = true;
            }
        }

        return result;
    }
}
