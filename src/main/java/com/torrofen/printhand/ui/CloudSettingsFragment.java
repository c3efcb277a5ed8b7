/*
 * Shows one row for each cloud service this build can use, lets the user sign in to or out of each
 * one, and keeps every row's state in step with the outcome. The clients are created in onCreate,
 * and the rows are built in onActivityCreated, which queries those clients, so that order must
 * hold. A click is routed by the row's tag to a toggle method. Sign-in results come back through
 * onActivityResult, the Facebook callback or the SugarSync handler, and each path finds its row in
 * buttonHolder by the same tag. Google Drive and SugarSync tokens live in the private "CLOUD"
 * preferences file.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.printhand.services.CloudClientFactory;
import com.torrofen.printhand.services.SourceAvailability;
import com.torrofen.printhand.ui.dialog.SugarSyncLoginDialog;
import com.torrofen.printhand.ui.widget.CloudAuthRow;
import com.torrofen.printhand.util.CloudAuthUtils;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.evernote.client.android.EvernoteSession;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudSettingsFragment extends SettingsDetailsFragment {

    /**
     * Read permission requested when logging in to Facebook in toggleFacebook.
     */
    private static final List<String> facebookPermissions = Arrays.asList("user_photos");
    private View rootView;
    private BaseActivity hostActivity;
    private SharedPreferences prefs;
    private ArrayList<CloudAuthRow> cloudButtons;
    private ViewGroup buttonHolder;

    /**
     * The Evernote session is only assigned in buildButtons, so it stays null until the rows have
     * been built with Evernote available.
     */
    private EvernoteSession evernoteSession;
    private CloudProvider dropboxClient;
    private CloudProvider adobeClient;
    private CloudProvider oneDriveClient;
    private CloudProvider boxClient;
    private CallbackManager facebookCallbackManager;

    private boolean paused;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A client is only created when its service is available, and otherwise the field stays
        // null. Every later use sits behind the same availability check or behind a row that is
        // only added when the check passes.
        if (SourceAvailability.canUseDropbox()) {
            // The client is built with the application context rather than the hosting activity.
            dropboxClient = CloudProvider.create("dropbox", CloudClientFactory.getServiceConfig("dropbox"),
                    getContext().getApplicationContext());
        }

        if (SourceAvailability.canUseAdobe()) {
            adobeClient = CloudProvider.create("adobe", CloudClientFactory.getServiceConfig("adobe"),
                    getContext().getApplicationContext());
        }

        if (SourceAvailability.canUseOneDrive()) {
            oneDriveClient = CloudProvider.create("onedrive", CloudClientFactory.getServiceConfig("onedrive"),
                    getContext().getApplicationContext());
        }

        if (SourceAvailability.canUseBox()) {
            boxClient = CloudProvider.create("box", CloudClientFactory.getServiceConfig("box"),
                    getContext().getApplicationContext());
        }

        if (SourceAvailability.canUseFacebook()) {
            facebookCallbackManager = CallbackManager.Factory.create();
            // The callback is registered on the shared LoginManager and is fed through
            // facebookCallbackManager from onActivityResult. It looks up the "facebook" row in
            // buttonHolder, which only exists after buildButtons has run.
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    ((CloudAuthRow) buttonHolder.findViewWithTag("facebook")).setAuthorised(true);
                    ((CloudAuthRow) buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onCancel() {
                    ((CloudAuthRow) buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }

                @Override
                public void onError(FacebookException exception) {
                    // On error or cancel the row is only re-enabled, so it keeps its signed-out
                    // look.
                    exception.printStackTrace();
                    ((CloudAuthRow) buttonHolder.findViewWithTag("facebook")).setButtonEnabled(true);
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, and the view is kept so buildButtons can find the
        // button holder in it.
        rootView = inflater.inflate(R.layout.fragment_settings_details_cloud, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // The host must be a BaseActivity, because the progress and error dialogs used below are
        // called on it.
        hostActivity = (BaseActivity) getActivity();
        prefs = hostActivity.getSharedPreferences("CLOUD", Context.MODE_PRIVATE);

        // The rows are built here rather than in onCreate because they need both prefs and the
        // inflated rootView.
        buildButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every available service sees every result, whatever the request code. Each one
        // re-enables its row, which was disabled when sign-in started, and only ever sets it to
        // authorised, never back to false.
        if (SourceAvailability.canUseEvernote()) {
            ((CloudAuthRow) buttonHolder.findViewWithTag("evernote")).setButtonEnabled(true);

            // Evernote counts as signed in only for its own OAuth request code with RESULT_OK, and
            // it is not asked whether the session is logged in.
            if (requestCode == EvernoteSession.REQUEST_CODE_OAUTH &&
                    resultCode == Activity.RESULT_OK) {
                ((CloudAuthRow) buttonHolder.findViewWithTag("evernote")).setAuthorised(true);
            }
        }

        // The client consumes the result first, so isAuthorized reflects any new sign-in before
        // the row is updated.
        if (SourceAvailability.canUseDropbox()) {
            dropboxClient.onActivityResult(requestCode, resultCode, data);

            ((CloudAuthRow) buttonHolder.findViewWithTag("dropbox")).setButtonEnabled(true);

            if (dropboxClient.isAuthorized()) {
                ((CloudAuthRow) buttonHolder.findViewWithTag("dropbox")).setAuthorised(true);
            }
        }

        if (SourceAvailability.canUseAdobe()) {
            adobeClient.onActivityResult(requestCode, resultCode, data);

            ((CloudAuthRow) buttonHolder.findViewWithTag("adobe")).setButtonEnabled(true);

            if (adobeClient.isAuthorized()) {
                ((CloudAuthRow) buttonHolder.findViewWithTag("adobe")).setAuthorised(true);
            }
        }

        // OneDrive's row uses the tag "skydrive", the same key used in buildButtons and the click
        // dispatch.
        if (SourceAvailability.canUseOneDrive()) {
            oneDriveClient.onActivityResult(requestCode, resultCode, data);

            ((CloudAuthRow) buttonHolder.findViewWithTag("skydrive")).setButtonEnabled(true);

            if (oneDriveClient.isAuthorized()) {
                ((CloudAuthRow) buttonHolder.findViewWithTag("skydrive")).setAuthorised(true);
            }
        }

        if (SourceAvailability.canUseBox()) {
            boxClient.onActivityResult(requestCode, resultCode, data);

            ((CloudAuthRow) buttonHolder.findViewWithTag("box")).setButtonEnabled(true);

            if (boxClient.isAuthorized()) {
                ((CloudAuthRow) buttonHolder.findViewWithTag("box")).setAuthorised(true);
            }
        }

        if (SourceAvailability.canUseFacebook()) {
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // showProgress runs only when handleAuthResult returns true, and the callback hides it
        // on every result.
        if (CloudAuthUtils.handleAuthResult(requestCode, data, hostActivity, new CloudAuthUtils.AuthCallback() {
            @Override
            public void onAuthResult(Pair<String, String> result) {
                // A null result means sign-in produced no tokens: the progress is still dismissed,
                // but nothing is stored and the row is left as it was.
                hostActivity.dismissProgress();
                if (result != null) {
                    // The pair carries the access token first and the refresh token second, and
                    // buildButtons treats Drive as signed in only when both are stored.
                    String accessToken = result.first;
                    String refreshToken = result.second;
                    Editor editor = prefs.edit();
                    editor.putString("google_drive_refresh_token", refreshToken);
                    editor.putString("google_drive_access_token", accessToken);
                    // The write goes through apply, so it is asynchronous, unlike the commit used
                    // when signing out.
                    editor.apply();

                    ((CloudAuthRow) buttonHolder.findViewWithTag("google_docs")).setAuthorised(true);
                }
            }
        })) {
            hostActivity.showProcessing();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Rebuilds every row from scratch. Clearing the holder first stops a repeated call from adding
     * duplicates, and the order of the addButton calls is the order shown on screen.
     */
    private void buildButtons() {
        cloudButtons = ListFactory.newArrayList();
        buttonHolder = (ViewGroup) rootView.findViewById(R.id.btn_holder);
        buttonHolder.removeAllViews();
        String refresh = prefs.getString("google_drive_refresh_token", null);
        String access = prefs.getString("google_drive_access_token", null);
        // Drive counts as signed in only when both tokens are present, while SugarSync only needs
        // its refresh token.
        boolean googleAuthorised = refresh != null && access != null;
        boolean sugarAuthorised = prefs.getString("SugarSyncRefreshToken", null) != null;

        // The Drive row is only added when canUseDrive is true and checkPlayServices returns
        // false.
        if (SourceAvailability.canUseDrive(hostActivity) && !DeviceUtils.checkPlayServices(hostActivity, "google_docs", false)) {
            addButton("google_docs", buttonHolder, googleAuthorised);
        }

        if(SourceAvailability.canUseFacebook()) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            // Facebook counts as signed in when a current token exists and has not expired.
            addButton("facebook", buttonHolder, accessToken != null && !accessToken.isExpired());
        }

        if (SourceAvailability.canUseBox()) {
            addButton("box", buttonHolder, boxClient.isAuthorized());
        }

        if (SourceAvailability.canUseDropbox()) {
            addButton("dropbox", buttonHolder, dropboxClient.isAuthorized());
        }

        if (SourceAvailability.canUseSugarSync()) {
            addButton("sugarsync", buttonHolder, sugarAuthorised);
        }

        if (SourceAvailability.canUseOneDrive()) {
            addButton("skydrive", buttonHolder, oneDriveClient.isAuthorized());
        }

        if (SourceAvailability.canUseEvernote()) {
            // The session is fetched with the key, secret and service held on EvernoteFragment, so
            // both screens share those settings.
            evernoteSession = EvernoteSession.getInstance(hostActivity,
                    EvernoteFragment.consumerKey, EvernoteFragment.consumerSecret,
                    EvernoteFragment.evernoteService, false);
            addButton("evernote", buttonHolder, evernoteSession.isLoggedIn());
        }

        if (SourceAvailability.canUseAdobe()) {
            addButton("adobe", buttonHolder, adobeClient.isAuthorized());
        }

        // The listener is attached only after all rows exist, so every row shares the one
        // dispatcher.
        for (CloudAuthRow button : cloudButtons) {
            button.setOnAuthClickListener(authClickListener);
        }
    }

    /**
     * The type is both the key into the icon and title maps and the view tag that every later
     * findViewWithTag uses, so these keys must match exactly.
     */
    private void addButton(String type, ViewGroup holder, boolean authorised) {
        CloudAuthRow button;
        button = new CloudAuthRow(hostActivity, PrintUtils.sourceIconIds.get(type),
                PrintUtils.sourceTitleIds.get(type), authorised);
        button.setTag(type);
        holder.addView(button);
        cloudButtons.add(button);
    }

    /**
     * Reads the service key from the default tag and the row's authorised flag from the
     * R.id.cloud_auth_id tag. The four CloudProvider services ignore that flag and ask their
     * client directly.
     */
    private OnClickListener authClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String cloudType = (String) v.getTag();
            boolean authorised = (Boolean) v.getTag(R.id.cloud_auth_id);

            if ("facebook".equals(cloudType)) {
                toggleFacebook(cloudType, authorised);
            } else if ("google_docs".equals(cloudType)) {
                toggleGoogleDocs(cloudType, authorised);
            } else if ("box".equals(cloudType)) {
                toggleCloudService(boxClient, cloudType);
            } else if ("dropbox".equals(cloudType)) {
                toggleCloudService(dropboxClient, cloudType);
            } else if ("sugarsync".equals(cloudType)) {
                toggleSugarSync(cloudType, authorised);
            } else if ("skydrive".equals(cloudType)) {
                toggleCloudService(oneDriveClient, cloudType);
            } else if ("evernote".equals(cloudType)) {
                toggleEvernote(cloudType, authorised);
            } else if ("adobe".equals(cloudType)) {
                toggleCloudService(adobeClient, cloudType);
            }
        }
    };

    /**
     * Signing out removes both tokens synchronously and resets the row. Signing in requests
     * read-only Drive scope, and the tokens arrive later through handleAuthResult in
     * onActivityResult.
     */
    private void toggleGoogleDocs(String cloudType, boolean authorised) {
        if (authorised) {
            Editor editor = prefs.edit();
            editor.remove("google_drive_refresh_token");
            editor.remove("google_drive_access_token");
            editor.commit();
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            CloudAuthUtils.requestAuthorization(this, "https://www.googleapis.com/auth/drive.readonly");
        }
    }

    /**
     * Logout and startAuth are wrapped in scanning on and off. On the sign-in path the row stays
     * disabled until onActivityResult re-enables it.
     */
    private void toggleCloudService(CloudProvider client, String cloudType) {
        if (client.isAuthorized()) {
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            client.logout();
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            client.startAuth(this);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }
    }

    /**
     * Signing out clears all three SugarSync entries. Signing in shows a login dialog whose result
     * is posted to authHandler.
     */
    private void toggleSugarSync(String cloudType, boolean authorised) {
        if (authorised) {
            Editor editor = prefs.edit();
            editor.remove("SugarSyncRefreshToken");
            editor.remove("SugarSyncAccessToken");
            editor.remove("SugarSyncExpiration");
            editor.commit();
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            // If the dialog is already showing, for example after a second click, it is reused and
            // only given the current handler, so a second dialog is not opened.
            SugarSyncLoginDialog f = (SugarSyncLoginDialog) getFragmentManager().findFragmentByTag("DialogFragmentSugarSyncAuth");
            if (f == null) {
                f = new SugarSyncLoginDialog();
                f.setHandler(authHandler);
                f.show(getFragmentManager(), "DialogFragmentSugarSyncAuth");
            } else {
                f.setHandler(authHandler);
            }
        }
    }

    /**
     * Logout failures are caught, and the row's state is then read back from the session so it
     * shows whatever state the logout left behind.
     */
    private void toggleEvernote(String cloudType, boolean authorised) {
        if (authorised) {
            try {
                ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
                evernoteSession.logOut();
                ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
                ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
            } catch (Exception e) {
                e.printStackTrace();
                ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
                ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(evernoteSession.isLoggedIn());
                String message = e.getMessage();
                // The error is only shown when the exception carries a message.
                if (message != null) {
                    hostActivity.showErrorMessage(message);
                }
            }
        } else {
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            evernoteSession.authenticate(hostActivity);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }
    }

    private void toggleFacebook(String cloudType, boolean authorised) {
        if (authorised) {
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            LoginManager.getInstance().logOut();
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setAuthorised(false);
        } else {
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(true);
            // The outcome arrives in the callback registered in onCreate, through the forwarding
            // in onActivityResult.
            LoginManager.getInstance().logInWithReadPermissions(this, facebookPermissions);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setScanning(false);
            ((CloudAuthRow) buttonHolder.findViewWithTag(cloudType)).setButtonEnabled(false);
        }
    }

    /**
     * Receives results from the SugarSync dialog. A what of 1 means success; a what of 2 means
     * failure, and both clear the progress.
     */
    private Handler authHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    ((CloudAuthRow) buttonHolder.findViewWithTag("sugarsync")).setAuthorised(true);
                    hostActivity.dismissProgress();
                    break;
                case 2:
                    hostActivity.dismissProgress();
                    // When arg1 is 0, obj is the message text itself. Otherwise arg1 is a string
                    // resource id, and a non-null obj is extra text shown with it; for example,
                    // arg1 set to a resource id and obj null shows only that resource.
                    if (msg.arg1 == 0) {
                        hostActivity.showErrorMessage((String) msg.obj);
                    } else {
                        if (msg.obj == null) {
                            hostActivity.showErrorRes(msg.arg1);
                        } else {
                            hostActivity.showErrorWithText(msg.arg1, (String) msg.obj);
                        }
                    }
                    break;
            }
        }
    };

}
