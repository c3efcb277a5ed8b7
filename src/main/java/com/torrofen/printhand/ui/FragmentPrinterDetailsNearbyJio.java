package com.torrofen.printhand.ui;

import com.torrofen.printhand.PrintHand;

/**
 * Business printers of carrier builds: the same list as the nearby printers, filled by the
 * alternate discovery that finds the carrier's printers.
 */
public class FragmentPrinterDetailsNearbyJio extends FragmentPrinterDetailsNearby {

    @Override
    protected void startDiscovery(ActivityPrinter.PrinterCallback callback) {
        PrintHand.printersManager.startAlternateDiscovery(callback);
    }
}
