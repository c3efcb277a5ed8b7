/*
 * Print options screen driven by a PrintSession passed in as the parcelable "controller" extra.
 * onCreate attaches the session to this activity, gives it a MessageHandler and starts rendering;
 * the handler records image and option updates and drives the progress display. Both update flags
 * survive recreation through the saved state. finish returns the session and both flags as the
 * result, so the caller learns whether anything changed.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;

import com.torrofen.printhand.printjob.PrintSession;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.OptionsFragment;
import com.happy2print.premium.R;

import java.lang.ref.WeakReference;

/**
 * Activity that represents printing options.
 */
public class ActivityOptionsV2 extends BaseActivity {

    /**
     * PrintSession controller.
     */
    private PrintSession controller;

    /**
     * Shows printing options.
     */
    private OptionsFragment optionsFragment;

    /**
     * A MessageHandler that holds this activity weakly; the session posts its messages here.
     */
    private Handler handler;

    // to determine when user changed options
    private boolean imageUpdated;
    /**
     * Both flags only ever go from false to true here; they are returned by finish.
     */
    private boolean optionsUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("!! options onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_options);

        screenName = "options";

        isTopLevel = false;

        handler = new MessageHandler(this);

        // The extra must be present, since attachContext is called on it directly; the session
        // then gets this activity, the handler and a render request, in that order.
        controller = getIntent().getParcelableExtra("controller");
        controller.attachContext(this);
        controller.setHandler(handler);
        controller.startRender(true);

        // A new fragment is made on every create, and replace swaps it in for any restored one.
        optionsFragment = OptionsFragment.newInstance();

        if (savedInstanceState == null) {
            imageUpdated = false;
            optionsUpdated = false;
        } else {
            imageUpdated = savedInstanceState.getBoolean("imageUpdated");
            optionsUpdated = savedInstanceState.getBoolean("optionsUpdated");
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.options_holder, optionsFragment);
        ft.commit();

        getMenuHelper().setupActionBar(getResources().getString(R.string.label_print_options));
    }

    @Override
    public void onPause() {
        System.out.println("!! options onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        System.out.println("!! options onResume");
        // The session's printer is refreshed before super.onResume, so the fragment resumes
        // against current printer data.
        controller.refreshPrinter();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("imageUpdated", imageUpdated);
        outState.putBoolean("optionsUpdated", optionsUpdated);
    }

    @Override
    public void finish() {
        // Every call to finish sets RESULT_OK with the session and both flags, so closing the
        // screen by any route reports the changes.
        Intent data = new Intent();
        data.putExtra("controller", controller);
        data.putExtra("image_updated", imageUpdated);
        data.putExtra("options_updated", optionsUpdated);
        setResult(RESULT_OK, data);
        super.finish();
    }

    /**
     * The fragment's options are refreshed only while it is visible; the printer is refreshed in
     * either case.
     */
    public void refreshOptions() {
        controller.refreshPrinter();
        if (optionsFragment.isVisible()) optionsFragment.refreshOptions();
    }

    public PrintSession getController() {
        return controller;
    }

    /**
     * Static, holding the activity through a WeakReference so queued messages do not keep a closed
     * activity alive; a collected activity makes handleMessage return at once.
     */
    private static class MessageHandler extends Handler {

        private WeakReference<ActivityOptionsV2> activityRef;

        private MessageHandler(ActivityOptionsV2 activity) {
            activityRef = new WeakReference<ActivityOptionsV2>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            ActivityOptionsV2 activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {

                // Codes 1 and 2 only set the update flags that finish returns.
                case 1:
                    System.out.println("!! MESSAGE_IMAGE_UPDATED");
                    activity.imageUpdated = true;
                    break;

                case 2:
                    System.out.println("!! MESSAGE_OPTIONS_UPDATED");
                    activity.optionsUpdated = true;
                    break;

                // Codes 3 through 10 and 15 only log and change no state.
                case 3:
                    System.out.println("!! MESSAGE_READY");
                    break;

                case 4:
                    System.out.println("!! MESSAGE_ERROR");
                    break;

                case 5:
                    System.out.println("!! MESSAGE_PERMISSION_REQUIRED");
                    break;

                case 6:
                    System.out.println("!! MESSAGE_LIBRARY_REQUIRED_INSTALL");
                    break;

                case 7:
                    System.out.println("!! MESSAGE_LIBRARY_REQUIRED_REINSTALL");
                    break;

                case 8:
                    System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE");
                    break;

                case 9:
                    System.out.println("!! MESSAGE_LIBRARY_REQUIRED_ALTERNATIVE_REINSTALL");
                    break;

                case 10:
                    System.out.println("!! MESSAGE_PASSWORD_REQUIRED");
                    break;

                case 11:
                    System.out.println("!! MESSAGE_SHOW_PROGRESS");
                    activity.showProcessing();
                    break;

                case 12:
                    System.out.println("!! MESSAGE_UPDATE_PROGRESS");
                    // arg1 carries the progress as a percent.
                    activity.setProgressPercent(msg.arg1);
                    break;

                case 13:
                    System.out.println("!! MESSAGE_HIDE_PROGRESS");
                    activity.dismissProgress();
                    break;

                case 14:
                    System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
                    // Code 14 starts rendering again with the same argument as in onCreate.
                    activity.controller.startRender(true);
                    break;
                    
                case 15:
                    System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
                    break;

                default:
                    System.out.println("!! unknown message");
                    break;
            }
        }

    }

}
