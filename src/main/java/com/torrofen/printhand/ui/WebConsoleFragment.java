/*
 * Shows the page named by the url argument in a WebView, with a progress bar, a percent text and a
 * title caption. onCreateView sets up a WebChromeClient that drives progress and the title. It
 * also sets up a WebViewClient that keeps link navigation inside the view and handles HTTP
 * authentication and TLS errors, then loads the address. onResume applies any pending zoom-in
 * steps counted in zoomLevel.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.happy2print.premium.R;

public class WebConsoleFragment extends SourceFragment {

    private WebView webView;

    private BaseActivity hostActivity;

    String url;

    View contentView;

    boolean hasHttpAuth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is made and the rest of
        // setup, including the page load, is skipped.
        if (container == null)
            return null;

        hostActivity = (BaseActivity) getActivity();

        contentView = inflater.inflate(R.layout.fragment_web_console, null);
        // The layout is inflated without a parent, so its fill-parent size has to be set here.
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Taken from the inherited isTablet check each time the view is created.
        hasHttpAuth = isTablet();

        setWebView((WebView) contentView.findViewById(R.id.web_view));

        final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        final TextView captionView = (TextView) contentView.findViewById(R.id.text_web_caption);
        final TextView loadingView = (TextView) contentView.findViewById(R.id.text_web_loading);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar and percent text reappear when a new load reports under 100 while they
                // are hidden, and hide again at exactly 100. For example, 40 shows 40% and 100
                // hides both.
                if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);
                loadingView.setText(newProgress + "%"); // NON-NLS
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                captionView.setText(title);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView; returning true tells the WebView the
                // navigation was handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                String name;
                String password;
                // Stored credentials are used only when the handler allows it and the WebView
                // returns exactly a name and a password. In every other case the request is
                // cancelled, and no prompt is shown.
                if (!handler.useHttpAuthUsernamePassword()) {
                    name = null;
                    password = null;
                } else {
                    String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
                    if ((credentials == null) || (credentials.length != 2)) {
                        name = null;
                        password = null;
                    } else {
                        name = credentials[0];
                        password = credentials[1];
                    }
                }
                if (name != null && password != null) {
                    handler.proceed(name, password);
                } else {
                    handler.cancel();
                }
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                // The request waits on this non-cancelable dialog: Continue calls proceed for this
                // error and Cancel aborts the load.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.dialog_trust_server_title)
                        .setMessage(R.string.dialog_trust_all)
                        .setCancelable(false)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                handler.cancel();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        });

        webView.setHorizontalScrollBarEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(false);
        // Wide viewport support is on while overview mode is off, and zoom is allowed through both
        // gestures and the built-in controls.
        webView.getSettings().setUseWideViewPort(true);

        Bundle args = getArguments();
        // The fragment must be created with arguments holding a url string, since getArguments is
        // used without a null check.
        url = args.getString("url");
        System.out.println("!!! URL " + url);
        getWebView().loadUrl(url);

        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Zooms in once per pending step, lowering zoomLevel each time. If zoomIn returns false
        // the loop stops and the remaining steps wait for the next resume. With zoomLevel at 0,
        // nothing happens.
        while (zoomLevel > 0) {
            if (getWebView().zoomIn()) {
                zoomLevel--;
            } else {
                break;
            }
        }

    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Number of zoom-in steps still to apply on resume; it starts at 0.
     */
    private int zoomLevel = 0;

    /**
     * The view must be set before the page loads or the fragment resumes, since the other members
     * reach it through getWebView.
     */
    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

}
