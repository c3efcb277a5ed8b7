package com.torrofen.printhand.billing.payment;

import android.content.SharedPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.ActivationCodeChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Helper for web payment requests.
 */
public class WebPaymentRequest {

    // web payment return url
    private static final String PAYMENT_RETURN_URL =
            "shop.example/returnLicensing.php";

    // web payment checker preference
    private static final String PREF_WEB_PAYMENT =
            "webPayment";

    // browser premium key payment
    private static final String PAYMENT_BROWSER_URL =
            "https://pay.example/pay/printhand-browser-premium-key/";

    // printer payment
    private static final String PAYMENT_PRINTER_URL =
            "https://pay.example/pay/printer-2-go/";

    // fields for api call
    private HashMap<String, String> params = new HashMap<>();

    // returned result url
    private String resultUrl;

    // error message
    private String errorMessage;

    /**
     * Check url is payment return url.
     *
     * @param url to be checked
     * @return url is payment return url
     */
    public static boolean isReturnUrl(String url) {
        return url.contains(PAYMENT_RETURN_URL);
    }

    /**
     * Get payment mode.
     *
     * @param url to check
     * @return payment mode
     */
    public static String getMode(String url) {
        String modeStart = "mode=";
        String modeStop = "&";
        return url.substring(url.indexOf(modeStart) + modeStart.length(),
                url.indexOf(modeStop));
    }

    /**
     * Get payment status.
     *
     * @param url to check
     * @return payment status
     */
    public static String getStatus(String url) {
        String statusStart = "status=";
        return url.substring(url.indexOf(statusStart) + statusStart.length());
    }

    /**
     * Enable web payment checker.
     *
     * @param preferences to write rule
     */
    public static void enableWebPayment(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_WEB_PAYMENT, true);
        editor.commit();
    }

    /**
     * Check web payment enabled.
     *
     * @param preferences to check rule
     * @return web payment enabled
     */
    public static boolean isWebPayment(SharedPreferences preferences) {
        return preferences.getBoolean(PREF_WEB_PAYMENT, false);
    }

    /**
     * Disable web payment checker.
     *
     * @param preferences to clear rule
     */
    public static void disableWebPayment(SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_WEB_PAYMENT);
        editor.commit();
    }

    /**
     * Create payment request.
     *
     * @param builder request builder
     */
    private WebPaymentRequest(Builder builder) {

        // fill params
        params.put("ip", builder.ip);
        params.put("country", builder.country);
        params.put("extra", builder.extra);
    }

    /**
     * Get returned result url.
     *
     * @return result url
     */
    public String getResultUrl() {
        return resultUrl;
    }

    /**
     * Get error message.
     *
     * @return error message
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public String buildQuery() throws Exception {
        return String.format("%s&%s&%s",
                encodeIp(),
                encodeCountry(),
                encodeExtra());
    }

    private String encodeIp() throws UnsupportedEncodingException {
        return "ip=" + URLEncoder.encode(params.get("ip"), "UTF-8");
    }

    private String encodeCountry() throws UnsupportedEncodingException {
        return "country=" + URLEncoder.encode(params.get("country"), "UTF-8");
    }

    private String encodeExtra() throws UnsupportedEncodingException {
        return "extra=" + URLEncoder.encode(params.get("extra"), "UTF-8");
    }

    /**
     * Send payment request for PRINTER if 'PrintHand.printer2Go' is 'true' or BROWSER activation.
     *
     * @param onSuccess run when a result url is received
     * @param onError   run when the request fails
     * @return always true
     */
    public boolean sendPayment(final Runnable onSuccess,
                               final Runnable onError) {

        // build callback for Retrofit
        Callback<Void> callback = new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // store the final request url and run onSuccess
                if (response.raw().request().url() != null) {
                    resultUrl = response.raw().request().url().toString();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                errorMessage = t.getMessage();
                if (onError != null) {
                    onError.run();
                }
            }
        };

        // async call to printer payment api
        if (PrintHand.printer2Go) {
            new Retrofit.Builder()
                    .baseUrl(PAYMENT_PRINTER_URL)
                    .build()
                    .create(PrinterPaymentApi.class)
                    .requestPayment(params.get("ip"), params.get("country"), params.get("extra"))
                    .enqueue(callback);

            // async call to browser payment api
        } else {
            new Retrofit.Builder()
                    .baseUrl(PAYMENT_BROWSER_URL)
                    .build()
                    .create(BrowserPaymentApi.class)
                    .requestPayment(params.get("ip"), params.get("country"), params.get("extra"))
                    .enqueue(callback);
        }

        return true;
    }

    // parameters builder
    public static class Builder {

        private String ip;
        private String country;
        private String extra;

        public Builder() {

            try {
                ip = PrintUtils.getLocalIpAddress();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                country = PrintUtils.getCountryCode();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                extra = loadExtra();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Load extra parameter.
         */
        private String loadExtra() {
            try {
                extra = ActivationCodeChecker.buildDeviceJson(PrintHand.getContext());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return extra;
        }

        /**
         * Build WebPaymentRequest with parameters.
         */
        public WebPaymentRequest build() {
            return new WebPaymentRequest(this);
        }
    }

    /**
     * Interface for printer payment calls.
     */
    private interface PrinterPaymentApi {

        @FormUrlEncoded
        @POST(PAYMENT_PRINTER_URL)
        Call<Void> requestPayment(
                @Field("ip") String ip,
                @Field("country") String country,
                @Field("extra") String extra
        );
    }

    /**
     * Interface for browser payment calls.
     */
    private interface BrowserPaymentApi {

        @FormUrlEncoded
        @POST(PAYMENT_BROWSER_URL)
        Call<Void> requestPayment(
                @Field("ip") String ip,
                @Field("country") String country,
                @Field("extra") String extra
        );
    }
}
