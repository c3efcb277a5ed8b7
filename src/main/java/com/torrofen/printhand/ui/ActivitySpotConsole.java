/*
 * Shows a web console in a WebView and builds its URL from the intent extras: the page code, spot
 * id, device id, coordinates and a one-time token. The loaded page talks back through a JavaScript
 * bridge named "TeamPrinterWebAndroid". Each bridge callback returns an event code, plus a spot id
 * for create and update, with RESULT_OK and then finishes the activity.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

import java.net.URLEncoder;

public class ActivitySpotConsole extends BaseActivity {


  /**
   * Values placed in the "event" result extra, so the caller can tell which bridge callback ended
   * the console.
   */
  private static final int ACTION_CREATE = 0x0;
  private static final int ACTION_DELETE = 0x01;
  private static final int ACTION_CANCEL = 0x02;
  private static final int ACTION_UPDATE = 0x03;

  /**
   * Codes accepted in the "page" extra; any other value, including the default -1, loads the base
   * URL itself.
   */
  private static final int SPOTS_PAGE_NEW = 0x02;
  private static final int SPOTS_PAGE_DETAILS = 0x01;
  private static final int SPOTS_PAGE_ALL = 0x00;


  private WebView webView;
  private View rootView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Inflated with no parent and set as the content view only after the URL is loaded.
    rootView = getLayoutInflater().inflate(R.layout.activity_spot_console, null);

    webView = rootView.findViewById(R.id.web_view);
    final ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
    final TextView loadingText = rootView.findViewById(R.id.text_web_loading);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // The bar reappears whenever a new load starts below 100% and is hidden again at 100%.
        if (progress < 100 && progressBar.getVisibility() == View.GONE) {
          progressBar.setVisibility(View.VISIBLE);
          loadingText.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
        loadingText.setText(progress + "%");
        if (progress == 100) {
          progressBar.setVisibility(View.GONE);
          loadingText.setVisibility(View.GONE);
        }
      }
    });
    webView.requestFocus(View.FOCUS_DOWN);

    // The bridge is registered before any page loads, so the console's scripts can call it from
    // the first page.
    webView.addJavascriptInterface(new SpotBridge(), "TeamPrinterWebAndroid");
    webView.getSettings().setJavaScriptEnabled(true);
    // Remote debugging is enabled only if the device supports it and the app is built debuggable.
    if (DeviceUtils.isWebViewDebuggingSupported()
        && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }

    Intent intent = getIntent();

    String token = intent.getStringExtra("onetimetoken");

    boolean lite = intent.getBooleanExtra("lite", false);
    int page = intent.getIntExtra("page", -1);

    int spotId = intent.getIntExtra("spotId", -1);

    String deviceId = intent.getStringExtra("deviceId");

    String latitude = intent.getStringExtra("lat");
    String longitude = intent.getStringExtra("lng");

    // Only the token is URL-encoded; a null token makes encode throw, which is reported, and the
    // URL then ends in "token=null".
    try {
      token = URLEncoder.encode(token, "UTF-8");
    } catch (Exception e) {
      e.printStackTrace();
      CrashReporter.report(e);
    }

    String liteParam = lite ? "lite=1&" : "";

    String baseUrl = "https://beta.spotconsole.example/";
    
    String targetUrl = baseUrl;

    switch (page) {
      case SPOTS_PAGE_ALL: {
        targetUrl = baseUrl + "jobs/all";
        break;
      }
      case SPOTS_PAGE_DETAILS: {
        targetUrl = baseUrl + "spots/" + spotId;
        break;
      }
      case SPOTS_PAGE_NEW: {
        targetUrl = baseUrl + "spots/new";
        break;
      }

    }

    // Example: page 0, spotId 5, lite true, deviceId "d1", no coordinates, token "t" gives base +
    // "jobs/all?lite=1&spotId=5&deviceId=d1&token=t"; spotId goes in the query only for the
    // all-jobs page, because the details page carries it in the path.
    String url = targetUrl + "?" + liteParam
      + (page == SPOTS_PAGE_ALL && spotId != -1 ? "spotId=" + spotId + "&" : "")
      + (deviceId != null ? "deviceId=" + deviceId + "&" : "")
      + (latitude != null ? "lat=" + latitude + "&" : "")
      + (longitude != null ? "lng=" + longitude + "&" : "")
      + "token=" + token;

    webView.loadUrl(url);

    // fullScreen is set before setContentView so the base activity can apply it.
    fullScreen = true;

    setContentView(rootView);

  }


  class SpotBridge {

    @JavascriptInterface
    public void onSpotCreate(String spotId) {
      Intent data = new Intent();

      data.putExtra("event", ACTION_CREATE);
      // Integer.valueOf throws NumberFormatException if the page passes a non-numeric id.
      data.putExtra("spotId", Integer.valueOf(spotId));

      setResult(RESULT_OK, data);
      finish();
    }

    @JavascriptInterface
    public void onSpotUpdate(String spotId) {
      Intent data = new Intent();

      data.putExtra("event", ACTION_UPDATE);
      data.putExtra("spotId", Integer.valueOf(spotId));

      setResult(RESULT_OK, data);
      finish();
    }

    @JavascriptInterface
    public void onSpotDelete() {
      Intent data = new Intent();

      data.putExtra("event", ACTION_DELETE);

      setResult(RESULT_OK, data);
      finish();
    }

    @JavascriptInterface
    public void onSpotCancel() {
      Intent data = new Intent();

      data.putExtra("event", ACTION_CANCEL);

      setResult(RESULT_OK, data);
      finish();
    }
  }

}
