/*
 * Phone-only screen that shows setup details for the printer type named by the launching intent's
 * "type" extra. It hosts either a WebConsoleFragment or a PrinterDetailsFragment in
 * details_content, and finishes at once on large screens. An NFC NDEF message attached to the
 * intent can first rewrite that type to "bluetooth", which is why handleNfcIntent runs before the
 * type is read. The static helpers split the tag payload's query string into key/value pairs and
 * pull hardware address parameters out of it.
 */
package com.torrofen.printhand.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.PrinterDetailsFragment;
import com.torrofen.printhand.ui.WebConsoleFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.happy2print.premium.R;

import java.util.HashMap;
import java.util.Map;

public class ActivityPrinterDetails extends BaseActivity {

	/**
	 * Set once in onCreate from the intent. It picks the hosted fragment, builds screenName and is
	 * the key for the action bar title lookup.
	 */
	private String printerType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtils.isLargeScreen(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_details);

        isTopLevel = false;
        // Any failure while reading the tag is reported and swallowed, so a malformed tag never
        // keeps the screen from opening.
        try {
            if (DeviceUtils.isGingerbreadOrLater()) {
                handleNfcIntent(getIntent());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            CrashReporter.report(ex);
        }
        // Read after handleNfcIntent, so a type written from the tag overrides the one the caller
        // supplied.
        printerType = getIntent().getStringExtra("type");

        // For example, type "wifi" gives "setup_wifi_printers", and a missing type gives
        // "setup_null_printers".
        screenName = "setup_" + printerType + "_printers";

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            if (printerType != null && printerType.equals("spot_console")) {
                Fragment fragment = new WebConsoleFragment();
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
            } else {
                PrinterDetailsFragment fragment = PrinterDetailsFragment.newInstance2(printerType, false);
                fragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
            }
        }
        // printerType must be a key of printerTypeTitleIds, because the looked-up id is passed
        // straight to getString.
        String title = getResources().getString(PrintUtils.printerTypeTitleIds.get(printerType));
        getMenuHelper().setupActionBar(title);

	}

    @SuppressLint("InlinedApi")
    private void handleNfcIntent(Intent mIntent){
        Parcelable[] rawMsgs = mIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMsgs == null || rawMsgs.length <= 0) {
            return;
        }
        NdefMessage msg = (NdefMessage) rawMsgs[0];
        NdefRecord record0 = msg.getRecords()[0];
        String payload = new String(record0.getPayload());
        if (payload.toLowerCase().contains("zebra")) {
            applyZebraPayload(payload);
            // This sets the type even when the payload has no usable mB address. applyZebraPayload
            // only sets it when that address is present.
            mIntent.putExtra("type", "bluetooth");
        }
        // Removing the extra makes a later call with the same intent return early at the null
        // check instead of applying the tag again.
        mIntent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

    /**
     * Reads the mB, mW and mE parameters from the payload's query string. Only a present mB value
     * has an effect here: it sets the activity intent's type to "bluetooth".
     */
    public void applyZebraPayload(String payload) {
        Map<String, String> params = parseQueryParams(payload);
        final String bluetoothAddress = getMacParam(params, "mB");
        final String wifiAddress = getMacParam(params, "mW");
        final String ethernetAddress = getMacParam(params, "mE");

        if (bluetoothAddress != null) {
            getIntent().putExtra("type", "bluetooth");
            String macAddress = formatMacAddress(bluetoothAddress);
        }
    }

    // Inserts colons into a 12-digit hex address
    private static String formatMacAddress(String address) {
        // Example: "0011223344AB" becomes "00:11:22:33:44:AB". Any other length is returned
        // unchanged.
        if (address.length() == 12) {
            return address.substring(0, 2) + ":" +
                    address.substring(2, 4) + ":" +
                    address.substring(4, 6) + ":" +
                    address.substring(6, 8) + ":" +
                    address.substring(8, 10) + ":" +
                    address.substring(10);
        }
        return address;
    }

    /**
     * Returns the upper-cased value for the key, or null when the key is absent or the value is
     * twelve zeros.
     */
    private static String getMacParam(Map<String, String> params, String mac) {
        if (params.containsKey(mac)) {
            String mac_address = params.get(mac);
            if (!mac_address.equals("000000000000")) {
                return mac_address.toUpperCase();
            }
        }
        return null;
    }

    /**
     * Only the text between the first and second '?' is used. Each '&' piece must split on '='
     * into exactly two parts: "k=" and "a=b=c" are dropped, and a repeated key keeps its last
     * value. Nothing is URL-decoded. Example: "p?mB=00aa&x" gives {mB=00aa}.
     */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> queryParams = new HashMap<>();
        if (url == null) {
            return queryParams;
        }
        String[] params = url.trim().split("\\?");
        if (params.length < 2) {
            return queryParams;
        }
        String[] values = params[1].split("&");
        for (String param : values) {
            String[] keyValue = param.split("=");
            if (keyValue.length == 2) {
                queryParams.put(keyValue[0], keyValue[1]);
            }
        }
        return queryParams;
    }

}
