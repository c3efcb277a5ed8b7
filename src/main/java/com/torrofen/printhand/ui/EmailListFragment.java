/*
 * Shows the mail messages of one chosen account and folder in a list, with one button to pick an
 * account and another to pick a folder. Known accounts are kept in a JSON object that maps each
 * uuid to its label. That object and the current uuid are stored in the activity's preferences and
 * in the saved state. Choosing an account loads its folder names on a background thread, which
 * then sends code 0 to uiHandler; the handler selects the folder and a MessageLoadThread fetches a
 * page of messages. waitForLoader cancels and joins the running loader before folders are reloaded
 * or a conversation is opened.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.mail.Folder;
import com.torrofen.printhand.mail.MailAccount;
import com.torrofen.printhand.mail.MailSetup;
import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.widget.AccountListAdapter;
import com.torrofen.printhand.ui.widget.MessageListAdapter2;
import com.torrofen.printhand.ui.widget.TextListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailListFragment extends SourceFragment {

    /**
     * Keys used for the saved-state Bundle, written in onSaveInstanceState and read back in
     * onActivityCreated.
     */
    private static final String CURRENT_FOLDER = "current_folder";
    private static final String CURRENT_ACCOUNT_UUID = "current_account_uuid";
    private static final String ACCOUNTS_STRING = "accounts_string";
    
	/**
	 * Set in onActivityCreated and used for preferences, progress and error display, and dialogs.
	 */
	BaseActivity hostActivity;
    
    public ListView listView;

	MessageListAdapter2 messageAdapter;

	/**
	 * True from a row click until onResume; while it is set, a MessageLoadThread returns without
	 * loading anything.
	 */
	boolean openingConversation;

	/**
	 * Set by MessageLoadThread when the folder holds exactly as many messages as are loaded, and
	 * cleared by setCurrentFolder.
	 */
	public boolean upToDate = false;
    
    private Button accountButton;
    private Button labelButton;
    
    private View rootView;
    
    /**
     * Filled by the loadFolders thread; its indexes match the rows of the folder picker.
     */
    private Vector<String> folderNames;

    MailAccount mailAccount;
        
    public String currentFolder = "INBOX";
    
    /**
     * Set by waitForLoader when it stopped a loader; the next MessageLoadThread then returns at
     * once and clears the flag.
     */
    boolean skipNextLoad;
    
    /**
     * Volatile because background threads replace it and MessageLoadThread sets it to null when it
     * ends.
     */
    public volatile LoaderThread loaderThread;  
    
    private String currentAccountUuid;
    private String accountLabel;
    /**
     * Maps account uuid to label; the account picker and handler code 4 both turn list positions
     * into uuids through names(), so both depend on the same key order.
     */
    private JSONObject accountsJson;
    
    public TextView statusFooter;
    
    /**
     * No-argument Handler, so it runs on the thread that builds the fragment; background threads
     * report through message codes.
     */
    final Handler uiHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		switch (msg.what) {
			// Code 0 comes from loadFolders once the folder names are ready, and it selects
			// currentFolder, which that thread has reset to INBOX.
			case 0:
				hostActivity.dismissProgress();
				setCurrentFolder(currentFolder);
				break;
			// Code 2 carries a newly added account; it is saved, then setAccount(null, true) keeps
			// this mailAccount and adds it to the account list.
			case 2:
				mailAccount = (MailAccount) msg.obj;
				mailAccount.save(hostActivity);
	    		setAccount(null, true);
	    		hostActivity.dismissProgress();
				break;
			case 3:
				hostActivity.dismissProgress();
				// An arg1 of 0 means obj is the full error text; any other arg1 is passed with the
				// text, and only when the text is not null.
				if (msg.arg1 == 0) {
					hostActivity.showErrorMessage((String) msg.obj);
				} else {
					if (msg.obj != null) {
						hostActivity.showErrorWithText(msg.arg1, (String) msg.obj);
					}
				}
				break;
			// Code 4 gives in arg1 a position in accountsJson.names(); if that is the current
			// account, it is cleared first so the buttons and stored uuid reset.
			case 4:
				String uuid = accountsJson.names().optString(msg.arg1);
				if (currentAccountUuid != null && uuid != null && currentAccountUuid.equals(uuid)) {
					mailAccount = null;
					setAccount(null, false);
				}
				accountsJson.remove(uuid);
				MailAccount.delete(hostActivity, uuid);
				Editor editor = hostActivity.getPreferences(Context.MODE_PRIVATE).edit();
				editor.putString("mailAccountsList", accountsJson.toString());
				editor.commit();
				break;
			default:
				break;
			}
    		
    	}
    };
    			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a container the fragment has no view here, so onActivityCreated builds the views
		// instead.
		if (container == null) {
            return null;
        }
		
		initViews(inflater);
		
		return rootView;
		
	}

	/**
	 * May run from onCreateView or, when that returned null, from onActivityCreated.
	 */
	private void initViews(LayoutInflater inflater) {
		folderNames = new Vector<String>();
		//layout
		rootView = inflater.inflate(R.layout.fragment_details_emails, null);
		rootView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		//account button
		listView = (ListView) rootView.findViewById(android.R.id.list);
		accountButton = (Button) rootView.findViewById(R.id.button_account);
		labelButton = (Button) rootView.findViewById(R.id.button_label);

		accountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAccountPicker();
			}
		});
		
		labelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLabelPicker();
			}
		});
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	
		hostActivity = ((BaseActivity) getActivity());
    	
		openingConversation = false;
    	// The mail storage path is set before any MailAccount is built below.
    	MailSetup.setStoragePath(StorageUtils.getCacheDir(hostActivity, false, false));
    	if (listView == null) {
    		initViews(hostActivity.getLayoutInflater());	
    	}
    	
    	// The footer shows loading or error text and is removed once the folder is fully loaded.
    	statusFooter = new TextView(hostActivity);
    	statusFooter.setTextColor(PrintHand.darkTheme ? Color.WHITE : Color.BLACK);
    	statusFooter.setTextSize(16f);
    	// Converts 5 dp to pixels with rounding; at density 2 this is 10.5, which the int cast
    	// truncates to 10.
    	int padding = (int) (getResources().getDisplayMetrics().density * 5 + 0.5);
    	statusFooter.setPadding(padding, padding, padding, padding);    	
    	// The footer is added before setAdapter, which older Android versions require.
    	listView.addFooterView(statusFooter);
    	listView.setFooterDividersEnabled(false);
    	messageAdapter = new MessageListAdapter2(this);
    	listView.setAdapter(messageAdapter);
    	
    	String accountUuid;
    	String accountList = null;
		// A fresh start reads preferences; a restored start reads the Bundle and gives a surviving
		// auth dialog this instance's handler.
		if (savedInstanceState == null) {
			SharedPreferences preferences = hostActivity.getPreferences(Context.MODE_PRIVATE);
			accountUuid = preferences.getString("currentMailAccountUuid", "");
			accountList = preferences.getString("mailAccountsList", "");
		} else { 
			accountUuid = savedInstanceState.getString(CURRENT_ACCOUNT_UUID);
			currentFolder = savedInstanceState.getString(CURRENT_FOLDER);
			accountList = savedInstanceState.getString(ACCOUNTS_STRING);	
			DialogFragmentMailAuth fragment = (DialogFragmentMailAuth) getFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
			if (fragment != null) fragment.setHandler(uiHandler);
		}
		
		try {
			// An empty string gives an empty account map.
			if (accountList.length() > 0) {
				accountsJson = new JSONObject(accountList);
			} else {
				accountsJson = new JSONObject();
			}
		} catch (JSONException e1) {
			// older format: uuid and name pairs separated by NUL characters
			String[] list = accountList.split(Character.toString((char) 0));
			accountsJson = new JSONObject();
			// For example, "u1\0Work\0u2\0Home" becomes {u1: Work, u2: Home}.
			if (list.length > 1) {							
				for (int i = 0; i < list.length; i = i + 2) {
					try {
						accountsJson.put(list[i], list[i + 1]);
					} catch (JSONException e) {
						e.printStackTrace();
                        CrashReporter.report(e1);
					}
				}
			}
		}
		
		// With isAddition false, setAccount builds the account from its uuid and starts loading
		// folders.
		if (accountUuid != null && accountUuid.length() > 0) {
			setAccount(accountUuid, false);
		}
		
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position,
					long id) {
				// The tag holds title, sender and date; rows with no tag, such as the status
				// footer, do nothing.
				final String[] data = (String[]) view.getTag();
				
				if (data != null) {
					// The flag stops loaders that start now and tells onResume to fetch the next
					// page on return.
					openingConversation = true;
					hostActivity.showProgressMessage(getString(R.string.label_loading));

					// Runs off the main thread because waitForLoader blocks until the loader
					// thread ends.
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								waitForLoader(false);
								Intent intent = new Intent();
								intent.putExtra("account", mailAccount);
								intent.putExtra("folder", currentFolder);
								intent.putExtra("type", getType());
								intent.putExtra("mess_uid", messageAdapter.getMessage(position).getUid());
								intent.putExtra("title", data[0]);
								intent.putExtra("from", data[1]);
								intent.putExtra("date", data[2]);						
								intent.setClass(hostActivity, ActivityEmailConversation.class);
								startActivity(intent);						 
							} catch (Exception e) {
								openingConversation = false;
								e.printStackTrace();
								CrashReporter.report(e);
								// Code 3 with arg1 0 shows the exception text as the error.
								uiHandler.sendMessage(uiHandler.obtainMessage(3, 0, 0, e.getMessage()));
							} finally {
								// The progress dialog is dismissed whether or not the conversation
								// opened.
								hostActivity.dismissProgress();
							}
							
						}
					}).start();
				}
			}
		});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(CURRENT_FOLDER, currentFolder);
    	outState.putString(CURRENT_ACCOUNT_UUID, currentAccountUuid);
    	outState.putString(ACCOUNTS_STRING, accountsJson.toString());
	}
    
	@Override
    public void onResume() {
    	super.onResume();
    	
    	// After returning from a conversation, the next page starts at the current adapter count,
    	// unless the folder is already fully loaded.
    	if (openingConversation && !upToDate && mailAccount != null && messageAdapter != null
    			&& currentFolder != null && currentFolder.length() > 0) {
    		loadMessages(currentFolder, messageAdapter.getCount());
    	}
    	openingConversation = false;
    }

    
    /**
     * For a new account, mailAccount was already set by handler code 2, so uuid is ignored.
     */
    private void setAccount(String uuid, boolean isAddition) {
    	
    	if (!isAddition && uuid != null && uuid.length() > 0) {
    		mailAccount = new MailAccount(hostActivity, uuid);
    	}
    	    	 
    	// With no account, an empty uuid is stored, the button shows the generic accounts label
    	// and the folder button is disabled.
    	currentAccountUuid = mailAccount != null ? mailAccount.getUuid() : "";
    	accountLabel = mailAccount != null ? mailAccount.getDescription() : getString(R.string.label_accounts);
    	accountButton.setText(accountLabel);
    	labelButton.setEnabled(mailAccount != null);
    	
    	Editor editor = hostActivity.getPreferences(Context.MODE_PRIVATE).edit();
    	editor.putString("currentMailAccountUuid", currentAccountUuid);
    	// Only an added account changes the stored list; picking an account stores just the
    	// current uuid.
    	if (isAddition) {
    		try {
				accountsJson.put(mailAccount.getUuid(), accountLabel);
				editor.putString("mailAccountsList", accountsJson.toString());    			
    		} catch (JSONException e) {
				e.printStackTrace();
			} 
    	}
    	editor.commit();

    	// Runs even with no account, which leaves a single INBOX entry.
    	loadFolders();
    }

    private void showLabelPicker() {
    	List<String> folderNamesForAdapter = ListFactory.newArrayList();
    	for (int i = 0; i < folderNames.size(); i++) {
    		// Only the label shown for INBOX is localized; a pick is still resolved by index into
    		// folderNames, so the raw name is kept.
    		folderNamesForAdapter.add("INBOX".equals(folderNames.get(i)) ? getString(R.string.label_inbox) : folderNames.get(i));
    	}
		final TextListAdapter adapter = new TextListAdapter(hostActivity, folderNamesForAdapter);
		
		new AlertDialog.Builder(hostActivity)
		.setTitle(getResources().getString(R.string.label_labels))
		.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String folderName = folderNames.get(which);
				if (!folderName.equals(currentFolder)) {
					setCurrentFolder(folderName);
				}
				dialog.dismiss();
			}
		}).show();
	}

	/**
	 * Rows are the account labels in names() order, followed by an "add account" row.
	 */
	final void showAccountPicker() {
		List<String> accountsList = new ArrayList<String>();
		JSONArray accountNames;
		try {
			// An empty map has null names and gives null here, which leaves only the add row.
			accountNames = accountsJson.toJSONArray(accountsJson.names());
			if (accountNames != null) {
				for (int i = 0; i < accountNames.length(); i++) {
					accountsList.add(accountNames.getString(i));
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
            CrashReporter.report(e1);
		}

		
		accountsList.add(getString(R.string.button_add_account));
		
		final List<String> accounts = accountsList;
		
		final AccountListAdapter adapter = new AccountListAdapter(hostActivity, accountsList, uiHandler, true);
		
    	new AlertDialog.Builder(hostActivity)
    	.setTitle(getResources().getString(R.string.label_accounts))
    	.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The last row adds an account; with two accounts, which == 2 opens the dialog.
				if (which == accounts.size() - 1) {
					showAddAccountDialog();
				} else {
					String uuid = accountsJson.names().optString(which);
					if (!uuid.equals(currentAccountUuid)) {
						setAccount(uuid, false);
					}
				}
				dialog.dismiss();
			}
		}).show(); 
    
	}
	
	private void showAddAccountDialog() {
		DialogFragmentMailAuth fragmentAddAccount = new DialogFragmentMailAuth();
		fragmentAddAccount.setHandler(uiHandler);
		// The tag matches the lookup in onActivityCreated that reconnects the handler after
		// recreation.
		fragmentAddAccount.show(getFragmentManager(), "DialogFragmentMailAuth");
	}
	
	private void setCurrentFolder(String folder) {
		upToDate = false;
		this.currentFolder = folder;
		// isAdded guards getString, because code 0 may arrive after the fragment is detached.
		String displayLabel = "INBOX".equals(folder) && isAdded() ? getString(R.string.label_inbox) : folder;
		labelButton.setText(displayLabel);
		if (mailAccount != null) {
			listView.setVisibility(View.VISIBLE);
			statusFooter.setText(R.string.label_loading);
			// A previous folder that was fully loaded removed the footer, so it is added back.
			if (listView.getFooterViewsCount() == 0) {
				listView.addFooterView(statusFooter);
			}
			listView.setFooterDividersEnabled(false);
			// Clearing the adapter and loading from 0 restarts paging for the new folder.
			messageAdapter.clear();
			loadMessages(folder, 0);
		} else {
			listView.setVisibility(View.GONE);
		}
	}
		
	public void loadMessages(String folderName, int alreadyLoaded) {
		// Replaces loaderThread; alreadyLoaded is how many messages the adapter already holds.
		loaderThread = new MessageLoadThread(this, false, folderName, alreadyLoaded);
		loaderThread.start();
	}

	/**
	 * Messages always come in pages: MessageLoadThread loads five at a time, and the list asks
	 * for the next page at its last row.
	 */
	public boolean isPaged() {
		return true;
	}
    	
	private void loadFolders() {
		hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Stops any running page load and makes the next one skip.
				waitForLoader(true);
				folderNames.clear();
				currentFolder = "INBOX";
				try {					
					try {
						if (mailAccount != null) {
							Folder[] folders = mailAccount.getStore().getFolders(true);
							for (Folder folder : folders) {
								folderNames.add(folder.getName());
							}
						}
					} catch (MessagingException e) {
						e.printStackTrace();
					}	        		

            		// If there is no account or no folder was listed, INBOX alone is offered.
            		if (folderNames.isEmpty()) {		
            			folderNames.add(currentFolder);
            		}
				} catch (final Exception e) {
					e.printStackTrace();
					Message msg = uiHandler.obtainMessage(3, 0, 0, e.getMessage());
		    		uiHandler.sendMessage(msg);
				}
				// Sent even after an error, so the progress dialog is dismissed and a folder is
				// selected.
				uiHandler.sendEmptyMessage(0);
			}
		}).start();
	}
   
    /**
     * Its cancelled flag is set by waitForLoader; MessageLoadThread checks it to decide whether to
     * close its folder.
     */
    public class LoaderThread extends Thread {
		boolean cancelled;
		
		LoaderThread(boolean cancelled) {
			this.cancelled = cancelled;
		}
	}
    
    private void waitForLoader(boolean skipNextLoad) {
    	if (loaderThread != null) {
    		try {
				// Join blocks the caller until the loader ends, so the callers shown here run on
				// background threads.
				loaderThread.cancelled = true;
				loaderThread.join();
				this.skipNextLoad = skipNextLoad;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    }
    
    @SuppressWarnings("rawtypes")
	class MessageUidComparator implements Comparator {
		@Override
		public int compare(Object m1, Object m2) {
			return compareUids((com.torrofen.printhand.mail.Message) m1, (com.torrofen.printhand.mail.Message) m2);
		}
		
		public int compareUids(com.torrofen.printhand.mail.Message m1, com.torrofen.printhand.mail.Message m2) {
			if (m1 == null || m2 == null || m1.getUid() == null || m2.getUid() == null)
				return 0;
			Long uid1, uid2;
			try {
				uid1 = Long.parseLong(m1.getUid());
				uid2 = Long.parseLong(m2.getUid());
			} catch (NumberFormatException e) {
				return 0;
			}
			if (uid1 < uid2)
				return 1;
			else if (uid1 > uid2)
				return -1;
			else
				return 0;
		}
	}

}
