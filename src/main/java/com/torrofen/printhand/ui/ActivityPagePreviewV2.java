/*
 * Renders one page on demand and shows it full screen with zoom. The PrintSession from the
 * "controller" extra is attached to this activity and its handler, rendering is started, and the
 * print service renders page "page_num". The render callback then builds the zoom view on the UI
 * thread. PreviewHandler receives the session's status messages: progress messages drive the
 * progress UI, message 14 restarts rendering and the rest are only logged.
 */
package com.torrofen.printhand.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.printjob.PrintSession;
import com.torrofen.printhand.services.PictureRenderer;
import com.torrofen.printhand.ui.widget.ZoomImageView;
import com.happy2print.premium.R;

import java.lang.ref.WeakReference;

public class ActivityPagePreviewV2 extends BaseActivity {

    private ZoomImageView pictureView;
    private PrintSession controller;
    private int pageNum;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        fullScreen = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_page_preview);

        // The handler must exist before setHandler so the session's messages have somewhere to go.
        handler = new PreviewHandler(this);

        // The session arrives as a Parcelable extra and is used without a null check.
        controller = getIntent().getParcelableExtra("controller");
        controller.attachContext(this);
        controller.setHandler(handler);
        // startRender is called before renderPage supplies the page given to the print service.
        controller.startRender(true);

        // Defaults to page 0 when the extra is absent.
        pageNum = getIntent().getIntExtra("page_num", 0);
        // This progress is dismissed inside the render callback once the picture view is added.
        showProcessing();

        // The callback may run off the UI thread, so all view work is posted with runOnUiThread,
        // and an exception while posting is reported and swallowed.
        ServiceLocator.getPrintService().renderFromProvider(false, this, controller.renderPage(pageNum,true), new PictureRenderer.RenderCallback() {
            @Override
            public void onRendered(final PictureRenderer.RenderResult result) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FrameLayout layout = (FrameLayout) findViewById(R.id.image_holder);
                            pictureView = ZoomImageView.create(ActivityPagePreviewV2.this);
                            // pictureView stays null until this runs, which is why onDestroy and
                            // onConfigurationChanged check it for null.
                            pictureView.setPicture(result.picture);
                            pictureView.setMaxZoom(4f);
                            pictureView.setupZoomPanel(layout.findViewById(R.id.zoom_panel));
                            layout.addView(pictureView, 0);
                            ActivityPagePreviewV2.this.dismissProgress();
                        }
                    });
                } catch (final Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                }
            }
        }, pageNum);
        // The action bar is set up at once rather than waiting for the render.
        getMenuHelper().setupActionBar(getResources().getString(R.string.label_preview));

    }

    @Override
    protected void onDestroy() {
        // Guards against the activity being destroyed before the render finished.
        if (pictureView != null)
            pictureView.setPicture(null);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // re-apply the current picture to the view
        if (pictureView != null && pictureView.pictureDrawable != null) {
            // Sets the current picture again so the view lays itself out for the new
            // configuration.
            pictureView.setPicture(pictureView.pictureDrawable.getPicture());
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a destroyed
     * activity alive; messages arriving after it is collected are dropped.
     */
    private static class PreviewHandler extends Handler{

        private WeakReference<ActivityPagePreviewV2> viewRef;

        public PreviewHandler(ActivityPagePreviewV2 view){
            viewRef = new WeakReference<ActivityPagePreviewV2>(view);
        }

        @Override
        public void handleMessage(Message msg){
            ActivityPagePreviewV2 view = viewRef.get();
            if(view == null)
                return;
            switch (msg.what){
                case 1:
                    System.out.println("!! MESSAGE_IMAGE_UPDATED");
                    break;
                case 2:
                    System.out.println("!! MESSAGE_OPTIONS_UPDATED");
                    break;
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
                    System.out.println("!! MESSAGE_LIBRARY_REQUIRED");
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
                    view.showProcessing();
                    break;
                case 12:
                    System.out.println("!! MESSAGE_UPDATE_PROGRESS");
                    // arg1 carries the percentage.
                    view.setProgressPercent(msg.arg1);
                    break;
                case 13:
                    System.out.println("!! MESSAGE_HIDE_PROGRESS");
                    view.dismissProgress();
                    break;
                case 14:
                    System.out.println("!! MESSAGE_LIBRARY_INSTALLED");
                    // Once a needed library is installed, rendering is started again with the same
                    // argument as in onCreate.
                    view.controller.startRender(true);
                    break;
                case 15:
                    System.out.println("!! MESSAGE_ERROR_LIBRARY_INSTALL");
                    break;
                default:
                    System.out.println("!! unknown message");
            }
        }
    }
}
