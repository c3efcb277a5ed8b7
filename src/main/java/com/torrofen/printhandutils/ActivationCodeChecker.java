/*
 * Sends an activation code plus device identifiers to a licensing endpoint and reads back a
 * numeric result and an optional id. The three public check methods differ only in the type query
 * parameter, and all of them go through checkLicense, which runs requests one at a time across
 * every instance by holding a static lock. The request body comes from buildRequestJson, which
 * adds the code to the same device fields that buildDeviceJson produces.
 */
package com.torrofen.printhandutils;

import android.content.Context;
import android.util.Pair;

import com.torrofen.printhandutils.httptransport.HttpTransportBase;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationCodeChecker {

    /**
     * Static, so concurrent checks from different instances still run one at a time.
     */
    private static final Object LOCK = new Object();

    private Context context;

    public ActivationCodeChecker(Context context) {
        // Only the application context is kept, so an Activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public Pair<Integer, String> checkPhLicense(final String code) {
        return checkLicense(code, "https://licensing.example/php/LicensingApi.php?type=ph");
    }

    public Pair<Integer, String> checkPromoLicense(final String code) {
        return checkLicense(code, "https://licensing.example/php/LicensingApi.php?type=promo");
    }

    public Pair<Integer, String> checkPsLicense(final String code) {
        return checkLicense(code, "https://licensing.example/php/LicensingApi.php?type=ps");
    }

    /**
     * Returns a pair of the response's "code" and "id" only for HTTP 200, with id null when the
     * key is absent. Any other status or any exception yields null, including malformed JSON or a
     * missing "code".
     */
    private Pair<Integer, String> checkLicense(final String code, final String url) {
        synchronized (LOCK) {
            context = context.getApplicationContext();
            HttpTransportBase http = HttpTransportBase.create(context);
            try {
                http.setRequestBody(buildRequestJson(code, context));
                http.post(url);
                http.logResponse();
                int ret;
                String id;
                if (http.getResponseCode() == 200) {
                    String response = http.readBody();
                    JSONObject json = new JSONObject(response);
                    ret = json.getInt("code");
                    if (json.has("id")) {
                        id = json.getString("id");
                    } else {
                        id = null;
                    }
                    return Pair.create(ret, id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The transport is closed on every path, including the return of a result from
                // inside the try.
                if (http != null) {
                    http.close();
                }
            }
            return null;
        }
    }

    /**
     * Produces the fields of buildDeviceJson with the activation code added under "id". An
     * identifier that could not be read leaves its key out, since JSONObject.put with a null value
     * removes the name.
     */
    public static String buildRequestJson(String code, Context context) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("id", code);
        root.put("android", DeviceInfo.getAndroidId(context));
        root.put("imei", DeviceInfo.getImei(context));
        root.put("serial", DeviceInfo.getSerialNumber());
        root.put("mac", DeviceInfo.getMacAddress());
        root.put("company", DeviceInfo.getCampaignId(context));
        return root.toString();
    }

    public static String buildDeviceJson(Context context) throws JSONException {
        JSONObject root = new JSONObject();
        root.put("android", DeviceInfo.getAndroidId(context));
        root.put("imei", DeviceInfo.getImei(context));
        root.put("serial", DeviceInfo.getSerialNumber());
        root.put("mac", DeviceInfo.getMacAddress());
        root.put("company", DeviceInfo.getCampaignId(context));
        return root.toString();
    }

}
