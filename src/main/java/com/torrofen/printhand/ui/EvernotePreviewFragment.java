/*
 * Shows a note's HTML in a WebView and lets the user print it or open what it links to.
 * newInstance packs a type, a path and the HTML into the fragment arguments. onCreateView
 * configures the WebView, and onActivityCreated loads the HTML into it. The print button zooms
 * fully out, counting the steps in zoomOffset, and snapshots the page for the web-page preview
 * activity; onResume then zooms back in by the same count. Links into the cache directory open an
 * in-app preview chosen by content type, and any other link goes to an outside viewer.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

public class EvernotePreviewFragment extends Fragment {
	BaseActivity activity;
	/**
	 * Absolute path of the app cache directory; a clicked URL that starts with it is handled as a
	 * local attachment.
	 */
	private String tempDir;
	
	private View rootView;
	private WebView webView;
	/**
	 * Zoom-out steps taken before the last capture and not yet undone; it never drops below zero,
	 * because onResume stops there.
	 */
	private int zoomOffset = 0;
	
    /**
     * The type and path arguments are passed on to the print preview, and the content argument is
     * the HTML loaded in onActivityCreated.
     */
    public static EvernotePreviewFragment newInstance(String type, String pathToNotes, String evernoteContent) {
    	EvernotePreviewFragment instance = new EvernotePreviewFragment();
    	Bundle args = new Bundle();
    	args.putString("type", type);
    	args.putString("evernote_name", pathToNotes);
    	args.putString("evernote_content", evernoteContent);
    	instance.setArguments(args);
    	
    	return instance;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no container nothing is built and webView stays null, which is why
		// onActivityCreated and onResume check it.
		if (container == null) {
			return null;
		}
		
		tempDir = StorageUtils.getCacheDir(PrintHand.getContext(), false, false).getAbsolutePath(); 
		rootView = inflater.inflate(R.layout.fragment_email_conversation, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		activity = (BaseActivity) getActivity();
		
		webView = (WebView) rootView.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {	            
                return false; // Return true to stop page in webView
            }
        });
		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // zoomOut() returns false once no further step is possible, so the page ends at
                // minimum zoom; three steps, for example, leave zoomOffset at 3 for onResume to
                // reverse.
                while (webView.zoomOut()) {
                    zoomOffset++;
                }
                Picture pic = webView.capturePicture();
                // A page that has not rendered yet gives an empty picture, so an error is shown
                // instead of an empty preview.
                if (pic == null || pic.getWidth() == 0 || pic.getHeight() == 0) {
                    activity.showErrorRes(R.string.error_cant_load_webpage);
                    return;
                }
                try {
                    // The picture is handed over through a static setter, not the Intent.
                    ActivityPreviewWebPages.setPreviewPicture(pic);
                    Intent i = new Intent();
                    i.setClass(getActivity(), ActivityPreviewWebPages.class);
                    i.putExtra("type", getArguments().getString("type"));
                    i.putExtra("path", getArguments().getString("evernote_name"));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Example: tempDir + "/a.png?content_type=image/png&file_name=a.png" opens the
                // image preview with path tempDir + "/a.png" and title "a.png". The URL must carry
                // a content_type query, because contentType is used without a null check and the
                // path is cut at the first '?'.
                if (url.startsWith(tempDir)) {    
                	Uri uri = Uri.parse(url);
                	String contentType = uri.getQueryParameter("content_type");
                	String file_name = uri.getQueryParameter("file_name");
                    Intent i = new Intent();
                    if (contentType.startsWith("image/")) {
                        i.setClass(activity, ActivityPreviewImages.class);
                    } else if (contentType.startsWith("text/html")) {
                        i.setClass(activity, ActivityDetails.class);
                    } else if (SettingsDefaults.isPdfPreviewEnabled() && contentType.startsWith("application/pdf")) {
                        i.setClass(activity, ActivityPreviewFilesPDF.class);
                    } else {
                        i.setClass(activity, ActivityPreviewFiles.class);
                    }
                    i.putExtra("type", "evernote");
                    i.putExtra("path", url.substring(0, url.indexOf("?")));
                    i.putExtra("doc_title", file_name);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
                // Returning true in both branches keeps the WebView itself from navigating away
                // from the note.
                return true;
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
		webView.getSettings().setUseWideViewPort(true);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (webView != null) {
			webView.loadDataWithBaseURL(null, getArguments().getString("evernote_content"), "text/html", "UTF-8", null);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Zooms in one step per counted zoom-out and stops early if zoomIn() refuses, returning
		// the page to its scale from before printing.
		while (webView != null && zoomOffset > 0 && webView.zoomIn()) {
			zoomOffset--;
		}
	}

}
