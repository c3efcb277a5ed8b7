/*
 * Shows a Google Drive file browser as a child DriveBrowserFragment and manages the sign-in that
 * supplies its tokens. There are two sign-in paths. When Play Services are available, an account
 * is picked and a token is fetched on a worker thread through GoogleAuthUtil. Otherwise
 * CloudAuthUtils runs an authorization flow whose result arrives in onActivityResult. Tokens live
 * in the "CLOUD" preferences and in the accessToken and refreshToken fields; filter and search
 * changes, sign-out and a finished token fetch all end in applyFilter, which replaces the child
 * list with a new one built from the current filter type, account and tokens.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class CloudStorageFragment2 extends SourceFragment {

    View rootView;

    /**
     * Static, like filterText, so the selected filter index and search text are shared by every
     * instance; they are also saved to and restored from the instance state bundle.
     */
    public static int filterIndex;
    public static String filterText = "";
    /**
     * One button per entry of the file_filters array, tagged with its index so applyFilter can
     * check the one that matches filterIndex.
     */
    ArrayList<DashboardButton> filterButtons;

    BaseActivity activity;

    /**
     * Taken from isTablet() in onCreateView and passed to each new DriveBrowserFragment.
     */
    boolean twoPane;
    boolean landscape;

    /**
     * The current child list; applyFilter reassigns it, and after recreation onActivityCreated
     * recovers it from the child fragment manager.
     */
    DriveBrowserFragment listFragment;

    /**
     * Comes from the saved bundle, from preferences through hasAccessToken, from an auth result,
     * or from the background token fetch; it is passed with refreshToken to each new list
     * fragment.
     */
    public String accessToken;
    private String refreshToken;

    /**
     * Only showSignIn and showSignedIn set this; onResume compares it with the stored tokens to
     * decide whether to switch views.
     */
    private boolean signedIn;
    Button reloadButton;

    Button logoutButton;
    private String[] filterNames;
    EditText searchText;
    private String googleAccount;
    private SharedPreferences cloudPrefs;
    View searchButton;
    /**
     * Result of the Play Services check; true selects the account-picker path and false the
     * CloudAuthUtils path. onResume checks it again and reruns setup if the answer changed.
     */
    boolean googleDocsEnabled;

    /**
     * First setup phase: builds the view, the reload and filter handlers and one button per
     * filter. With no container it returns null and sets up nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        twoPane = isTablet();
        // Inflated without a parent, so the view gets no layout params from the container; the
        // next statement sets match-parent params explicitly.
        rootView = inflater.inflate(R.layout.fragment_details_cloud_storage, null);

        rootView.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);
        // Both toolbars start hidden; setupToolbar, called from onActivityCreated, shows the one
        // that fits the orientation.
        toolbarVertical.setVisibility(View.GONE);
        toolbarHorizontal.setVisibility(View.GONE);

        logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listFragment != null) {
                    // Reload only asks the current list fragment to enter its loading state; when
                    // there is no list yet, the click does nothing.
                    listFragment.setLoading(true);
                }
            }
        });

        View filterHolder = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        filterHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });

        filterButtons = ListFactory.newArrayList();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(10, 4, 10, 4);
        View.OnClickListener filterListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is the filter's index in filterNames; null text keeps the current search
                // text.
                applyFilter((Integer) view.getTag(), null);
            }
        };

        filterNames = getResources().getStringArray(R.array.file_filters);

        LinearLayout filterButtonsHolder = (LinearLayout) rootView.findViewById(R.id.files_toolbar_filters_holder);
        for (int i = 0; i < filterNames.length; i++) {
            DashboardButton filterButton = new DashboardButton(inflater.getContext(),
                    0, filterNames[i],
                    "files_device");

            filterButton.setLayoutParams(layoutParams);
            filterButtonsHolder.addView(filterButton);
            filterButtons.add(filterButton);
            // The restore step below and applyFilter find buttons by this index tag, so it has to
            // equal the button's position in filterNames.
            filterButton.setTag(i);
            filterButton.setOnClickListener(filterListener);
        }

        if (savedInstanceState != null) {
            // The restored index must be a valid position in filterNames, because it selects both
            // a button by tag and the header label.
            filterIndex = savedInstanceState.getInt("cur_files_filter");
            filterText = savedInstanceState.getString("cur_files_text_filter");

            // findViewWithTag compares tags with equals, so the boxed index finds the button
            // created for that position.
            DashboardButton button = (DashboardButton) filterButtonsHolder.findViewWithTag(filterIndex);
            button.setChecked(true);

            TextView filterTextHeader = (TextView) filterHolder.findViewById(R.id.files_toolbar_button_filter_text);
            filterTextHeader.setText(filterNames[filterIndex]);
        }

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is acted on only on ACTION_UP, and only when the list fragment handles it
                // and is not at its root. Returning false lets the activity handle back itself.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && listFragment instanceof BackKeyHandler) {
                    BackKeyHandler backListener = (BackKeyHandler) listFragment;
                    if (!backListener.isRoot()) {
                        return backListener.canSelect();
                    }
                }

                return false;
            }
        });

        return rootView;
    }

    /**
     * Second setup phase, run once the activity is attached. It shows the right toolbar, migrates
     * and loads tokens, then picks the sign-in path. onResume also calls it with a null bundle,
     * which takes the fresh-start branches.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = (BaseActivity) getActivity();
        setupToolbar(getResources().getConfiguration().orientation);

        // Mode 0 is Context.MODE_PRIVATE.
        cloudPrefs = activity.getSharedPreferences("CLOUD", 0);

            /* move Local tokens to Preferences */
        moveLegacyTokens();

        // The account name stored by chooseAccount; it is null until an account has been picked.
        googleAccount = cloudPrefs.getString("GoogleDocAccount", null);

        googleDocsEnabled = DeviceUtils.checkPlayServices(activity, "google_docs", true);

        if (!googleDocsEnabled) {
            if (hasAccessToken()) {
                // On a fresh start the list is built at once. After recreation the restored child
                // list is kept, so applyFilter is skipped.
                showSignedIn(savedInstanceState == null);
            } else {
                showSignIn();
            }
        } else {
            logoutButton.setText(R.string.label_accounts);
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseAccount();
                }
            });

            // With no stored account, or no accounts from PrintHand.getGoogleAccounts(), the picker
            // opens at once.
            if (googleAccount == null || PrintHand.getGoogleAccounts().size() == 0) {
                chooseAccount();
            } else {
                // A fresh start fetches a new token. After recreation the tokens saved in
                // onSaveInstanceState are reused without a fetch.
                if (savedInstanceState == null) {
                    loadAccount(googleAccount);
                } else {
                    logoutButton.setText(googleAccount);
                    accessToken = savedInstanceState.getString("access_token");
                    refreshToken = savedInstanceState.getString("refresh_token");
                }
            }
        }


        // The child fragment manager has already restored the list, so the field is pointed at it
        // instead of a new list being built.
        if (savedInstanceState != null) {
            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
            if (fragment != null && fragment instanceof DriveBrowserFragment) {
                listFragment = (DriveBrowserFragment)fragment;
            }
        }
    }

    /**
     * Picking an account reloads only when no token is stored or the account differs; reselecting
     * the current account while a token is stored does nothing. hasAccessToken also refreshes the
     * token fields from preferences as it checks.
     */
    private void chooseAccount() {
        showAccountPicker(new OnAccountSelectedListener() {

            @Override
            public void onAccountSelected(String accountName) {

                if (!hasAccessToken() || !accountName.equals(googleAccount)) {
                    googleAccount = accountName;
                    SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
                    prefsEditor.putString("GoogleDocAccount", googleAccount);
                    // commit writes synchronously, so the account is stored before loadAccount
                    // starts the fetch.
                    prefsEditor.commit();
                    loadAccount(accountName);
                }

            }
        });
    }

    /**
     * These keys match the ones read back in onCreateView and onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("access_token", accessToken);
        outState.putString("refresh_token", refreshToken);
        outState.putInt("cur_files_filter", filterIndex);
        outState.putString("cur_files_text_filter", filterText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When CloudAuthUtils claims the result, a wait indicator is shown until onAuthResult
        // hides the progress dialog. Tokens go under the same keys that hasAccessToken reads.
        if (CloudAuthUtils.handleAuthResult(requestCode, data, activity, new CloudAuthUtils.AuthCallback() {

            @Override
            public void onAuthResult(Pair<String, String> result) {

                activity.dismissProgress();
                if (result != null) {
                    accessToken = result.first;
                    refreshToken = result.second;

                    SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
                    prefsEditor.putString("google_drive_refresh_token", refreshToken);
                    prefsEditor.putString("google_drive_access_token", accessToken);
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // a following hasAccessToken already sees the new tokens.
                    prefsEditor.apply();

                    // Passing true rebuilds the list with the new tokens.
                    showSignedIn(true);
                }
            }
        })) {
            activity.showProcessing();
        }

        // Request 1 is the consent intent started in fetchAccessToken; on success the fetch is
        // retried. Cancelling any request except CloudAuthUtils' authorization request reopens the
        // account picker. This branch runs whether or not CloudAuthUtils claimed the result.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {      // Authorization recovery
                loadAccount(googleAccount);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode != CloudAuthUtils.REQUEST_AUTHORIZATION) {
                chooseAccount();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the Play Services check now gives a different answer, setup reruns as on a fresh
        // start, because the sign-in path depends on it.
        if (googleDocsEnabled != DeviceUtils.checkPlayServices(activity, "google_docs", false)) {
            onActivityCreated(null);
            return;
        }

        // If tokens vanished from preferences while signed in, this switches to the sign-in view
        // and clears the list. On the CloudAuthUtils path, tokens that appeared while paused
        // switch it to the signed-in view.
        if (signedIn) {
            if (!hasAccessToken()) {
                showSignIn();
                applyFilter(-1, null);
            }
        } else if (!googleDocsEnabled) {
            if (hasAccessToken()) {
                showSignedIn(true);
                applyFilter(-1, null);
            }
        }
    }

    /**
     * Copies the Drive tokens from the default shared preferences into CLOUD, then deletes them
     * from the default file. Nothing moves unless both tokens are present, so a second run after a
     * migration does nothing.
     */
    private void moveLegacyTokens() {
        SharedPreferences legacyPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String accessToken = legacyPrefs.getString("google_drive_access_token", null);
        String refreshToken = legacyPrefs.getString("google_drive_refresh_token", null);
        if (accessToken != null && refreshToken != null) {
            SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
            prefsEditor.putString("google_drive_access_token", accessToken);
            prefsEditor.putString("google_drive_refresh_token", refreshToken);
            prefsEditor.commit();

            prefsEditor = legacyPrefs.edit();
            prefsEditor.remove("google_drive_refresh_token");
            prefsEditor.remove("google_drive_access_token");
            prefsEditor.commit();
        }
    }

    /**
     * Side effect: both token fields are reloaded from CLOUD, which overwrites a token held only
     * in memory, such as one from GoogleAuthUtil or from the saved bundle. Only the access token
     * decides the result; the refresh token may be null.
     */
    private boolean hasAccessToken() {
        accessToken = cloudPrefs.getString("google_drive_access_token", null);
        refreshToken = cloudPrefs.getString("google_drive_refresh_token", null);
        return accessToken != null;
    }

    /**
     * Disables every view under the root, then re-enables only the sign-in button. That button
     * starts the CloudAuthUtils flow for read-only Drive access, and the result comes back in
     * onActivityResult.
     */
    private void showSignIn() {
        signedIn = false;
        setEnabledRecursive(rootView, false);
        logoutButton.setEnabled(true);
        logoutButton.setText(R.string.label_sign_in);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloudAuthUtils.requestAuthorization(CloudStorageFragment2.this, "https://www.googleapis.com/auth/drive.readonly");
            }
        });
    }

    /**
     * Re-enables the whole view tree and turns the button into sign-out. Sign-out first switches
     * to the sign-in view, then clears the tokens in memory and in CLOUD, then rebuilds the list
     * with null tokens. Passing false skips the rebuild, which keeps a restored list.
     */
    private void showSignedIn(boolean applyFilter) {
        signedIn = true;

        setEnabledRecursive(rootView, true);
        logoutButton.setText(R.string.button_logout);

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSignIn();
                refreshToken = null;
                accessToken = null;

                SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
                prefsEditor.remove("google_drive_refresh_token");
                prefsEditor.remove("google_drive_access_token");
                prefsEditor.commit();
                applyFilter(-1, null);
            }
        });
        if (applyFilter) {
            applyFilter(-1, null);
        }
    }

    /**
     * Puts the account name on the button and shows a progress message, then fetches the token on
     * a new thread, because GoogleAuthUtil.getToken blocks.
     */
    private void loadAccount(final String accountName) {
        logoutButton.setText(accountName);
        if (isAdded()) {
            activity.showProgressMessage(getResources().getString(R.string.label_processing));
        }
        new Thread() {

            @Override
            public void run() {
                fetchAccessToken(accountName);
            }
        }.start();
    }

    /**
     * Runs on the worker thread started by loadAccount. On success the token goes only into the
     * field, not into preferences, and the list is rebuilt on the UI thread. If the user must
     * grant consent, reload is disabled and the consent intent starts with request code 1;
     * onActivityResult answers that by calling loadAccount again. Any other failure is printed,
     * and the list is still rebuilt with whatever accessToken held before.
     */
    private void fetchAccessToken(String accountName) {
        try {
            accessToken = GoogleAuthUtil.getToken(activity, accountName, "oauth2:https://www.googleapis.com/auth/drive.readonly");
        } catch (UserRecoverableAuthException e) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    reloadButton.setEnabled(false);
                }
            });
            activity.dismissProgress();
            if (isAdded()) {
                startActivityForResult(e.getIntent(), 1);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

        activity.dismissProgress();

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                reloadButton.setEnabled(true);
                applyFilter(-1, null);
            }
        });
    }

    /**
     * Depth-first: sets the view itself, then recurses into each child of a ViewGroup in order.
     */
    private void setEnabledRecursive(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setEnabledRecursive(vg.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The caption texts are set in every case; type 1 shows both captions and any other type hides
     * them.
     */
    private void updateFilterLabels(int type) {
        TextView filterTextLabel = (TextView) rootView.findViewById(R.id.files_caption_textfilter);

        filterTextLabel.setText(filterText);

        TextView filterLabel = (TextView) rootView.findViewById(R.id.files_caption_filter);
        filterLabel.setText(filterNames[filterIndex]);

        if (type == 1) {
            filterLabel.setVisibility(View.VISIBLE);
            filterTextLabel.setVisibility(View.VISIBLE);
        } else {
            filterLabel.setVisibility(View.GONE);
            filterTextLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 1 when filterIndex is non-zero or filterText is non-empty, otherwise 0. For example,
     * index 0 with "" gives 0, and index 0 with "abc" gives 1. applyFilter passes the result to
     * DriveBrowserFragment.newInstance.
     */
    private int currentFilterType() {
        int type = 0;
        if (filterIndex != 0) {
            type = 1;
        } else {
            if (filterText.length() != 0) {
                type = 1;
            }
        }
        return type;
    }

    /**
     * Android calls this only when the activity handles the configuration change itself; the
     * toolbar is then rebound without recreating the view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupToolbar(newConfig.orientation);
    }

    /**
     * Does nothing before the button exists or while the fragment is not added.
     */
    public void setReloadEnabled(boolean enabled) {
        if (reloadButton != null && isAdded()) {
            reloadButton.setEnabled(enabled);
        }
    }

    /**
     * Landscape uses the vertical toolbar and portrait the horizontal one. Each toolbar has its
     * own search button and field, so the listeners are bound to the visible pair and the field is
     * refilled from filterText.
     */
    private void setupToolbar(int orientation) {
        View toolbarVertical = rootView.findViewById(R.id.files_toolbar_v);
        View toolbarHorizontal = rootView.findViewById(R.id.files_toolbar_h);

        landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (landscape) {
            toolbarVertical.setVisibility(View.VISIBLE);
            toolbarHorizontal.setVisibility(View.GONE);
        } else {
            toolbarVertical.setVisibility(View.GONE);
            toolbarHorizontal.setVisibility(View.VISIBLE);
        }

        searchButton = rootView.findViewById(landscape ? R.id.item_search_button_v : R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);
        searchText = (EditText) rootView.findViewById(landscape ? R.id.item_search_text_v : R.id.item_search_text_h);

        searchText.setText(filterText);
        searchText.setOnEditorActionListener(searchEditorListener);
        searchText.setOnKeyListener(searchKeyListener);

        // Focus moves to a placeholder view so the search field does not hold focus after setup.
        searchText.clearFocus();
        rootView.findViewById(R.id.tmp_focus).requestFocus();
    }

    /**
     * Both the down and up events of Enter are consumed, but the search runs only on up, so one
     * press searches once.
     */
    private OnKeyListener searchKeyListener = new OnKeyListener() {

        public boolean onKey(View v, int keyCode, KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }

            return false;
        }
    };

    /**
     * The keyboard's search action goes through the same click handler as the search button.
     */
    private OnEditorActionListener searchEditorListener = new OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }

            return false;
        }
    };

    /**
     * Hides the soft keyboard when something in the fragment has focus, then applies the typed
     * text and keeps the current filter index (-1). An error while hiding is printed and the
     * search still runs.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                View currentFocus = getView().findFocus();
                if (currentFocus != null) {
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getApplicationContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            applyFilter(-1, searchText.getText().toString());
        }
    };

    /**
     * The chosen position is used as the filter index, because filterNames backs both this dialog
     * and the filter buttons.
     */
    public void showFilterDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.label_choose_filter);
        builder.setItems(filterNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                applyFilter(item, null);
            }
        }).show();
    }

    /**
     * Central update. A negative index keeps filterIndex and null text keeps filterText; for
     * example, applyFilter(-1, "abc") keeps the filter, sets the text and yields type 1. It then
     * syncs the search field, header label, button checks and captions, cancels loading in the old
     * list, and replaces that list with a new DriveBrowserFragment.
     */
    public void applyFilter(int filterButtonIndex, String text) {

        // Skips all work when the fragment is detached or the activity is finishing; callbacks
        // posted from the token fetch can arrive at such a time.
        if (activity == null || activity.isFinishing() || !isAdded()) {
            return;
        }

        if (filterButtonIndex >= 0) filterIndex = filterButtonIndex;
        if (text != null) filterText = text;

        searchText.setText(filterText);

        View filterHolder = rootView.findViewById(R.id.files_toolbar_button_filter_cloud);
        TextView filterTextLabel = (TextView) filterHolder.findViewById(R.id.files_toolbar_button_filter_text);

        filterTextLabel.setText(filterNames[filterIndex]);

        for (DashboardButton filterButton : filterButtons) {
            // Exactly the button whose index tag equals filterIndex ends up checked.
            filterButton.setChecked((Integer) filterButton.getTag() == filterIndex);
        }

        int type = currentFilterType();
        updateFilterLabels(type);
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (fragment != null && fragment instanceof DriveBrowserFragment) {
            ((DriveBrowserFragment) fragment).cancelLoading();
        }

        this.listFragment = DriveBrowserFragment.newInstance(type, googleAccount, accessToken, refreshToken, twoPane);

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.replace(R.id.files_cloud_storage_list, listFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    /**
     * Cancels loading in the current list and removes it without adding a new one; the next
     * applyFilter adds a fresh list. A failing commit, such as one made after the state was saved,
     * is reported instead of thrown.
     */
    @Override
    public void refresh() {

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);
        if (fragment != null) {
            if (fragment instanceof DriveBrowserFragment) {
                ((DriveBrowserFragment) fragment).cancelLoading();
            }

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            ft.remove(fragment);
            try {
                ft.commit();
            } catch (Exception e) {
                CrashReporter.report(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates only the access token, in memory and in CLOUD; the refresh token is left as it is.
     */
    public void saveAccessToken(String access_token) {
        accessToken = access_token;
        SharedPreferences.Editor prefsEditor = cloudPrefs.edit();
        prefsEditor.putString("google_drive_access_token", accessToken);
        prefsEditor.commit();
    }
}
