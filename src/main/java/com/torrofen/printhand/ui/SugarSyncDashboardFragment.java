/*
 * Presents a cloud account's top-level places as dashboard buttons and opens the chosen one. The
 * authorized flag lives in the arguments Bundle. Signing out clears that flag, the buttons and
 * three stored token entries. Signing in opens SugarSyncLoginDialog, which reports back through
 * uiHandler. When authorized, loadPlaces fetches the user XML document on a background thread,
 * maps known element names to PlaceItem objects through three parallel arrays, and builds the
 * buttons on the UI thread. showPlace then either hosts a CloudStorageDetailsFragment in the
 * second pane or starts ActivitySugarSyncDetails. Fetch errors are kept in fields on the loader
 * thread and shown later by showPendingError on the UI thread.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.dialog.SugarSyncLoginDialog;
import com.torrofen.printhand.ui.phone.ActivitySugarSyncDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhandutils.ServiceHosts;
import com.happy2print.premium.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SugarSyncDashboardFragment extends Fragment {
	
	/**
	 * The three arrays are parallel: the element "webArchive" is at index 2, which gives the name
	 * "Web Archive" and the third icon.
	 */
	private static final ArrayList<String> PLACE_KEYS = ListFactory.newArrayList(new String[]{"workspaces", "magicBriefcase", "webArchive", "mobilePhotos", "receivedShares"});
	private static final String[] PLACE_NAMES = new String[]{"Devices", "My SugarSync", "Web Archive", "Mobile Photos", "Received Shares"};
	private static final int[] PLACE_ICONS = new int[]{R.drawable.icon_ss_devices, R.drawable.icon_ss_my_sugarsync, R.drawable.icon_ss_web_archive, R.drawable.icon_ss_mobile_photos, R.drawable.icon_ss_shared_folder};

	BaseActivity activity;
	View rootView;
	Button loginButton;
	
	protected ArrayList<DashboardButton> placeViews;
	protected ArrayList<PlaceItem> places;
	
	boolean twoPane;
	/**
	 * An empty string means no place is selected.
	 */
	String currentPlace = "";

	/**
	 * Written by fetchDocument on the loader thread and cleared by showPendingError once they have
	 * been shown.
	 */
	boolean hasError = false;
	int errorCode = 0;
	String errorMessage = null;

	private View.OnClickListener placeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the place link set in populatePlaces.
			showPlace((String) v.getTag(), true);
		}
		
	};
	
	/**
	 * Receives the login dialog's results: 1 means signed in, 2 means failed and 0 means not
	 * authorized. The arguments Bundle is passed as loadPlaces' state. It holds no curPlace key,
	 * so currentPlace resets to "".
	 */
	private Handler uiHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			Bundle args = getArguments();
			switch (msg.what) {
				case 1:
					args.putBoolean("authorized", true);
					loginButton.setText(R.string.button_logout);
					activity.dismissProgress();
					loadPlaces(args);
					break;
				case 2:
					args.putBoolean("authorized", false);
					activity.dismissProgress();
					// arg1 0 means obj is the whole message; otherwise arg1 is a string resource,
					// shown alone or with obj as text.
					if (msg.arg1 == 0) {
						activity.showErrorMessage((String) msg.obj);
					} else if (msg.obj == null) {
						activity.showErrorRes(msg.arg1);
					} else {
						activity.showErrorWithText(msg.arg1, (String) msg.obj);
					}
					break;
				case 0:
					args.putBoolean("authorized", false);
					break;
			}
		}
		
	};
	
	public static SugarSyncDashboardFragment newInstance(boolean authorized) {
		SugarSyncDashboardFragment f = new SugarSyncDashboardFragment();
		Bundle b = new Bundle();
		b.putBoolean("authorized", authorized);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_details_sugarsync_dashboard, null);
		loginButton = (Button) rootView.findViewById(R.id.button_sugarsync_log);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Signing out also resets the detail pane to an empty, disabled place before
					// the stored tokens are removed.
					if (isAuthorized()) {
			            getArguments().putBoolean("authorized", false);
						loginButton.setText(R.string.label_sign_in);
						LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.places_holder);
						ll.removeAllViews();
						showPlace("", false);
			            SharedPreferences pref = activity.getSharedPreferences("CLOUD", Activity.MODE_PRIVATE);
			            SharedPreferences.Editor edit = pref.edit();
			            edit.remove("SugarSyncRefreshToken");
			            edit.remove("SugarSyncAccessToken");
			            edit.remove("SugarSyncExpiration");
			            edit.commit();	
					} else {
						SugarSyncLoginDialog f = new SugarSyncLoginDialog();
						f.setHandler(uiHandler);
						f.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					CrashReporter.report(ex);
				}
			}
		});
		return rootView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (rootView == null) {
			return;
		}
        // Rebuilds the buttons from the already loaded places after a configuration change.
        if (isAuthorized()) {
        	populatePlaces();
        }
	}

	private void populatePlaces() {
		// Runs on the UI thread because the loader thread calls it. The holder is emptied first,
		// and each button is tagged with its link so showPlace can find it.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				LinearLayout ll = (LinearLayout) rootView.findViewById(R.id.places_holder);
				ll.removeAllViews();
				for (PlaceItem pi: places) {
					try {
						String place = pi.name;
						DashboardButton b = new DashboardButton(getActivity(), PLACE_ICONS[pi.index], place, "printer_dashboard");
						b.setTag(pi.link);
						ll.addView(b);
						placeViews.add(b);
						b.setOnClickListener(placeClickListener);
					} catch (Exception ex) {
						CrashReporter.report(ex);
					}
				}
			}
		});		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = (BaseActivity) getActivity();
		View view = activity.findViewById(R.id.details);
		// Two-pane mode applies when the activity shows a visible details view.
		twoPane = view != null && view.getVisibility() == View.VISIBLE;
        if (isAuthorized()) {
        	loginButton.setText(R.string.button_logout);
			// A null state leaves currentPlace as it is.
			loadPlaces(savedInstanceState);
        } else {
        	loginButton.setText(R.string.label_sign_in);
			showPlace("", false);
        }
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("curPlace", currentPlace);
	}
	
	private boolean isAuthorized() {
		return getArguments().getBoolean("authorized");
	}
	
	/**
	 * The network fetch runs off the UI thread. Places are fetched while the list is null or empty,
	 * so later calls reuse a list that was loaded.
	 */
	private void loadPlaces(final Bundle savedInstanceState) {

		// Dismissed by showPendingError at the end of the loader thread.
		activity.showProgressMessage(getResources().getString(R.string.label_processing));

		new Thread() {
			@Override
			public void run() {
		        if (places == null || places.isEmpty()) {
		        	places = ListFactory.newArrayList();
		        	placeViews = ListFactory.newArrayList();
					// A null document, from a missing token or a failed request, leaves places
					// empty, so the next call fetches again.
					Document doc = fetchDocument("https://api.sugarsync.com/user");
			        if (doc != null) {
				        NodeList entries = doc.getDocumentElement().getChildNodes();
				        Node n;
				        String name;
				        String value;
				        int i2;
				        // Only the root's direct children are checked, in document order. Unknown
				        // names are skipped, and an element with no child gives an empty link.
				        for (int i = 0; i < entries.getLength(); i++) {
				        	n = entries.item(i);
				        	name = n.getNodeName();
				        	value = n.getFirstChild() != null ? n.getFirstChild().getNodeValue() : "";
				        	i2 = PLACE_KEYS.indexOf(name);
				        	if (i2 >= 0) {
					        	PlaceItem pi = new PlaceItem(i2, PLACE_NAMES[i2], value);
					        	places.add(pi);
				        	}
				        }
			        }
		        }
		        if (rootView != null) {
			        populatePlaces();
		        }
				if (savedInstanceState != null) {
					currentPlace = savedInstanceState.getString("curPlace");
					if (currentPlace == null || places.size() == 0) {
						currentPlace = "";
					}
				}
				// Only the two-pane layout reopens the selection by itself, while the fragment is
				// still added. It moves forward only for a real place.
				if (twoPane && rootView != null && isAdded()) {
					showPlace(currentPlace, !"".equals(currentPlace));
				}
				showPendingError();
			}
		}.start();		
	}
	
	/**
	 * Records the place. In two-pane mode the button whose tag matches is checked, and the detail
	 * fragment is replaced unless it already shows the same link; an empty place is always
	 * replaced. goForward becomes that fragment's enabled flag. In single-pane mode a new activity
	 * starts only when goForward is true.
	 */
	void showPlace(final String place, boolean goForward) {
		currentPlace = place;
		if (twoPane) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (place != null && !place.equals("")) {
						DashboardButton b = (DashboardButton) rootView.findViewWithTag(place);
						for (DashboardButton v : placeViews) {
							v.setChecked(b == v);
						}
					}
				}
			});
			Fragment df = getFragmentManager().findFragmentById(R.id.sugarsync_details2);
			if (df == null || !(df instanceof CloudStorageDetailsFragment) || !place.equals(((CloudStorageDetailsFragment) df).getLink()) || place.equals("")) {
				df = CloudStorageDetailsFragment.newInstance(place, true, goForward);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.sugarsync_details2, df);
				ft.setTransition(FragmentTransaction.TRANSIT_NONE);
				// The loader thread can get here after the activity's state was saved.
				ft.commitAllowingStateLoss();
			}
		} else if (goForward) {
			Intent i = new Intent();
			i.setClass(getActivity(), ActivitySugarSyncDetails.class);
			i.putExtra("link", place);
			// The button text is added as the caption only when a button with that link exists.
			DashboardButton b = (DashboardButton) rootView.findViewWithTag(place);
			if (b != null) {
				i.putExtra("place", b.getText());
			}
			startActivity(i);
		}
	}

	/**
	 * index points into PLACE_NAMES and PLACE_ICONS; link is the element's text.
	 */
	private class PlaceItem {
		
		public int index;
		public String name;
		public String link;
		
		public PlaceItem(int index, String name, String link) {
			super();
			this.index = index;
			this.name = name;
			this.link = link;
		}
		
	}

    /**
     * Returns the parsed document for a 2xx response, otherwise null. Status classes set different
     * error resources: 4xx gives error_http and 5xx gives error_sugarsync, while other statuses
     * set no error. Without an access token no request is sent.
     */
    private Document fetchDocument(String url) {
	    
	    Document doc = null;
	    
        HttpsURLConnection connection = null;
		try {
			connection = (HttpsURLConnection) new URL(ServiceHosts.url(url)).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod("GET");
			
			SugarSyncLoginDialog.TokenManager tm = new SugarSyncLoginDialog.TokenManager(activity);
			String accessToken = tm.getAccessToken();
	        // Copies the token manager's error into this fragment's fields so showPendingError
	        // displays it.
	        if (tm.hasError) {
	        	hasError = tm.hasError;
	        	errorCode = tm.errorRes;
	        	errorMessage = tm.errorMessage;
	        	tm.hasError = false;
	        	tm.errorRes = 0;
	        	tm.errorMessage = null;
	        }
			if (accessToken != null) {
				connection.setRequestProperty("Authorization", accessToken);
				int status = connection.getResponseCode();
				if (status >= 200 && status <= 299) {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					try {
						// Blocks DOCTYPE declarations and, below, entity expansion while parsing
						// the response.
						factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					} catch (ParserConfigurationException ignored) {
						// not every parser supports this feature
					}
					factory.setExpandEntityReferences(false);
					doc = factory.newDocumentBuilder().parse(new BufferedInputStream(connection.getInputStream()));
				} else if (status >= 400 && status <= 499) {
					hasError = true;
					errorCode = R.string.error_http;
					errorMessage = connection.getResponseMessage();
				} else if (status >= 500 && status <= 599) {
					hasError = true;
					errorCode = R.string.error_sugarsync;
					errorMessage = connection.getResponseMessage();
				}
			}
			return doc;			
        } catch (IOException ex) {
        	ex.printStackTrace();
			hasError = true;
			errorCode = R.string.error_authorization_network;
			errorMessage = null;
        } catch (Exception ex) {
        	ex.printStackTrace();
        	CrashReporter.report(ex);
        } finally {
            // The connection is disconnected on every exit path.
            if (connection != null) {
            	connection.disconnect();
            }
        }
        return doc;
    }
    
    /**
     * On the UI thread it always dismisses the progress and then shows any stored error, by
     * resource alone or with its text. Clearing the fields afterwards means each error is shown
     * once.
     */
    private void showPendingError() {
    	try {
	        activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						activity.dismissProgress();
				        if (hasError) {
				    		if (errorMessage == null) {
				    			activity.showErrorRes(errorCode);
				    		} else {
				    			activity.showErrorWithText(errorCode, errorMessage);
				    		}
				        	hasError = false;
				        	errorCode = 0;
				        	errorMessage = null;
				        }
	    			} catch (Exception ex) {
	    				ex.printStackTrace();
	    				CrashReporter.report(ex);
	    			}
				}
			});
    	} catch (Exception ex) {
			ex.printStackTrace();
			CrashReporter.report(ex);
		}
    }
    
}
