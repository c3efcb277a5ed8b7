/*
 * Opens printer details for the "type" extra unless the details screen is disabled. An NFC message
 * in the launching intent is read first, because a payload containing "zebra" in any case rewrites
 * "type" to "bluetooth". On first creation a FragmentPrinterDetails for that type gets all intent
 * extras, and the title comes from a per-type resource map.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;

import com.happy2print.premium.R;
import resources.Layouts;

import util.AppUtils;
import util.TitleMaps;

import logging.Logger;

public class ActivityPrinterDetails extends BaseActivity {

	private String type;

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppUtils.isDetailsScreenDisabled(this)) {
			finish();
			return;
		}

		setContentView(Layouts.activityDetails);

		try {
			// Must run before the type is read; NFC parsing errors are only logged, so the screen
			// still opens.
			readNfcMessage(getIntent());
		} catch (Exception e) {
			Logger.e(e);
		}

		type = getIntent().getStringExtra("type");

		if (savedInstanceState == null) {
			Fragment f = FragmentPrinterDetails.forType(type);
			f.M1(getIntent().getExtras());
			E().l().b(R.id.details_content, f).h();
		}

		String title = getResources().getString(TitleMaps.printerDetailsTitles.get(type));
		W().s(title);
	}

	private void readNfcMessage(Intent intent) {
		Parcelable[] parsedNdef = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (parsedNdef != null) {
			if ( parsedNdef.length > 0 ) {
				NdefMessage ndefmessage = (NdefMessage) parsedNdef[0];
				NdefRecord[] ndefrecords = ndefmessage.getRecords();
				// Only the first record of the first message is read, decoded with the platform
				// default charset.
				String payload = new String(ndefrecords[0].getPayload());
				if (payload.toLowerCase().contains("zebra")) {
					processZebraPayload(payload);
					intent.putExtra("type", "bluetooth");
				}
				// The NDEF extra is dropped after handling, whether or not the payload matched.
				intent.removeExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	public void processZebraPayload(String payload) {
		Map payloadParts = parseQuery(payload);
		String macAddress = getNonZeroValue(payloadParts, "mB");
		getNonZeroValue(payloadParts, "mW");
		getNonZeroValue(payloadParts, "mE");
		if (macAddress != null) {
			getIntent().putExtra("type", "bluetooth");
			formatMacAddress(macAddress);
		}
	}

	/**
	 * Example: "001122AABBCC" becomes "00:11:22:AA:BB:CC"; input of any other length is returned
	 * unchanged.
	 */
	private static String formatMacAddress(String macAddress) {
		if (macAddress.length() != 12) {
			return macAddress;
		}
		return macAddress.substring(0, 2) + ":" +
				macAddress.substring(2, 4) + ":" +
				macAddress.substring(4, 6) + ":" +
				macAddress.substring(6, 8) + ":" +
				macAddress.substring(8, 10) + ":" +
				macAddress.substring(10);
	}

	/**
	 * Returns the upper-cased value, or null when the key is absent or the value is twelve zeros.
	 */
	private static String getNonZeroValue(Map params, String key) {
		if (params.containsKey(key)) {
			String val = (String) params.get(key);
			if (!val.equals("000000000000")) {
				return val.toUpperCase();
			}
		}
		return null;
	}

	/**
	 * Splits on '?' and reads pairs only from the text between the first and any second '?';
	 * "p?mB=ab&x&y=1=2" gives {mB=ab}, since pairs without exactly one '=' are skipped. Later
	 * duplicate keys overwrite earlier ones, and null input or no '?' yields an empty map.
	 */
	public static Map parseQuery(String url) {
		HashMap params = new HashMap();
		if (url != null) {
			String [] parts = url.trim().split("\\?");
			if (parts.length >= 2) {
				for (String param : parts[1].split("&")) {
					String [] pair = param.split("=");
					if (pair.length == 2) {
						params.put(pair[0], pair[1]);
					}
				}
			}
		}
		return params;
	}


}
