/*
 * Shows the printers of a business cloud account and drives signing in, signing up and logging out
 * through PrintHand.printersManager. Server events reach CloudCallback, which turns each one into
 * a numbered Message for uiHandler2. That handler refreshes the list, saves or clears the stored
 * credentials in the default SharedPreferences, and switches what refreshButton and accountsButton
 * do. onCreateView must run before onActivityCreated, because it creates rootView2, listView2,
 * refreshButton and the static cloudCallback that signing in uses. Tapping a printer loads its
 * groups, picks the first group and option, and then sets up the printer through message 6.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.widget.PrinterListAdapter;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.GroupCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.PrinterCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.Selectable;
import com.happy2print.premium.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CloudPrinterFragment extends PrinterDetailsFragment {
	/**
	 * Turns PrinterCallback events into Handler messages: 1 on start, 0 with the found list, 2 for
	 * an OK result, 3 with any other Result, and 11 with a parameter map; onMessage is ignored.
	 */
	public static class CloudCallback implements PrinterCallback {
		private Handler handler;
		/**
		 * Holds the last list passed to onPrintersFound, so clearing it on logout clears that same
		 * list object.
		 */
		private List<Printer2> printers = ListFactory.newArrayList();

		public CloudCallback(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onStart() {
			// Message 1 makes the handler call reloadPrinters and redraw the list while a search
			// starts.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onPrintersFound(List<Printer2> printers) {
			// Kept so that the logout handler can clear this same list later.
			this.printers = printers;
			Message message = new Message();
			// The list travels as obj, and handler case 0 appends it to the fragment's printers.
			message.what = 0;
			message.obj = printers;
			handler.sendMessage(message);
		}

		@Override
		public void onMessage(String text) {

		}

		@Override
		public void onResult(Result result) {
			// Only Result.OK becomes message 2, which stores the credentials; any other Result
			// goes as message 3, which wipes them and passes the Result to the activity.
			if (result == Result.OK)
				handler.sendEmptyMessage(2);
			else {
				Message message = new Message();
				message.what = 3;
				message.obj = result;
				handler.sendMessage(message);
			}
		}

		@Override
		public void onParameters(Map map) {
			Message message = new Message();
			// Message 11 fills the group spinner of the sign-up dialog from this map.
			message.what = 11;
			message.obj = map;
			handler.sendMessage(message);
		}

	}

	/**
     * Callback for business server
     */
    public static CloudCallback cloudCallback;
    
    /**
     * refreshButton switches between Refresh and Sign up, and accountsButton between Sign in and
     * Logout.
     */
    private Button refreshButton;
    private Button accountsButton;
    protected ListView listView2;
    /**
     * Last typed credentials or last logged credentials
     */
    private String login;
    /**
     * Kept together with login, server and useSsl; message 2 writes all four to preferences under
     * the Business* keys.
     */
    private String password;
    private String server;
    private boolean useSsl;
    
    private SharedPreferences preferences;
    
    private View rootView2;

	private EditText serverField;

	private Spinner groupSpinner;

	/**
	 * Maps group keys to display names, filled by message 11; the sign-up OK handler scans it to
	 * turn the chosen spinner name back into its key.
	 */
	private Map groups;

	/**
	 * Set while a sign-up request is pending, so that its OK reply leads to a follow-up sign-in
	 * instead of the no-printers check.
	 */
	private boolean signingUp = false;
    
    public CloudPrinterFragment() {
        super();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Without a container nothing else is set up, including cloudCallback.
		if (container == null) {
			return null;
		}
		// Preferences may already be loaded here; onActivityCreated loads them again either way.
		if (preferences == null) preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		rootView2 = inflater.inflate(R.layout.fragment_printer_details_cloud, container, false);
		listView2 = (ListView) rootView2.findViewById(android.R.id.list);
        // Clicks reach onPrinterClicked through the wrapper below; long clicks use the inherited
        // listener.
        listView2.setOnItemClickListener(itemClickListener2);
        listView2.setOnItemLongClickListener(itemLongClickListener);
        
        // In wizard mode the bottom refresh button is used, the account text gets the login
        // field's current value, and the top panel is hidden.
        wizardMode = isWizard();
		if (wizardMode) {
			refreshButton = (Button) rootView2.findViewById(R.id.button_refresh_bottom);
			rootView2.findViewById(R.id.text_account_panel).setVisibility(View.VISIBLE);
			((TextView) rootView2.findViewById(R.id.text_account)).setText(login);
			rootView2.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView2.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			refreshButton = (Button) rootView2.findViewById(R.id.button_refresh);		    	
		}
		// A new callback replaces the static one each time the view is built, tying server replies
		// to this fragment's handler.
		cloudCallback = new CloudCallback(uiHandler2);
		return rootView2;
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// hostActivity shows and dismisses progress and handles failed results.
		hostActivity = (BaseActivity) getActivity();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());

		accountsButton = (Button) rootView2.findViewById(R.id.button_accounts);
		
		// Job results from setupPrinter in message 6 go to the inherited messageHandler.
		jobCallback = new HandlerResultListener(messageHandler);
				
		// The printer list and adapter are built here only on a fresh start with no saved state.
		if (savedInstanceState == null) {
			printers = ListFactory.newArrayList();
			adapter = new PrinterListAdapter(hostActivity, printers);
			listView2.setAdapter(adapter);
		}
		
		login = loadUsername();
		password = loadPassword();
		server = loadServer();
		useSsl = loadUseSsl();
		
		// Automatic sign-in needs all three stored strings; useSsl defaults to false when absent.
		if (login != null && password != null && server != null) {
			showLogoutButton();
			signIn(login, password, server, useSsl); // This starts signing in immediately when application loads
		} else {
			showSignInButton();
			showSignUpButton();
		}
	}
    
    /**
     * Makes refreshButton a Refresh button that repeats sign-in with the current fields; used in
     * the signed-in state.
     */
    private void showEditDescriptionDialog() {
		refreshButton.setEnabled(true);
		refreshButton.setText(R.string.label_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				signIn(login, password, server, useSsl);
			}
		});
	}

	/**
	 * Makes refreshButton a Sign up button; used while signed out.
	 */
	private void showSignUpButton() {
		refreshButton.setEnabled(true);
		refreshButton.setText(R.string.label_sign_up);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSignUpDialog();
			}
		});
	}

	private void showSignInButton() {
		// Signed-out state: Sign up on refreshButton and Sign in on accountsButton.
		showSignUpButton();
		accountsButton.setText(R.string.label_sign_in);
		accountsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSignInDialog();
			}
		});
	}

	private void showLogoutButton() {
		// Signed-in state: Refresh on refreshButton and Logout on accountsButton.
		showEditDescriptionDialog();
		accountsButton.setText(R.string.button_logout);
		accountsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logout restores the signed-out buttons, empties the shown list and the
				// callback's list, then removes the four stored keys and fields so the next start
				// does not sign in automatically.
				showSignInButton();
				reloadPrinters();
				cloudCallback.printers.clear();
				adapter.notifyDataSetChanged();
				
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("BusinessUsername");
				editor.remove("BusinessPassword");
				editor.remove("BusinessServer");
				editor.remove("BusinessUseSSL");
				editor.commit();
				
				login = null;
				password = null;
				server = null;
				useSsl = false;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// In the wizard, a login, password or server that is null or empty opens the sign-in
		// dialog on every resume.
		if (wizardMode && (login == null || login.equals("") || password == null || password.equals("") || server == null || server.equals(""))) {
			showSignInDialog();
		}		
	}
	
	/**
	 * Forwards list item clicks to onPrinterClicked
	 */
	protected final AdapterView.OnItemClickListener itemClickListener2 = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			onPrinterClicked((ListView) parent, view, position, id);
		}
	};
    
    
    private String loadUsername() {
		// Returns null when nothing is stored, which onActivityCreated treats as signed out.
		return preferences.getString("BusinessUsername", null);
    }

	private String loadPassword() {
		return preferences.getString("BusinessPassword", null);
    }

	private String loadServer() {
		return preferences.getString("BusinessServer", null);
    }

	private boolean loadUseSsl() {
		return preferences.getBoolean("BusinessUseSSL", false);
    }

    private void signIn(String login, String password, String server, boolean useSsl) {
    	// A null login or password opens the sign-in dialog instead of contacting the server;
    	// server is read only when both are set, and it must then be non-null for toLowerCase.
    	if (login != null && password != null) {
    		this.login = login;
    		this.password = password;
    		this.server = server;
    		this.useSsl = useSsl || server.toLowerCase().startsWith("https://");
    		// On success the message 2 handler dismisses this progress message.
    		hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
    		PrintHand.printersManager.businessSignIn(login, this.password, this.server, useSsl, cloudCallback);
    	} else {
        	showSignInDialog();
        }
	}
    
    
    /**
     * Checks that url is a valid web URL
     */
    public static boolean isValidUrl(String url) {
    	// The whole string must match Android's WEB_URL pattern, so text containing spaces fails.
    	return Patterns.WEB_URL.matcher(url).matches();
    }

	private void signUp(String login, String password, String server, boolean useSsl, String username,
			String group, String nick, String phone, String country, String zip, String address, String state, String city, boolean disableSSL) {
		if (login != null && password != null) {
			// Marks the pending sign-up so that message 2 follows it with a sign-in using the
			// stored fields.
			this.signingUp = true;
    		hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
			// The sign-in that follows uses username, which the dialog fills from the email field,
			// as login.
			this.login = username;
			this.password = password;
			this.server = server;
		    PrintHand.printersManager.businessSignUp(login, password, server, useSsl, username, group, nick, phone, country, zip, address, state, city, cloudCallback, disableSSL);
    	} else {
        	showSignUpDialog();
        }
	}
	
	private void showSignUpDialog() {

        LayoutInflater factory = getLayoutInflater(getArguments());

        final View dialogView = factory.inflate(R.layout.dialog_fragment_business_signup, null);
        final EditText pointName = (EditText) dialogView.findViewById(R.id.auth_name);
        final EditText pointPassword = (EditText) dialogView.findViewById(R.id.auth_password);
        final CheckBox ssl_checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox_ssl);
        // groupSpinner is a field because the message 11 handler fills it later, when the server's
        // parameters arrive.
        groupSpinner = (Spinner) dialogView.findViewById(R.id.auth_groups);
        groupSpinner.setEnabled(true);
        serverField = (EditText) dialogView.findViewById(R.id.auth_server);
        serverField.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().toLowerCase().startsWith("https://")) {
					ssl_checkbox.setVisibility(View.GONE);
				} else {
					ssl_checkbox.setVisibility(View.VISIBLE);
				}
				// Every change to the text asks the typed server for its parameters, reading the
				// checkbox at that moment; the reply (message 11) rebuilds the group list.
				PrintHand.printersManager.requestServerParameters(String.valueOf(s), ssl_checkbox.isChecked(), cloudCallback);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
        final EditText email = (EditText) dialogView.findViewById(R.id.auth_email);
        final EditText nick = (EditText) dialogView.findViewById(R.id.auth_nick);
        final EditText phone = (EditText) dialogView.findViewById(R.id.auth_phone);
        final EditText country = (EditText) dialogView.findViewById(R.id.auth_country);
        final EditText zip = (EditText) dialogView.findViewById(R.id.auth_zip);
        final EditText address = (EditText) dialogView.findViewById(R.id.auth_address);
        final EditText state = (EditText) dialogView.findViewById(R.id.auth_state);
        final EditText city = (EditText) dialogView.findViewById(R.id.auth_city);

        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.app_name)
        .setIcon(R.drawable.ic_logo)
        .setView(dialogView)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String login = pointName.getText().toString();
                String password = pointPassword.getText().toString();
                String server = serverField.getText().toString();
                String nick_value = nick.getText().toString();                
                String email_value = email.getText().toString();                
                String phone_value = phone.getText().toString();                
                String country_value = country.getText().toString();                
                String zip_value = zip.getText().toString();                
                String address_value = address.getText().toString();                
                String state_value = state.getText().toString();                
                String city_value = city.getText().toString();                
                boolean use_ssl = ssl_checkbox.isChecked();
                String description;
                // set only when an invalid address is replaced by the default server
                boolean forceSsl;
                if (server != null && !server.equals("")) {
                	// Non-empty text that fails the URL pattern is replaced by the default
                	// address.
                	if (!isValidUrl(server)) {
                		description = "https://cloud.example/paService.asmx";
                		forceSsl = true;
                	} else {
                		description = server.toLowerCase();
                		if (!description.startsWith("http://") && !description.startsWith("https://"))
                			description = "http://" + description;
                		if (!description.endsWith("/paservice.asmx"))
                			description += "/paservice.asmx";
                		forceSsl = false;
                	}
                } else {
                	// Empty text also uses the default address, but forceSsl stays false;
                	// disableSSL is then false because the address is https.
                	description = "https://cloud.example/paService.asmx";
                	forceSsl = false;
                }
                boolean disableSSL = !use_ssl && !description.startsWith("https://");
				// A checked box turns an http address into https.
				if (use_ssl)
                	description = description.replace("http://", "https://");

                // The group stays empty when the spinner has no items, that is, when no parameters
                // arrived or registration was not allowed.
                String group = "";
                if (groupSpinner != null && groupSpinner.getAdapter() != null && groupSpinner.getAdapter().getCount() > 0) {
	                // Maps the selected display name back to its key; if two names are equal, the
	                // last matching key wins.
	                for (Object entryObj: groups.entrySet()) {
	                	if (groupSpinner.getSelectedItem().equals(((Map.Entry) entryObj).getValue())) {
	                		group = String.valueOf(((Map.Entry) entryObj).getKey());
	                	}
	                }
                }
	                
                // forceSsl is passed as useSsl and the email text as username.
                signUp(login, password, description, forceSsl, email_value, group, nick_value, phone_value, country_value, zip_value, address_value, state_value, city_value, disableSSL);
            }
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .create().show();		
		
	}
    
	private void showSignInDialog() {

        LayoutInflater factory = getLayoutInflater(getArguments());

        final View dialogView = factory.inflate(R.layout.dialog_fragment_auth_business, null);
        final EditText pointName = (EditText) dialogView.findViewById(R.id.auth_login);
        final EditText pointPassword = (EditText) dialogView.findViewById(R.id.auth_password);
        // Here the server field only toggles the checkbox; unlike sign-up, it sends no parameter
        // request.
        final EditText pointDescription = (EditText) dialogView.findViewById(R.id.auth_server);
        final CheckBox ssl_checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox_ssl);
        pointDescription.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.toString().toLowerCase().startsWith("https://")) {
					ssl_checkbox.setVisibility(View.GONE);
				} else {
					ssl_checkbox.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});

        new AlertDialog.Builder(getActivity())
        .setTitle(R.string.app_name)
        .setIcon(R.drawable.ic_logo)
        .setView(dialogView)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String login = pointName.getText().toString();
                String password = pointPassword.getText().toString();
                String description = pointDescription.getText().toString();
                boolean use_ssl = ssl_checkbox.isChecked();
                // The text is passed as typed, with no URL check or suffix as in sign-up.
                signIn(login, password, description, use_ssl);
                // Logout appears before the server answers; a failure reply (message 3) switches
                // back to Sign in.
                showLogoutButton();
            }
        })
        .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        })
        .create().show();
    }

	private void showNoPrintersDialog() {
		// Never shown in wizard mode, and only while the fragment is visible.
		if (isWizard()) {
			return;
		}
		if (isVisible()) {
			new DontAskAgainDialogBuilder(hostActivity, getResources().getString(R.string.label_no_printers_found), R.string.button_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();					
				}
			}, 0).show();
		}
	}

	/****************************************************************************************************
     * 
     * overrides. 
     * 
	 *****************************************************************************************************/

	@Override
	protected void showPrinterMenu(int position) {

	}    
	
	/**
	 * Process selection of printer for printing documents
	 */
	@Override
	public void onPrinterClicked(ListView listView, View view, int position, long id) {
		// position indexes printers directly, so printers must match the rows the adapter shows.
		Printer2 runPrinter = printers.get(position);
		// The chosen printer goes into static fields on ActivityPrinter, which message 6 reads.
		ActivityPrinter.printerManager = printers.get(position); 
		PrintHand.printersManager.loadGroups(runPrinter, new GroupCallback() {
			@Override
			public void onLoad() {
				
			}
			@Override
			public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups) {
				
				// Use the first group and its first option
				ActivityPrinter.printerService = (Group) ActivityPrinter.printerManager.getGroups().get(0);
				ActivityPrinter.deviceService = groups.get(ActivityPrinter.printerService).get(0);
				
				// Message 6 then sets up the printer with these choices.
				uiHandler2.sendEmptyMessage(6);
			}
		});
		adapter.notifyDataSetChanged();
	}
	
    /******************************************************************************************************
     * Handling replies from API
     *******************************************************************************************************/
	private Handler uiHandler2 = new Handler() {
		// Runs on the handler's thread and dispatches on msg.what: 0, 1, 2, 3 and 11 come from
		// CloudCallback, and 6 comes from onPrinterClicked.
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Printers found: the list is reset and refilled from the message.
			case 0: {
				try {
					reloadPrinters();
					printers.addAll((List<Printer2>)msg.obj);
					adapter.notifyDataSetChanged();
					if (wizardMode) {
						// In the wizard the list height is fitted 100 ms later, after the refill
						// has been applied.
						postDelayed(new Runnable() {
							@Override
							public void run() {
								DeviceUtils.fitListViewHeight((ListView) rootView2.findViewById(android.R.id.list));								
							}
						}, 100);
					}
				} catch (Exception ex) {
					// Exceptions are reported, not rethrown, so the handler goes on running.
					CrashReporter.report(ex);
				}
			}
			break;
			// Search started: only the list is reset.
			case 1: {
				try {
					reloadPrinters();
					adapter.notifyDataSetChanged();
					if (wizardMode) {
						postDelayed(new Runnable() {
							@Override
							public void run() {
								DeviceUtils.fitListViewHeight((ListView) rootView2.findViewById(android.R.id.list));								
							}
						}, 100);
					}
				} catch (Exception ex) {
					CrashReporter.report(ex);
				}
			}
			break;
			// CloudCallback never sends 10; it only shows the progress message.
			case 10: {
				hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
			}
			break;
			case 11: {
				groups = (Map) msg.obj;
				// Groups are offered only when allow-registration reads as "true", ignoring case;
				// a missing key gives "null", which is false, and the spinner keeps its old items.
				if (Boolean.valueOf(String.valueOf(groups.get("allow-registration")))) {
					groupSpinner.setEnabled(true);
					// Both flag keys are removed so that only group entries remain for the spinner
					// and the later key lookup.
					groups.remove("allow-registration");
					groups.remove("allow-ssl");
					Set<Object> keys = groups.keySet();
					int index = 0;
					String[] items = new String[keys.size()];
					for (Object key: keys) {
						// Spinner items follow the map's key iteration order.
						items[index++] = String.valueOf(groups.get(key));
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity,
			                android.R.layout.simple_spinner_item, items);
					groupSpinner.setAdapter(adapter);
				}
				// Progress is dismissed whether or not groups were shown.
				hostActivity.dismissProgress();
			}
			break;
			// Success: the four fields are saved, whether they came from sign-in or sign-up.
			case 2: {
            	try {
    				SharedPreferences.Editor editor = preferences.edit();            	
    				editor.putString("BusinessUsername", login);
    				editor.putString("BusinessPassword", password);
    				editor.putString("BusinessServer", server);
    				editor.putBoolean("BusinessUseSSL", useSsl);
    				editor.commit();
    				hostActivity.dismissProgress();
    				showLogoutButton();
    				// After a sign-up the account is signed into at once with the saved fields;
    				// the no-printers check runs only after a plain sign-in.
    				if (signingUp) {
    					signingUp = false;
    					signIn(login, password, server, useSsl);
    				} else {
    					signingUp = false;
	    	            if (printers.size() == 0)
	    	            	showNoPrintersDialog();
    				}
				} catch (Exception ex) {
					CrashReporter.report(ex);
				}
				// Cleared again in case the try block threw before resetting it.
				signingUp = false;
			}
            break;
			case 3: {
				// Failure: login and password are forgotten in memory and all four keys are
				// removed; the server and useSsl fields keep their values.
				signingUp = false;
				try {
					login = null;
					password = null;
					SharedPreferences.Editor editor = preferences.edit();            	
					editor.remove("BusinessUsername");
					editor.remove("BusinessPassword");
					editor.remove("BusinessServer");
					editor.remove("BusinessUseSSL");
					editor.commit();
					showSignInButton();
					// The Result itself is passed to the activity to handle.
					hostActivity.handleResult((Result) msg.obj);
				} catch (Exception ex) {
					CrashReporter.report(ex);
				}
	        }
            break;
            case 6: {
            	try {
            		// Uses the printer, option and group stored by onPrinterClicked, with results
            		// going to jobCallback.
            		hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
            		PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService, ActivityPrinter.printerService, false, jobCallback);
            	} catch (Exception ex) {
					CrashReporter.report(ex);
				}
            }
            break;
			}
        }
    };

}
