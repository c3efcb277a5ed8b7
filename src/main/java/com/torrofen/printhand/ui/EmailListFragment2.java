/*
 * Lists Gmail conversations for a chosen label, signing in either through a Play Services device
 * account or through a stored OAuth refresh token. onActivityCreated picks the sign-in path, and a
 * worker thread then fetches an access token in fetchAuthToken. startLabelLoad fetches the labels,
 * onLabelsLoaded orders them, and loadSelectedLabel and loadConversations fill the
 * MailListAdapter. The shared Gmail singleton holds the access token and the label filter, and
 * every network call reads them from it. The account name and refresh token are kept in default
 * SharedPreferences between sessions.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.widget.MailListAdapter;
import com.torrofen.printhand.ui.widget.TextListAdapter;
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.happy2print.premium.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class EmailListFragment2 extends SourceFragment {
        
    /**
     * Most recent background worker. The label and conversation workers clear it when they finish
     * only if no newer worker has replaced them, and fetchAuthToken clears it unconditionally.
     */
    public volatile Thread loadThread;
    public ListView listView;
    public TextView footerText;
    
    private Gmail gmail = Gmail.getInstance();
    private String refreshToken;
    private String authToken;
    /**
     * Maps a Gmail label id to its display text. onLabelsLoaded replaces it wholesale with the
     * loaded map, and the row click handler and the label dialog read it.
     */
    public volatile Map<String, String> labelNames;
    /**
     * Label id currently shown; the pseudo id "label_all_mail" means no label filter at all.
     */
    public volatile String selectedLabel;    
    /**
     * Display order of label ids; index i here is row i in the label dialog.
     */
    private volatile Vector<String> labelOrder;

    BaseActivity hostActivity;
    private MailListAdapter threadAdapter;
    private Button accountButton;
    private Button labelButton;

    /**
     * System label ids that get a localized string resource in localizeLabelNames; any other id
     * keeps the name the server returned.
     */
    private static Map<String, Integer> labelNameResIds = new HashMap<String, Integer>();
    /**
     * Preferred labels, placed first in labelOrder in this order; the second add of
     * "label_all_mail" leaves it in its first position, right after IMPORTANT.
     */
    private static LinkedHashSet<String> defaultLabels;
    
    private String accountName;
    private SharedPreferences prefs;
    /**
     * Set to 1 when fetchAuthToken launches the recovery activity; onResume retries the token
     * fetch while it is nonzero, and a finished fetch resets it to 0.
     */
    private int authRecoveryPending;
    
    /**
     * True when the Play Services account path is used; when false, access tokens come from the
     * refresh token through CloudAuthUtils.
     */
    boolean useGoogleAccount;
    
    static {
        labelNameResIds.put("INBOX", R.string.label_inbox);
        labelNameResIds.put("STARRED", R.string.label_starred);
        labelNameResIds.put("SENT", R.string.label_sent);
        labelNameResIds.put("DRAFT", R.string.label_drafts);
        labelNameResIds.put("label_all_mail", R.string.label_all);
        labelNameResIds.put("SPAM", R.string.label_spam);
        labelNameResIds.put("TRASH", R.string.label_trash);
        labelNameResIds.put("CATEGORY_PERSONAL", R.string.label_primary);
        labelNameResIds.put("CATEGORY_SOCIAL", R.string.label_social);
        labelNameResIds.put("CATEGORY_PROMOTIONS", R.string.label_promotions);
        labelNameResIds.put("CATEGORY_UPDATES", R.string.label_updates);
        labelNameResIds.put("CATEGORY_FORUMS", R.string.label_forums);
        labelNameResIds.put("IMPORTANT", R.string.label_important);
        labelNameResIds.put("UNREAD", R.string.label_unread);
        
        defaultLabels = new LinkedHashSet<String>();
        defaultLabels.add("INBOX");
        defaultLabels.add("STARRED");
        defaultLabels.add("UNREAD");
        defaultLabels.add("SENT");
        defaultLabels.add("IMPORTANT");
        defaultLabels.add("label_all_mail");
        defaultLabels.add("CATEGORY_PERSONAL");
        defaultLabels.add("CATEGORY_SOCIAL");        
        defaultLabels.add("CATEGORY_PROMOTIONS");
        defaultLabels.add("CATEGORY_UPDATES");
        defaultLabels.add("CATEGORY_FORUMS");
        defaultLabels.add("label_all_mail");
    }
    
    public EmailListFragment2() {
        super();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        
        // Fresh collections for each new view, so labels from an earlier view are dropped.
        labelOrder = new Vector<String>();
        labelNames = new Hashtable<String, String>();
        
        View res = inflater.inflate(R.layout.fragment_details_emails, container, false);
        res.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));                
        listView = (ListView)res.findViewById(android.R.id.list);
        accountButton = (Button)res.findViewById(R.id.button_account);
        labelButton = (Button)res.findViewById(R.id.button_label);
        
        return res;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        hostActivity = (BaseActivity) getActivity();
        footerText = new TextView(hostActivity);
        footerText.setTextColor(PrintHand.darkTheme ? Color.WHITE : Color.BLACK);
        footerText.setTextSize(16);
        // Converts 5dp to pixels, rounding by adding 0.5; at density 2.0 that is (int) 10.5 = 10
        // px.
        int padding = (int) (5 * getResources().getDisplayMetrics().density + 0.5);
        footerText.setPadding(padding, padding, padding, padding);        
        // The footer shows loading and error text under the list, and it is added before
        // setAdapter, which older platform versions require.
        listView.addFooterView(footerText);
        listView.setFooterDividersEnabled(false);
        
        threadAdapter = new MailListAdapter(this);
        listView.setAdapter(threadAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows without a tag, such as the footer TextView that never gets one here, are
                // not conversations and are ignored.
                if (view.getTag() == null) {
                    return;
                }
                Gmail.ThreadSummary summary = (Gmail.ThreadSummary) threadAdapter.getItem(position);
                                
                Intent newIntent = new Intent();
                newIntent.putExtra("type", getType());
                newIntent.putExtra("thread_id", summary.threadId);
                newIntent.putExtra("title", summary.subject);
                newIntent.putExtra("from", summary.senders);
                newIntent.putExtra("date", summary.date.toString());
                // Label ids are converted to display names through labelNames; an id missing from
                // the map becomes a null entry.
                String[] labelIds = new String[summary.labelIds.length];
                for (int i=0; i<summary.labelIds.length; i++) {
                    labelIds[i] = labelNames.get(summary.labelIds[i]);
                }
                newIntent.putExtra("labels", labelIds);
                newIntent.putExtra("is_unread", summary.unread);
                newIntent.putExtra("is_starred", summary.starred);
                
                newIntent.setClass(hostActivity, ActivityEmailConversation.class);
                startActivity(newIntent);
            }
        });
        
        prefs = PreferenceManager.getDefaultSharedPreferences(hostActivity);
        accountName = prefs.getString("google_mail_account_name", null);
        refreshToken = prefs.getString("google_mail_refresh_token", null);        
        // The third argument is true only when no refresh token is stored; the result fixes which
        // sign-in path the rest of the fragment follows.
        useGoogleAccount = DeviceUtils.checkPlayServices(hostActivity, "gmail", refreshToken == null);
        
        if (useGoogleAccount) {        
            // With no saved account, or no Google accounts on the device, the user must pick one;
            // otherwise the token is fetched for the saved account directly.
            if (accountName == null || PrintHand.getGoogleAccounts().size() == 0) {
                chooseAccount();
            } else {
                startTokenFetch(accountName);
            }
            accountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chooseAccount();
                }
            });
        } else if (refreshToken != null) {
            // A stored refresh token means the user signed in before, so the logout button is
            // shown and a new access token is fetched from the refresh token.
            showLogout();            
            startTokenFetch(accountName);
        } else {
            showSignIn();
        }
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelDialog();
            }
        });
        
        // The fetch runs on a worker, so authToken may still be null here; the worker sets the
        // real token on the Gmail singleton later.
        gmail.setAccessToken(authToken);
        
        // Publishes this fragment through a static field of EmailConversationFragment.
        EmailConversationFragment.authHelper = this;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // If Play Services availability changed while paused, setup is rerun from the start and
        // the old sign-in path is abandoned.
        if (useGoogleAccount != DeviceUtils.checkPlayServices(hostActivity, "gmail", false)) {
            onActivityCreated(null);
            return;
        }
        // Back from the recovery activity that fetchAuthToken launched: retry on a worker, because
        // GoogleAuthUtil.getToken blocks and must not run on the main thread.
        if (authRecoveryPending != 0) {
            loadThread = new Thread() {
                @Override
                public void run() {
                    fetchAuthToken(accountName);
                }
            };
            loadThread.start();                
        }
    }
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When handleAuthResult accepts the result it shows progress here, and the callback
        // dismisses it and stores the new tokens.
        if (CloudAuthUtils.handleAuthResult(requestCode, data, hostActivity, new CloudAuthUtils.AuthCallback() {
            @Override
            public void onAuthResult(Pair<String, String> credentials) {
                hostActivity.dismissProgress();
                if (credentials != null) {
                    authToken = credentials.first;
                    refreshToken = credentials.second;
                    gmail.setAccessToken(authToken);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("google_mail_refresh_token", refreshToken);
                    editor.apply();
                    // authToken is now non-null, so on the refresh-token path fetchAuthToken skips
                    // refreshing and goes straight to loading labels.
                    fetchAuthToken(accountName);
                }
            }
        })) {
            hostActivity.showProcessing();
        }
    }
    
    private void showLabelDialog() {
        List<String> labelNamesList = ListFactory.newArrayList();
        // Names are added in labelOrder order, so the dialog's clicked index maps back to the id
        // through labelOrder.get.
        for (int i=0; i<labelOrder.size(); i++) {
            labelNamesList.add(labelNames.get(labelOrder.get(i)));
        }
        TextListAdapter adapter = new TextListAdapter(hostActivity, labelNamesList);
        new AlertDialog.Builder(hostActivity)
        .setTitle(getResources().getString(R.string.label_labels))
        .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String label = labelOrder.get(which);
                // Picking the label already shown only closes the dialog, with no reload.
                if (!label.equals(selectedLabel)) {
                    selectedLabel = label;
                    loadSelectedLabel();
                }
                dialog.dismiss();
            }
        })
        .show();
    }
    
    private void chooseAccount() {
        showAccountPicker(new OnAccountSelectedListener() {
            @Override
            public void onAccountSelected(String accountName) {
                // Choosing the same account again does nothing; a new account is saved
                // synchronously with commit before its token is fetched.
                if (!accountName.equals(EmailListFragment2.this.accountName)) {
                    EmailListFragment2.this.accountName = accountName;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("google_mail_account_name", EmailListFragment2.this.accountName);
                    editor.commit();
                    startTokenFetch(accountName);
                }
            }            
        });
    }
    
    private void startTokenFetch(final String account) {
        // getResources needs an attached fragment, so the progress message is shown only when
        // attached.
        if (isAdded()) {
            hostActivity.showProgressMessage(getResources().getString(R.string.label_processing));
        }
        // getToken and the network calls that follow block, so they run off the main thread.
        loadThread = new Thread() {
            @Override
            public void run() {
                fetchAuthToken(account);
            }            
        };
        loadThread.start();
    }
    
    private void showSignIn() {
        accountButton.setText(R.string.label_sign_in);
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudAuthUtils.requestAuthorization(EmailListFragment2.this, "https://www.googleapis.com/auth/gmail.readonly");
            }
        });
        // Labels stay disabled until a sign-in succeeds and onLabelsLoaded enables them.
        labelButton.setEnabled(false);        
    }

    private void showLogout() {
        // The text change is posted to the UI thread, while the click listener below is installed
        // at once.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                accountButton.setText(R.string.button_logout);
                labelButton.setEnabled(true);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears the list, switches the button back to sign-in and forgets the
                // refresh token and account name, both in memory and in preferences.
                threadAdapter.clear();
                showSignIn();
                refreshToken = null;
                accountName = null;
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("google_mail_account_name");
                editor.remove("google_mail_refresh_token");
                editor.commit();
            }
        });
        
    }

    /**
     * Runs on a worker. On the Play Services path a first recoverable error launches the recovery
     * activity and returns, leaving onResume to retry; any other exception is logged, and the
     * labels are then loaded with whatever token is set. On the refresh-token path a new token is
     * requested only when none is held.
     */
    private void fetchAuthToken(String accountName) {
        if (useGoogleAccount) {
            try {
                authToken = GoogleAuthUtil.getToken(hostActivity, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
                gmail.setAccessToken(authToken);
            } catch (UserRecoverableAuthException e) {
                // Recovery is launched only once; if one is already pending, control falls through
                // and labels load with the current token.
                if (authRecoveryPending == 0) {
                    authRecoveryPending = 1;
                    startActivity(e.getIntent());
                    loadThread = null;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (authToken == null){
            authToken = CloudAuthUtils.refreshAccessToken(refreshToken, hostActivity);
            gmail.setAccessToken(authToken);            
        }
        // Cleared so that a later onResume does not refetch the token.
        authRecoveryPending = 0;        
        loadThread = null;
        reloadLabels();
    }
    
    private void reloadLabels() {
        startLabelLoad();
    }

    private void onLabelsLoaded(final Map<String, String> labels) {
        // An empty map means failure; maps built by startLabelLoad always carry "label_all_mail",
        // so from that path the size is at least 1.
        if (labels.size() != 0) {            
            SharedPreferences.Editor editor = prefs.edit();
            // The account name is saved only once labels have loaded for it.
            editor.putString("google_mail_account_name", accountName);
            if (!useGoogleAccount) {
                showLogout();
            }
            editor.commit();
            
            labelOrder.clear();
            Set<String> keys = labels.keySet();
            // Defaults the server has come first, in defaultLabels order, with "label_all_mail"
            // always kept; the other labels follow in map order. Server labels INBOX, SENT and
            // Work give INBOX, SENT, label_all_mail, Work.
            for (String label : defaultLabels) {
                if (keys.contains(label) ||
                        label.equals("label_all_mail")) {
                    labelOrder.add(label);
                }
            }
            for (String label : keys) {
                if (!defaultLabels.contains(label)) {
                    labelOrder.add(label);
                }
            }
            labelNames = labels;
            // "label_all_mail" is always in labelOrder, so it is never empty; the first entry,
            // INBOX when present, becomes the selection.
            selectedLabel = labelOrder.get(0);            
            // Views are changed only on the UI thread; loadSelectedLabel then starts the
            // conversation worker.
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (useGoogleAccount) {                        
                        accountButton.setText(accountName);
                    }
                    labelButton.setText(labelNames.get(selectedLabel));
                    labelButton.setEnabled(true);
                    hostActivity.dismissProgress();
                    loadSelectedLabel();
                }
            });
        } else {
            Log.d("gmail_error", "no labels loaded");
            // Only the in-memory account name is dropped; the saved preference is left as it was.
            accountName = null;
            loadThread = null;
            hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hostActivity.dismissProgress();
                    hostActivity.showErrorRes(R.string.error_gmail);
                }
            });            
        }
    }

    private void startLabelLoad() {
        loadThread = new Thread() {
            public void run() {
                boolean labelsLoaded = false;
                // Up to three attempts; an auth error refreshes the token before retrying
                for (int i=0; i<3; i++) {
                    try {                        
                        // The pseudo label gets an empty name here, and localizeLabelNames
                        // replaces it with the localized "all mail" text.
                        final Map<String, String> labels = gmail.getLabels();
                        labels.put("label_all_mail", "");
                        localizeLabelNames(labels);
                        // onLabelsLoaded touches views, so it is posted to the UI thread.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onLabelsLoaded(labels);
                            }                            
                        });
                        labelsLoaded = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        try {
                            refreshAuthToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Gmail.GmailException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }                        
                    }
                }                    
                if (!labelsLoaded) {
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hostActivity.dismissProgress();
                            hostActivity.showErrorRes(R.string.error_gmail);
                        }
                    });
                }
                // Cleared only if no newer worker has replaced this one.
                if (loadThread == this) {
                    loadThread = null;
                }
            }
        };
        loadThread.start();
    }    
    
    /**
     * Only values of keys already in the map are replaced, so the key set stays the same during
     * iteration.
     */
    private void localizeLabelNames(Map<String, String> labels) {
        Set<String> keys = labels.keySet();
        for (String key : keys) {
            if (labelNameResIds.containsKey(key)) {
                labels.put(key, hostActivity.getResources().getString(labelNameResIds.get(key)));
            }
        }
    }

    /**
     * invalidateToken drops the cached Play Services token, so the getToken that follows fetches a
     * fresh one instead of returning the rejected one. If getToken throws, authToken keeps the old
     * value.
     */
    public void refreshAuthToken() {
        if (useGoogleAccount) {
            if (authToken != null) {
                GoogleAuthUtil.invalidateToken(hostActivity, authToken);
            }
            try {
                authToken = GoogleAuthUtil.getToken(hostActivity, accountName, "oauth2:https://www.googleapis.com/auth/gmail.readonly");
            } catch (Exception e) {
                e.printStackTrace();
            }        
        } else {
            // The refresh-token path always requests a new access token, with no cache to
            // invalidate.
            authToken = CloudAuthUtils.refreshAccessToken(refreshToken, hostActivity);
        }
        // The result is pushed to the Gmail singleton even when it is null, so every later request
        // uses it.
        gmail.setAccessToken(authToken);
    }
        
    /**
     * Touches views, so it must run on the UI thread; it is called from the label dialog and from
     * the runnable in onLabelsLoaded.
     */
    private void loadSelectedLabel() {
        labelButton.setText(labelNames.get(selectedLabel));
        listView.setVisibility(View.VISIBLE);
        footerText.setText(R.string.label_loading);
        // An earlier successful load removed the footer, so it is added again to show the loading
        // text.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerText);
        }
        listView.setFooterDividersEnabled(false);
        threadAdapter.clear();
        // An empty id array asks Gmail for threads without any label filter.
        if (selectedLabel.equals("label_all_mail")) {
            gmail.setLabelIds(new String[] { });            
        } else {
            gmail.setLabelIds(new String[] { selectedLabel });
        }
        loadConversations();
    }
    
    public void loadConversations() {
        // Replacing loadThread makes any earlier worker stale; the loadThread == this checks below
        // drop its results and its error text.
        loadThread = new Thread() {
            public void run() {
                boolean conversationsLoaded = false;
                for (int i=0; i<3; i++) {
                    try {                        
                        String[] ids = gmail.loadThreadIds(22);
                        final Gmail.ThreadSummary[] threadSummaries = gmail.fetchThreadSummaries(ids);
                        if (loadThread == this) {
                            hostActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Removal failures are sent to CrashReporter rather than
                                        // stopping the list update.
                                        listView.removeFooterView(footerText);
                                    } catch (Exception e) {
                                        CrashReporter.report(e);
                                    }                                        
                                    listView.setFooterDividersEnabled(true);                                    
                                    // A null result is treated as no conversations.
                                    if (threadSummaries != null) {
                                        for (Gmail.ThreadSummary conversation : threadSummaries) {
                                            threadAdapter.add(conversation);
                                        }
                                    }
                                    // With no conversations the whole list, footer included, is
                                    // hidden.
                                    if (threadAdapter.getCount() == 0) {
                                        listView.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }                        
                        conversationsLoaded = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        try {
                            refreshAuthToken();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    } catch (Gmail.GmailException e) {
                        e.printStackTrace();
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }                        
                    }
                }                    
                if (!conversationsLoaded) {
                    if (loadThread == this) {
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                footerText.setText(hostActivity.getResources().getString(R.string.error_loading_conversation));
                            }
                        });
                    }
                }
                if (loadThread == this) {
                    loadThread = null;
                }
            }
        };
        loadThread.start();
    }

    /**
     * Returns the Gmail singleton's hasMorePages flag; no sign-in or network state is checked.
     */
    public boolean isConnected() {
        return gmail.hasMorePages;
    }

}
