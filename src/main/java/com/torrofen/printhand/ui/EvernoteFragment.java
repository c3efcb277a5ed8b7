/*
 * Shows an Evernote account as a browsable list held in a child ExplorerFragment2, with a text
 * filter, a reload button and one button that signs in or out. The session is created in
 * onActivityCreated from consumer credentials chosen by build flags, and updateLoginState enables
 * or disables the whole view tree to match it. The filter text is a static field shared by every
 * instance. applyFilter stores and shows that text, cancels any load in the current list and
 * replaces the list with a fresh ExplorerFragment2. Login changes are detected on resume and after
 * a successful sign-in result, and each is followed by applyFilter(null) to rebuild the list.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;
import com.evernote.client.android.EvernoteSession;
import com.happy2print.premium.R;

public class EvernoteFragment extends SourceFragment {

    /**
     * Static, so it is shared by all instances and outlives a re-created fragment;
     * applyFilter(null) reuses it instead of clearing it.
     */
    public static String filterText = "";
    /**
     * Picked by build flags in priority order: devMode first, then a partner build, then
     * hammermill, otherwise the default; the secret below follows the same order so key and secret
     * always come from the same branch.
     */
    public static final String consumerKey = PrintHand.devMode ? "YOUR_EVERNOTE_CONSUMER_KEY_1" : VendorChecks.isPartnerBuild() ? "YOUR_EVERNOTE_CONSUMER_KEY_2" : PrintHand.hammermill ? "YOUR_EVERNOTE_CONSUMER_KEY_3" : "YOUR_EVERNOTE_CONSUMER_KEY";
    public static final String consumerSecret = PrintHand.devMode ? "YOUR_EVERNOTE_CONSUMER_SECRET_1" : VendorChecks.isPartnerBuild() ? "YOUR_EVERNOTE_CONSUMER_SECRET_2" : PrintHand.hammermill ? "YOUR_EVERNOTE_CONSUMER_SECRET_3" : "YOUR_EVERNOTE_CONSUMER_SECRET";

    public static final EvernoteSession.EvernoteService evernoteService = EvernoteSession.EvernoteService.PRODUCTION;

    /**
     * Assigned in onActivityCreated; every login check reads it, so none may run before that
     * point.
     */
    protected EvernoteSession session;
    BaseActivity hostActivity;
    View rootView;
    boolean isTablet;
    EditText searchText;
    View searchButton;

    ExplorerFragment2 filesFragment;

    Button reloadButton;
    Button logoutButton;
    /**
     * Login state as last recorded by updateLoginState; onResume compares it with the live session
     * to notice a sign-in or sign-out that happened while the fragment was not in front.
     */
    private boolean loggedIn;

    private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Enter is consumed on both key-down and key-up so no other handler sees it, but the
            // search fires only once, on key-up.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    searchButton.performClick();
                }
                return true;
            }
            return false;
        }

    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The keyboard's search action behaves exactly like tapping the search button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                searchButton.performClick();
                return true;
            }
            return false;
        }

    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Hiding the keyboard is best effort; any failure is printed and the filter is still
            // applied below.
            try {
                View focused = EvernoteFragment.this.getView().findFocus();
                if (focused != null) {
                    InputMethodManager im = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            applyFilter(searchText.getText().toString());

        }

    };

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (container == null) {
            // Without a container there is no view to create.
            return null;
        }

        isTablet = isTablet();

        // Inflated without a parent, so layout params are set here to fill the container.
        rootView = inflater.inflate(R.layout.fragment_details_evernote, null);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        logoutButton = (Button) rootView.findViewById(R.id.button_cloud_storage_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both roles; updateLoginState keeps its label in step. Signing
                // out disables the view tree and rebuilds the list with the stored filter.
                if (isLoggedIn()) {
                    try {
                        session.logOut();
                        updateLoginState();
                        applyFilter(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashReporter.report(e);
                    }
                } else {
                    // The sign-in screen reports REQUEST_CODE_OAUTH to the host activity; the
                    // login state is read again when this fragment resumes.
                    session.authenticate(hostActivity);
                }
            }
        });

        reloadButton = (Button) rootView.findViewById(R.id.button_cloud_storage_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // filesFragment stays null until applyFilter runs or a restored list is found, so
                // an early tap does nothing.
                if (filesFragment != null) {
                    filesFragment.loadFiles(true);
                }
            }

        });

        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // On back key-up inside a subfolder the list goes back to its root, and the event
                // is consumed only if goToRoot says it handled it; at the root the key falls
                // through to the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (!filesFragment.isAtRoot()) {
                            return filesFragment.goToRoot();
                        }
                    }

                return false;
            }

        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hostActivity = (BaseActivity) getActivity();

        // The credentials and service chosen by the static fields above are passed to the session
        // here.
        session = EvernoteSession.getInstance(hostActivity, consumerKey, consumerSecret, evernoteService, false);

        // setupSearch must run before applyFilter, which writes into the searchText field that
        // setupSearch assigns.
        setupSearch(getResources().getConfiguration().orientation);
        updateLoginState();

        // On first creation a list is built; after re-creation the child fragment manager has
        // already restored the list, so only the reference to it is recovered.
        if (savedInstanceState == null) {
            applyFilter(null);

        } else {

            Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

            if (fragment != null && (fragment instanceof ExplorerFragment2)) {
                filesFragment = (ExplorerFragment2) fragment;
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("cur_files_text_filter", EvernoteFragment.filterText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful sign-in result triggers a refresh; a cancelled or failed one leaves
        // the view unchanged.
        if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH && resultCode == Activity.RESULT_OK) {

            updateLoginState();

            // The rebuild is posted to the main looper, so its fragment transaction commits after
            // this callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    applyFilter(null);
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Rebuilds only when the session disagrees with the recorded state, for example recorded
        // as logged out while the session is now logged in; otherwise resuming keeps the current
        // list.
        if (loggedIn) {
            if (!session.isLoggedIn()) {
                updateLoginState();
                applyFilter(null);
            }
        } else {
            if (session.isLoggedIn()) {
                updateLoginState();
                applyFilter(null);
            }
        }

    }

    private boolean isLoggedIn() {

        return session.isLoggedIn();

    }


    private void updateFilterCaption() {

        // The caption is made visible every time, even when the filter is empty.
        TextView filterTextCaption = (TextView) rootView.findViewById(R.id.files_caption_textfilter);
        filterTextCaption.setText(EvernoteFragment.filterText);
        filterTextCaption.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setupSearch(newConfig.orientation);
    }

    public void setReloadEnabled(boolean value) {
        // Ignored while signed out, so reload stays disabled with the rest of the tree, and
        // ignored once the fragment is no longer added.
        if (reloadButton != null && isLoggedIn() && isAdded()) {
            reloadButton.setEnabled(value);
        }
    }

    /**
     * Depth-first walk, so every descendant is switched, not only the root view.
     */
    private void setViewTreeEnabled(View v, boolean value) {
        v.setEnabled(value);

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                setViewTreeEnabled(child, value);
            }
        }
    }

    private void updateLoginState() {
        loggedIn = isLoggedIn();

        if (loggedIn) {
            setViewTreeEnabled(rootView, true);
            logoutButton.setText(R.string.button_logout);
        } else {
            // The whole tree is disabled first and the sign-in button is then re-enabled;
            // reversing the order would leave no way to sign in.
            setViewTreeEnabled(rootView, false);
            logoutButton.setEnabled(true);
            logoutButton.setText(R.string.label_sign_in);
        }

    }

    private void setupSearch(int orientation) {

        // Rebinds the search views and restores the stored filter text; runs on creation and on
        // every configuration change.
        searchButton = rootView.findViewById(R.id.item_search_button_h);
        searchButton.setOnClickListener(searchClickListener);

        searchText = (EditText) rootView.findViewById(R.id.item_search_text_h);
        searchText.setText(EvernoteFragment.filterText);
        searchText.setOnEditorActionListener(editorActionListener);
        searchText.setOnKeyListener(enterKeyListener);

        // Focus moves to a placeholder view so the search field does not keep it.
        searchText.clearFocus();
        rootView.findViewById(R.id.tmp_focus).requestFocus();

    }

    public void applyFilter(String newFilter) {

        // Returns without touching the stored filter when the host is missing or finishing or the
        // fragment is not added.
        if (hostActivity == null || hostActivity.isFinishing() || !isAdded())
            return;

        // Null keeps the stored filter, which is how callers rebuild the list with the current
        // text; an empty string clears it.
        if (newFilter != null) {
            EvernoteFragment.filterText = newFilter;
        }

        searchText.setText(EvernoteFragment.filterText);
        updateFilterCaption();

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

        // The old list's load is cancelled before it is replaced, so it stops rather than keep
        // running.
        if (fragment != null && (fragment instanceof ExplorerFragment2)) {
            ((ExplorerFragment2) fragment).cancelLoading();
        }


        // A new instance on every call, so the list is always rebuilt.
        filesFragment = ExplorerFragment2.newInstance(isTablet);


        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.files_cloud_storage_list, filesFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.commit();

    }

    @Override
    public void refresh() {
        // Removes the list without adding a new one, leaving the area empty until applyFilter runs
        // again; a failed commit is reported rather than thrown.
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.files_cloud_storage_list);

        if (fragment != null) {

            if (fragment instanceof ExplorerFragment2) {
                ((ExplorerFragment2) fragment).cancelLoading();
            }

            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragmentTransaction.remove(fragment);
            try {
                fragmentTransaction.commit();
            } catch (Exception e) {
                CrashReporter.report(e);
                e.printStackTrace();
            }

        }

    }


}
