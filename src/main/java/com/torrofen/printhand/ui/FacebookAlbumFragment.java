/*
 * Shows one Facebook photo album as a grid of selectable thumbnails and sends the marked images to
 * the image preview screen. loadImages starts a background thread that pages through the album's
 * photos via the Graph API, keeping the largest and smallest rendition of each photo. Each loaded
 * item is passed to the main thread through messageHandler, and progress, errors and re-enabling
 * Reload go through runOnUiThread. The load thread is kept in a static field, so starting a load
 * also interrupts one started by another instance. Marks are set both on the grid views and on the
 * adapter's items, and updateMarkedCount keeps the caption and the mark-all toggle in step with
 * them.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.ui.widget.CheckableImageView;
import com.torrofen.printhand.ui.widget.ImageItem;
import com.torrofen.printhand.ui.widget.SelectableImageAdapter;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.happy2print.premium.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAlbumFragment extends Fragment {

    View detailsView;
    View progressContainer;

    ProgressBar progressBar;
    TextView loadingText;
    Button reloadButton;

    boolean showVerticalToolbar;

    TextView markedText;
    ImageButton markAllButton;

    SelectableImageAdapter adapter;

    GridView imagesGrid;

    /**
     * Number of photos expected in the album, from the "count" argument; it bounds the paging and
     * is the total shown in the progress and marked captions.
     */
    int imageCount;

    private BaseActivity hostActivity;

    /**
     * Static and shared by all instances: loadImages interrupts whatever thread is stored here
     * before starting its own, and the print action interrupts it before leaving.
     */
    private static Thread loadThread;

    /**
     * This instance's own thread, so onDestroy stops only its own load even when another instance
     * has since replaced the static one.
     */
    private Thread ownLoadThread;

    boolean isTablet;

    /**
     * id1 is stored as the type and id2 as the album id; id2 is unboxed by putLong, so a null id2
     * throws.
     */
    public static FacebookAlbumFragment newInstance(String id1, Long id2, boolean tablet, int limit) {
        FacebookAlbumFragment mf = new FacebookAlbumFragment();
        Bundle args = new Bundle();
        args.putLong("albumId", id2);
        args.putString("type", id1);
        args.putBoolean("is_tablet", tablet);
        args.putInt("count", limit);
        mf.setArguments(args);
        return mf;
    }

    public boolean isTablet() {
        return getArguments().getBoolean("is_tablet");
    }

    public long getAlbumId() {
        return getArguments().getLong("albumId");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // With no container no views are built and no load is started.
        if (container == null) {
            return null;
        }

        hostActivity = (BaseActivity) getActivity();
        imageCount = getArguments().getInt("count");

        detailsView = inflater.inflate(R.layout.fragment_details_fb_albums_details, null);
        progressContainer = detailsView.findViewById(R.id.progress_bar_fb);
        progressBar = (ProgressBar) detailsView.findViewById(R.id.progress_bar);
        loadingText = (TextView) detailsView.findViewById(R.id.text_fb_loading);

        reloadButton = (Button) detailsView.findViewById(R.id.button_reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Reload drops the old items and binds a new empty adapter before loading again,
                // so old and new images are never mixed; updateToolbar then shows a marked count
                // of zero.
                try {
                    adapter.clearItems();
                    adapter = new SelectableImageAdapter(getActivity());
                    imagesGrid.setAdapter(adapter);
                    imagesGrid.invalidateViews();

                    updateToolbar(getResources().getConfiguration().orientation);

                    loadImages();
                } catch (Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                }

            }

        });
        reloadButton.setEnabled(true);

        // setupGrid must precede loadImages, because messageHandler drops items that arrive while
        // the adapter is still null.
        setupGrid();

        loadImages();

        detailsView.findViewById(R.id.button_print_v).setOnClickListener(printClickListener);
        detailsView.findViewById(R.id.button_print_h).setOnClickListener(printClickListener);

        detailsView.findViewById(R.id.button_mark_all_v).setOnClickListener(markAllListener);
        detailsView.findViewById(R.id.button_mark_all_h).setOnClickListener(markAllListener);

        // Read before updateToolbar, which uses it to choose the toolbar.
        isTablet = isTablet();

        updateToolbar(getResources().getConfiguration().orientation);

        return detailsView;
    }

    @Override
    public void onDestroy() {

        // The thread checks for interruption before each photo of a page; a page that stops before
        // its first photo counts nothing and ends the loop.
        if (ownLoadThread != null) {
            ownLoadThread.interrupt();
        }

        // With the adapter gone, messageHandler drops any items that the thread still delivers.
        adapter = null;

        if (imagesGrid != null) {
            imagesGrid.setAdapter(null);
        }
        imagesGrid = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (hostActivity == null) {
            // Restored from the host if missing; on this path the host is cast to
            // ActivityFacebook.
            hostActivity = (ActivityFacebook) getActivity();
        }

        // Tablet layouts are left open. On phones the host closes when there is no access token or
        // it has expired.
        if (!isTablet && (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())) {
            hostActivity.finish();
        }
    }

    private class GridItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The mark is flipped on the view and copied to the adapter item at the same position,
            // so both agree.
            CheckableImageView ci = (CheckableImageView) view;
            boolean checked = !ci.isChecked();
            ci.setChecked(checked);
            ImageItem item = (ImageItem) adapter.getItem(position);
            item.setChecked(checked);

            updateMarkedCount();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep the toolbar chosen at creation; phones switch it when the orientation
        // changes.
        if (!isTablet) {
            updateToolbar(newConfig.orientation);
        }

    }

    private void updateToolbar(int orientation) {
        // Vertical toolbar only on a phone in landscape, horizontal in every other case;
        // markedText and markAllButton are rebound to the visible toolbar so later count updates
        // land there.
        showVerticalToolbar = !isTablet && orientation == Configuration.ORIENTATION_LANDSCAPE;

        View vToolbar = detailsView.findViewById(R.id.image_toolbar_v);
        View hToolbar = detailsView.findViewById(R.id.image_toolbar_h);

        if (showVerticalToolbar) {
            vToolbar.setVisibility(View.VISIBLE);
            hToolbar.setVisibility(View.GONE);

            markedText = (TextView) detailsView.findViewById(R.id.text_marked_v);
            markAllButton = (ImageButton) detailsView.findViewById(R.id.button_mark_all_v);

        } else {
            vToolbar.setVisibility(View.GONE);
            hToolbar.setVisibility(View.VISIBLE);

            markedText = (TextView) detailsView.findViewById(R.id.text_marked_h);
            markAllButton = (ImageButton) detailsView.findViewById(R.id.button_mark_all_h);

        }

        updateMarkedCount();
    }

    private void setupGrid() {

        imagesGrid = (GridView) detailsView.findViewById(R.id.images);
        // 95 dp columns converted to pixels by screen density, e.g. density 2.0 gives 190 px;
        // AUTO_FIT fits as many columns as the width allows.
        imagesGrid.setColumnWidth((int) (ServiceLocator.density * 95.0F));
        imagesGrid.setNumColumns(GridView.AUTO_FIT);
        imagesGrid.setClipToPadding(false);

        imagesGrid.setOnItemClickListener(new GridItemClickListener());

        adapter = new SelectableImageAdapter(getActivity());
        imagesGrid.setAdapter(adapter);

    }

    private void loadImages() {

        // Reload stays disabled until the thread ends, and the thread re-enables it on the main
        // thread.
        if (reloadButton != null) {
            reloadButton.setEnabled(false);
        }

        if (loadThread != null) {
            loadThread.interrupt();
        }
        loadThread = new Thread() {
            public void run() {

                int limit = 5; // load 5 images at a time
                int offset = 0; // starting position

                while (true) {

                    // Progress is posted before the end check, so the final pass reports offset
                    // equal to imageCount, which is 100 percent, and hides the bar; with
                    // imageCount 0 the loop ends at once.
                    showProgress(offset, imageCount);

                    if (offset >= imageCount) {
                        break;
                    }

                    int resultSize = 0;

                    Bundle params = new Bundle();
                    // Page size is 5 or the remaining count, whichever is smaller; e.g. imageCount
                    // 12 gives pages of 5, 5 and 2 at offsets 0, 5 and 10.
                    params.putString("limit", Integer.toString(imageCount - offset > limit ? limit : imageCount - offset));
                    params.putString("offset", Integer.toString(offset));
                    params.putString("fields", "id,images");

                    try {
                        // A blocking request on this background thread; a Graph error becomes an
                        // exception carrying its error type, so the outer catch shows it.
                        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), getAlbumId() + "/photos", params, HttpMethod.GET);
                        GraphResponse response = request.executeAndWait();
                        if (response.getError() != null) {
                            throw new Exception(response.getError().getErrorType());
                        }
                        JSONArray normalData = response.getJSONObject().getJSONArray("data");

                        for (int j = 0; j < normalData.length(); j++) {

                            // An interrupt ends the page early; entries already counted still
                            // advance offset.
                            if (isInterrupted()) {
                                break;
                            }

                            // Every entry of the page advances offset, whether or not it parses
                            // or has a usable source.
                            resultSize++;

                            try {
                                JSONObject imageObject = (JSONObject) normalData.getJSONObject(j);
                                long id = imageObject.getLong("id");

                                JSONArray images = imageObject.getJSONArray("images");
                                String source = null, searchLowSource = null;
                                // A rendition replaces the current largest if either its height or
                                // its width is larger, and the current smallest if either is
                                // smaller. E.g. 720x960 then 960x720 (height x width): the second
                                // wins both, since its height 960 beats 720 for the largest and
                                // its width 720 beats 960 for the smallest.
                                int searchLowHeight = Integer.MAX_VALUE, searchLowWidth = Integer.MAX_VALUE;
                                int searchHighHeight = 0, searchHighWidth = 0;

                                for (int i = 0; i < images.length(); i++) {
                                    JSONObject image = images.getJSONObject(i);

                                    int height = image.getInt("height");
                                    int width = image.getInt("width");

                                    if (height > searchHighHeight || width > searchHighWidth) {
                                        source = image.getString("source");
                                        searchHighHeight = height;
                                        searchHighWidth = width;
                                    }

                                    if (height < searchLowHeight || width < searchLowWidth) {
                                        searchLowSource = image.getString("source");
                                        searchLowHeight = height;
                                        searchLowWidth = width;
                                    }
                                }

                                // A photo with no renditions leaves both sources null and is
                                // skipped through the catch below.
                                if (source == null || searchLowSource == null) {
                                    throw new Exception("source is null");
                                }

                                // The item carries the id, then the largest source, then the
                                // smallest; addImage hands it to the main thread.
                                addImage(new ImageItem(id, source, searchLowSource));

                            } catch (Exception e) {
                                // a failure while reporting ends this page and is shown as an error
                                CrashReporter.report(e);
                                e.printStackTrace();
                            }

                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // A failed request shows an error, and because no entries were counted the
                        // check below ends the load.
                        showError(e1.getMessage());
                    }

                    // An empty page forces the bar to 100 percent and ends the load, so an album
                    // with fewer photos than imageCount still finishes.
                    if (resultSize == 0) {
                        showProgress(imageCount, imageCount);
                        break; // no more images were found
                    }

                    offset += resultSize;

                }

                // Runs however the loop ended, so Reload is always re-enabled.
                hostActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FacebookAlbumFragment.this.reloadButton.setEnabled(true);
                    }

                });

            }
        };
        ownLoadThread = loadThread;
        loadThread.start();

    }

    private void showProgress(final int imagesFound, final int imagesTotal) {

        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // Integer percent, e.g. 7 of 12 gives 58; the bar is shown while below 100 and
                    // hidden once it is exactly 100.
                    int progress = imagesFound * 100 / imagesTotal;
                    if (progress < 100 && progressBar.getVisibility() == View.GONE) {
                        progressBar.setVisibility(View.VISIBLE);
                        loadingText.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);

                    loadingText.setText(String.format(hostActivity.getResources().getString(R.string.label_fb_images_loading), imagesFound, imagesTotal));

                    if (progress == 100) {
                        progressBar.setVisibility(View.GONE);
                        loadingText.setVisibility(View.GONE);
                    }

                    progressBar.invalidate();
                    loadingText.invalidate();
                } catch (Exception e) {
                    CrashReporter.report(e);
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Items go through messageHandler so the adapter is changed only on the thread that created
     * the handler.
     */
    private void addImage(ImageItem item) {
        Message msg = messageHandler.obtainMessage();
        msg.what = 111;
        msg.obj = item;
        messageHandler.sendMessage(msg);
    }

    private void showError(final String error) {
        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                hostActivity.showErrorMessage(error);
            }

        });
    }

    /**
     * Created when the fragment is constructed, so it runs on that thread's looper; message 111
     * adds one item and redraws the grid, and is ignored once onDestroy has cleared the adapter.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 111:
                    if (adapter != null) {
                        adapter.addItem((ImageItem) msg.obj);
                        adapter.notifyDataSetChanged();
                    }

                    break;

            }

        }

    };

    private View.OnClickListener printClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            ((BaseActivity) getActivity()).showProgressMessage(FacebookAlbumFragment.this.getResources().getString(R.string.label_processing));

            // The checked lists are read on a background thread and the result is handed back to
            // the main thread; the progress message stays up until then.
            Thread processThread = new Thread() {

                public void run() {

                    ArrayList<Long> checkedIds = adapter.getCheckedIds();
                    final ArrayList<String> checkedNames = adapter.getCheckedNames();

                    // Nothing marked: the progress message is dismissed and a toast explains why.
                    if (checkedIds.size() == 0) {
                        FacebookAlbumFragment.this.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ((BaseActivity) FacebookAlbumFragment.this.getActivity()).dismissProgress();
                                Toast.makeText(FacebookAlbumFragment.this.getActivity(), R.string.toast_nothing_selected, Toast.LENGTH_LONG).show();
                            }

                        });

                    } else {
                        FacebookAlbumFragment.this.getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // loadThread is always set by now, because onCreateView starts a
                                // load before any click can happen.
                                loadThread.interrupt();

                                Intent intent = new Intent();
                                intent.setClass(FacebookAlbumFragment.this.getActivity(), ActivityPreviewImages.class);
                                intent.putExtra("type", "facebook");
                                // Only the checked names are passed, under image_url; the checked
                                // ids serve only to detect an empty selection.
                                intent.putExtra("image_url", checkedNames);
                                FacebookAlbumFragment.this.startActivity(intent);

                                ((BaseActivity) FacebookAlbumFragment.this.getActivity()).dismissProgress();
                            }

                        });

                    }
                }

            };
            processThread.start();
        }

    };

    private View.OnClickListener markAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            adapter.setAllChecked(true);
            imagesGrid.invalidateViews();

            updateMarkedCount();
        }

    };

    /**
     * Put on the mark-all button by updateMarkedCount when every photo is marked, turning the
     * button into unmark-all.
     */
    private View.OnClickListener unmarkAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            adapter.setAllChecked(false);
            imagesGrid.invalidateViews();

            updateMarkedCount();
        }

    };

    /**
     * Skipped before updateToolbar has bound markedText and after onDestroy has cleared the
     * adapter.
     */
    private void updateMarkedCount() {

        if (markedText != null && adapter != null) {

            int count = adapter.getCheckedCount();

            markedText.setText(String.format(getResources().getString(R.string.label_marked), count, imageCount));

            // All counts as marked only when the count equals imageCount; e.g. 10 of 10 shows the
            // ok icon and the next tap unmarks all, while 9 of 10 keeps mark-all.
            boolean all = count == imageCount;
            markAllButton.setOnClickListener(all ? unmarkAllListener : markAllListener);
            markAllButton.setImageResource(all ? R.drawable.icon_ok3 : R.drawable.icon_not_ok3);

        }

    }

}
