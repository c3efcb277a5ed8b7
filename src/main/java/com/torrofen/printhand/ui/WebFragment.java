/*
 * Shows web content in a WebView so the page can be captured and passed to a print preview screen.
 * onCreateView wires up the URL field, go button, progress bar and caption. It then reads the
 * fragment arguments to choose what to load: shared text or URLs for a send action, or a content
 * or file URI for a view action. For a view action, plain text is read off the UI thread and
 * wrapped in a preformatted HTML page. The print button zooms the page fully out, captures it as a
 * Picture and starts the preview activity, and onResume uses zoomOutCount to zoom back in. goToUrl
 * is the shared navigation path for the go button, the Enter key and loadUrl.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Picture;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.BookmarksDialogFragment;
import com.happy2print.premium.R;

import java.io.FileInputStream;

public class WebFragment extends SourceFragment {
	
	private WebView webView;
	private Button goButton;
	private EditText urlInput;
	
	/**
	 * Holds the background plain-text loader while it runs; the thread sets it back to null in its
	 * finally block.
	 */
	Thread loaderThread;
	
	private BaseActivity hostActivity;
	
	boolean isTablet;
	
	View rootView;
	
	/**
	 * Number of successful zoomOut steps taken by the last print click; onResume undoes them one
	 * step at a time.
	 */
	private int zoomOutCount = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container no view is built and none of the fields below are set.
		if (container == null) {
	        return null;
	    }
	    
	    hostActivity = (BaseActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_web, null);
	    rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    
	    // Must be set before setupPrintButton, which reads it to decide which print button to
	    // show.
	    isTablet = isTablet();

		setupPrintButton(getResources().getConfiguration().orientation);

	    setGoButton((Button) rootView.findViewById(R.id.button_go));
	    setUrlInput((EditText) rootView.findViewById(R.id.enter_url));
	    setWebView((WebView) rootView.findViewById(R.id.web_view));
	    
        getUrlInput().setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// When the URL field takes focus, the WebView drops focus but is told its window
				// still has focus.
				if (hasFocus) {
					webView.clearFocus();
					webView.onWindowFocusChanged(true);
				}
			}
		});
        
        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        final TextView caption   = (TextView) rootView.findViewById(R.id.text_web_caption);
        final TextView loadingText   = (TextView) rootView.findViewById(R.id.text_web_loading);
        

        
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Shows the bar and percentage text once a load is under way; at 40 the text reads
				// 40%, and at 100 both are hidden again.
				if (newProgress < 100 && progressBar.getVisibility() == View.GONE) {
		            progressBar.setVisibility(View.VISIBLE);
		            loadingText.setVisibility(View.VISIBLE);
		        }
		        progressBar.setProgress(newProgress);
		        loadingText.setText(newProgress + "%");
		        if (newProgress == 100) {
		            progressBar.setVisibility(View.GONE);
		            loadingText.setVisibility(View.GONE);
		        }
			}
			
			@Override
			public void onReceivedTitle(WebView view, String title) {
				caption.setText(title);
			}
			
		});
		
	    webView.setWebViewClient(new WebViewClient() {
	    	
			@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		view.loadUrl(url);
	    		return true;
	    	}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
				// Only credentials the WebView already stored for this host and realm are used;
				// with no stored pair, or a result that isn't exactly two entries, the request is
				// cancelled without prompting.
				String username = null;
				String password = null;
				if (handler.useHttpAuthUsernamePassword()) {
					String[] up = view.getHttpAuthUsernamePassword(host, realm);
					if (up != null && up.length == 2) {
						username = up[0];
						password = up[1];
					}
				}
				if (username != null && password != null) {
					handler.proceed(username, password);
				} else {
					handler.cancel();
				}
			}
			
			@Override
			public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error) {
				// The load waits on the user's choice; the dialog can't be dismissed without
				// pressing continue or cancel, which proceed or cancel the handler.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.dialog_trust_server_title).setMessage(R.string.dialog_trust_all);
				builder.setCancelable(false).setIcon(R.drawable.ic_dialog_alert).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						handler.proceed();
					}
				});
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						handler.cancel();
					}
				});
				builder.create().show();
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
		
		Bundle bundle = getArguments();
		
		// intentAction selects the send path or the view path below; any other value leaves the
		// page empty until the user navigates.
		String intentAction = bundle.getString("intentAction");
		
		if (intentAction != null && intentAction.equals("ACTION_SEND")) {
			
			Object text = null;
			
			if (bundle != null) {
				text = bundle.get(android.content.Intent.EXTRA_TEXT);
			}
			
			String data = null;
			
			// EXTRA_TEXT takes priority over intentData, and whichever is used is also shown in
			// the URL field.
			if (text != null) {
				data = text.toString();
			} else {
				data = bundle.getString("intentData");
			}
			
			if (data != null) {
				
				String type = bundle.getString("intentType");
				
				getUrlInput().setText(data);
				
				// For plain text, http, https and file strings load as URLs; anything else is
				// shown as text, so "a <b>" becomes "a &lt;b&gt;" inside a pre block and the tags
				// display literally.
				if ("text/plain".equals(type)) {
				
					if (data.startsWith("http:") || data.startsWith("https:")) {
						getWebView().loadUrl(data);
					} else if (data.startsWith("file:")) {
						if (Build.VERSION.SDK_INT < 8) {
							data = "content://com.android.htmlfileprovider" + Uri.parse(data).getEncodedPath();
						}
						getWebView().loadUrl(data);
					} else {
						StringBuilder html = new StringBuilder();
						html.append("<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">");
						html.append(data.replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;"));
						html.append("</pre></body></html>");
						getWebView().loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
					}
					
				} else if ("text/html".equals(type) && (data.startsWith("content:") || data.startsWith("http:") || data.startsWith("https:"))) {
					
					getWebView().loadUrl(data);
					
				} else {
					// Any other type is passed as raw page data with its own MIME type.
					getWebView().loadDataWithBaseURL(null, data, type, "UTF-8", null);
				}
			}
		}
		
		if (intentAction != null && intentAction.equals("ACTION_VIEW")) {
			
			Uri uri = null;
			
			if (bundle.getString("intentData") != null) {
				uri = Uri.parse(bundle.getString("intentData"));
			}
			
			String type = bundle.getString("intentType");
			
			// A type given in the arguments takes priority; the resolver's type is used only when
			// none was given.
			if (uri != null) {
				ContentResolver contentResolver = hostActivity.getContentResolver();
				String resolvedType = contentResolver.getType(uri);
				if (type == null) {
					type = resolvedType;
				}

				getWebView().getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
				
				getUrlInput().setText(uri.getEncodedPath());
				
				if ("text/plain".equals(type)) {
					
					final Uri fileUri = uri;
					
					// Reads the whole file after a half-second delay and builds the escaped page
					// off the UI thread, then posts the WebView call back to the UI thread.
					loaderThread = new Thread() {
						public void run() {
							try {
								Thread.sleep(500);
								ParcelFileDescriptor pfd = hostActivity.getContentResolver().openFileDescriptor(fileUri, "r");
								FileInputStream fis = new FileInputStream(pfd.getFileDescriptor());
								// The buffer is sized from available(), and the bytes are decoded
								// as UTF-8.
								byte[] data = new byte[fis.available()];
								fis.read(data);
								fis.close();
								StringBuilder html = new StringBuilder();
								html.append("<html><head><meta name=\"viewport\" content=\"width=650, target-densitydpi=medium-dpi\"></head><body><pre style=\"font-size:12pt; white-space:pre-wrap\">");
								html.append(new String(data, "UTF-8").replaceAll("\\<", "&lt;").replaceAll("\\>", "&gt;"));
								html.append("</pre></body></html>");
								final String page = html.toString();
								hostActivity.runOnUiThread(new Runnable() {
									public void run() {
										getWebView().loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
									}
								});
							} catch (Exception e) {
								e.printStackTrace();
								CrashReporter.report(e);
								
							} finally {
								// Runs on success and failure alike, so the field refers to a
								// loader only while one is running.
								loaderThread = null;
							}
						}
						
					};
					loaderThread.start();
										
				} else {
					
					if ("file".equals(uri.getScheme())) {
						String u = uri.toString();
						// Below SDK 8 file URIs are loaded through the HTML file provider
						if (Build.VERSION.SDK_INT < 8) {
							u = "content://com.android.htmlfileprovider" + uri.getEncodedPath() + "?" + type;
						}
						getWebView().loadUrl(u);
						
					} else {
						final String uriString = uri.toString();
						// For this host, images are not loaded automatically, and types other than
						// HTML first wait on a download status before loading.
						if ("gmail-ls".equals(uri.getHost())) {
							getWebView().getSettings().setLoadsImagesAutomatically(false);
							if (!"text/html".equals(type)) {
								new Thread() {
									public void run() {
										
										// The URI is rewritten by replacing BEST with SIMPLE, and
										// the status is read from that URI plus /download.
										String id = uriString.replace("BEST", "SIMPLE");
										
										ContentResolver cr = hostActivity.getContentResolver();
										Cursor cursor = cr.query(Uri.parse(id + "/download"), new String[] { "status" }, null, null, null);
										int repeat = 0;
										int status = 0;
										// Poll the download status while it stays 192, at most 1000 times
										if (cursor != null) {
											while (true) {
												if (repeat >= 1000) break;
												cursor.moveToFirst();
												status = cursor.getInt(0);
												if (status != 192) break;
												try {
													Thread.sleep(1000);
												} catch (Exception e) {
												}
												if (!cursor.requery()) {
													break;
												}
												repeat++;
											}
											cursor.close();
										}
										// Only a final status of 200 loads the rewritten URI; a
										// null cursor leaves status at 0, so nothing loads, and
										// the same holds for any other final status.
										if (status == 200) {
											hostActivity.runOnUiThread(new Runnable() {
												public void run() {
													getWebView().loadUrl(id);
												}
											});
										}
									}
								}.start();
								
							} else {
								getWebView().loadUrl(uriString);
							}
						} else {
							getWebView().loadUrl(uriString);
						}
					}
				}
				
			}
			
		}
	    
	    getGoButton().setOnClickListener(new Button.OnClickListener() {
	      	public void onClick(View v) {
	      		// The caption shows a waiting label until onReceivedTitle replaces it with the
	      		// page title.
	      		caption.setText(R.string.label_loading_wait);
	      		goToUrl();
	      	}
	    });
	    
	    getUrlInput().setOnKeyListener(new EditText.OnKeyListener() {
	    	public boolean onKey(View v, int keyCode, KeyEvent event) {
	  			switch (keyCode) {
		    		// Enter is consumed on both key down and key up but navigates only on up, so
		    		// one press loads once.
		    		case KeyEvent.KEYCODE_ENTER:
		    			if (event.getAction() == KeyEvent.ACTION_UP) {
		    				goToUrl();
		    			}
		    			return true;
	  			}
	  			return false;
	  		}
	    });
	    
	    View button_bookmarks = rootView.findViewById(R.id.button_bookmarks);
		// On Marshmallow or later the bookmarks button is hidden, though its click listener is
		// still attached.
		if (com.torrofen.printhand.util.DeviceUtils.isMarshmallowOrLater()) {
			button_bookmarks.setVisibility(View.GONE);
		}
		
		button_bookmarks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showBookmarks();
			}
		});
	    
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Zooms back in by as many steps as the print button zoomed out, stopping early if zoomIn
		// fails; steps not undone stay counted for the next resume.
		while (zoomOutCount > 0) {
			if (getWebView().zoomIn()) {
				zoomOutCount--;
			} else {
				break;
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Tablets always use the same print button, so only phones re-pick one when rotated.
		if (!isTablet) {
			setupPrintButton(newConfig.orientation);
		}
		
	}
	
	private void setupPrintButton(int orientation) {
		View button = null;
		
		// Tablets and landscape phones use button_print and portrait phones use button_print_2;
		// the other one is hidden.
		if (isTablet || orientation == Configuration.ORIENTATION_LANDSCAPE) {
			button = rootView.findViewById(R.id.button_print);
			rootView.findViewById(R.id.button_print_2).setVisibility(View.GONE);
		} else {
			button = rootView.findViewById(R.id.button_print_2);
			rootView.findViewById(R.id.button_print).setVisibility(View.GONE);
		}
		
		button.setVisibility(View.VISIBLE);
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Zooms out until WebView refuses, counting each step, so the capture is taken
				// fully zoomed out.
				while (webView.zoomOut()) {
					zoomOutCount++;
				}
				Picture preview = getWebView().capturePicture();
				String url = getWebView().getUrl();
				// An empty capture or one with zero width or height shows an error instead of
				// opening the preview.
				if (preview != null && preview.getWidth() != 0 && preview.getHeight() != 0) {
					try {
						hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
						// The picture is handed to the preview through a static setter, not
						// through the intent extras.
						ActivityPreviewWebPages.setPreviewPicture(preview);
						Intent intent = new Intent();
						intent.setClass(hostActivity, ActivityPreviewWebPages.class);
						intent.putExtra("type", getType());
						intent.putExtra("path", url);
						// When the arguments contain a return key, its flag is forwarded and the
						// host activity finishes before the preview starts.
						if (getArguments().containsKey("return")) {
							intent.putExtra("return", getArguments().getBoolean("return"));
							hostActivity.finish();
						}
						hostActivity.dismissProgress();
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					hostActivity.showErrorRes(R.string.error_cant_load_webpage);
				}
			}
		});
	}

	
	private void showBookmarks() {
		// The dialog is created with this fragment's id.
		BookmarksDialogFragment fragment = BookmarksDialogFragment.newInstance(getId());
		fragment.show(getFragmentManager(), "dialog");
	}
	
	/**
	 * Sets the field text and navigates the same way the go button does.
	 */
	public void loadUrl(String url) {
		getUrlInput().setText(url);
		goToUrl();
	}
	
	private void goToUrl() {
		String url = getUrlInput().getText().toString();
		if (url.length() > 0 && url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		
		if (url.length() > 0) {
			getWebView().loadUrl(url);
		}

		try {
			// Hides the soft keyboard from whichever view holds focus; any exception here is only
			// printed.
			View view = getView().findFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setWebView(WebView webView) {
		this.webView = webView;
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	public void setGoButton(Button goButton) {
		this.goButton = goButton;
	}
	
	public Button getGoButton() {
		return goButton;
	}
	
	public void setUrlInput(EditText urlInput) {
		this.urlInput = urlInput;
	}
	
	public EditText getUrlInput() {
		return urlInput;
	}
	
}
