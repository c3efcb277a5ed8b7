/*
 * Lists the device's image folders from MediaStore as buttons and opens the images of the folder
 * that is picked. onActivityCreated reads the folders once per instance. populateBuckets then
 * builds one button per folder and, on a worker thread, asks the dispatcher for each folder's
 * cover image; the bitmap is posted back through iconHandler to the button with the same tag. In a
 * two-pane layout a choice replaces a GalleryDetailsFragment beside the list; otherwise it starts
 * ActivityGalleryDetails.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ServiceLocator;
import com.torrofen.printhand.services.BitmapLoader;
import com.torrofen.printhand.ui.phone.ActivityGalleryDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GalleryDashboardFragment extends Fragment {

    boolean twoPane;

    /**
     * Parallel to buckets and rebuilt by populateBuckets; each button's tag is its bucket id.
     */
    ArrayList<DashboardButton> bucketButtons;
    ArrayList<Bucket> buckets;

    /**
     * Bucket id of the current choice, with 0 meaning none; in two-pane mode 0 is replaced by the
     * first bucket's id.
     */
    int selectedBucket = 0;

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_details_gallery_dashboard, container, false);

        return rootView;
    }

    /**
     * Rebuilds the buttons for the new configuration without querying MediaStore again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (rootView != null) {
            populateBuckets();
        }
    }

    /**
     * Clears the holder and the button list before refilling them, so repeated calls do not
     * duplicate buttons. A button that fails to build is reported and skipped.
     */
    private void populateBuckets() {

        LinearLayout bucketsLayout = (LinearLayout) rootView.findViewById(R.id.buckets_holder);
        bucketsLayout.removeAllViews();
        bucketButtons.clear();

        for (final Bucket bucket : buckets) {

            try {
                DashboardButton bucketButton = new DashboardButton(getActivity(),
                        0, bucket.name,
                        "printer_dashboard");
                bucketButton.setChecked(selectedBucket == bucket.id);
                bucketButton.setTag(bucket.id);
                bucketsLayout.addView(bucketButton);
                bucketButtons.add(bucketButton);
                bucketButton.setOnClickListener(bucketClickListener);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }

        // Each call starts a new thread for the icon requests. The callback does not touch views;
        // it hands each bitmap to iconHandler.
        new Thread() {

            public void run() {

                for (final Bucket bucket : buckets) {
                    try {
                        // The activity is read again for each bucket, so no further requests are
                        // made once the fragment is detached.
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            ServiceLocator.getDispatcher().loadResourceDeferred(bucket.imageId, activity, new BitmapLoader.ResultCallback() {
                                @Override
                                public void onResult(final BitmapLoader.LoadResult result) {

                                    if (result.bitmap != null) {
                                        sendBucketIcon(result.bitmap, bucket.id);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        CrashReporter.report(e);
                    }
                }
            }

            ;

        }.start();
    }

    /**
     * The bitmap travels in obj and the bucket id in the data bundle.
     */
    private void sendBucketIcon(Bitmap bitmap, int bucketId) {
        Message message = iconHandler.obtainMessage();
        Bundle bundle = new Bundle();
        message.obj = bitmap;
        bundle.putInt("bucket_id", bucketId);
        message.setData(bundle);

        iconHandler.sendMessage(message);
    }

    /**
     * Created without a Looper, so it runs on the thread that constructs this fragment. If no
     * button carries the tag, for example after a rebuild, the lookup gives null; the resulting
     * exception is reported.
     */
    private Handler iconHandler = new Handler() {

        public void handleMessage(Message msg) {

            try {
                Bundle data = msg.getData();

                DashboardButton bucketButton = (DashboardButton) rootView.findViewWithTag(data.getInt("bucket_id"));
                bucketButton.setBitmapIcon((Bitmap) msg.obj);
            } catch (Exception e) {
                CrashReporter.report(e);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String[] bucketKeys = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.ImageColumns.BUCKET_ID,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
        };

        // MediaStore is queried only once per instance; later calls reuse the list.
        if (buckets == null) {
            buckets = ListFactory.newArrayList();
            bucketButtons = ListFactory.newArrayList();

            // One row per image, sorted by folder display name.
            Cursor cursor = getActivity().getContentResolver()
                    .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, bucketKeys, null, null,
                            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

            if (cursor != null) {
                // 0 stands for "no previous bucket" before the first row.
                int prevBucket = 0;

                Set<Integer> ids = new HashSet<Integer>();

                if (cursor.moveToFirst()) {
                    int coverId = cursor.getColumnIndex(bucketKeys[0]);
                    int bucketIdColumn =
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
                    int bucketNameColumn =
                            cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);

                    do {
                        int currentBucket = cursor.getInt(bucketIdColumn);

                        // A bucket is added at its first row, and that row's image becomes its
                        // cover. The set catches ids that appear again after other ids in between,
                        // as the sort is by name; for example, ids 7, 7, 9, 7 add 7 and then 9
                        // only.
                        if (prevBucket != currentBucket && !ids.contains(currentBucket)) {
                            ids.add(currentBucket);

                            String bucketName = cursor.getString(bucketNameColumn);
                            buckets.add(new Bucket(currentBucket, bucketName, cursor.getInt(coverId)));
                            prevBucket = currentBucket;
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        }

        if (rootView != null) {
            populateBuckets();
        }

        View details = getActivity().findViewById(R.id.details);

        // Two-pane when the activity shows a visible details view.
        twoPane = (details != null && details.getVisibility() == View.VISIBLE);

        if (savedInstanceState != null) {
            selectedBucket = savedInstanceState.getInt("curBucket");
        }

        // To fill the details pane when there is no saved choice, the first button's bucket is
        // opened.
        if (twoPane && bucketButtons != null && bucketButtons.size() > 0) {
            if (selectedBucket == 0) {
                selectedBucket = (Integer) bucketButtons.get(0).getTag();
            }

            if (rootView != null) {
                selectBucket(selectedBucket);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curBucket", selectedBucket);
    }

    private View.OnClickListener bucketClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int bucketId = (Integer) v.getTag();
            selectBucket(bucketId);
        }
    };

    /**
     * In two-pane mode it checks only the matching button and replaces the details only when they
     * show another bucket. Otherwise it opens the details activity with the type, the folder name
     * from the button when one is found, and the bucket id.
     */
    void selectBucket(int bucketId) {
        selectedBucket = bucketId;

        if (twoPane) {
            if (bucketId != 0) {
                DashboardButton bucketButton = (DashboardButton) rootView.findViewWithTag(bucketId);
                for (DashboardButton button : bucketButtons) {
                    button.setChecked(bucketButton == button);
                }
            }

            GalleryDetailsFragment detailsFragment;
            detailsFragment = (GalleryDetailsFragment) getFragmentManager().findFragmentById(R.id.gallery_details2);
            if (detailsFragment == null || detailsFragment.getBucketId() != bucketId) {
                detailsFragment = GalleryDetailsFragment.newInstance("gallery", bucketId, twoPane);
                FragmentTransaction ft;

                ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.gallery_details2, detailsFragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivityGalleryDetails.class);
            intent.putExtra("type", "gallery");

            DashboardButton bucketButton = (DashboardButton) rootView.findViewWithTag(bucketId);
            if (bucketButton != null) {
                intent.putExtra("bucket", bucketButton.getText());
            }

            intent.putExtra("bucket_id", bucketId);
            startActivity(intent);
        }
    }

    /**
     * Id, display name and cover image id of one folder, taken from the MediaStore row that first
     * introduced it.
     */
    public class Bucket {
        public int id;
        public String name;
        public int imageId;

        public Bucket(int id, String name, int imageId) {
            this.id = id;
            this.name = name;
            this.imageId = imageId;
        }
    }
}
