/*
 * Lists the non-hidden libraries known to LibraryManager and installs or removes one when it is
 * tapped. Installs report through InstallCallback, which tries System.load on k2render after a
 * successful install. If that load fails, the library is removed and an alternative build is
 * offered through InstallRendererDialogFragment; accepting calls onConfirmed, which installs that
 * build. A second load failure, with the alternative flag set, is reported through CrashReporter
 * and shown as an error, so each chain makes at most two load attempts.
 */
package com.torrofen.printhand.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.services.LibraryManager;
import com.torrofen.printhand.ui.dialog.InstallRendererDialogFragment;
import com.torrofen.printhand.ui.dialog.NoInternetDialog;
import com.torrofen.printhand.ui.widget.LibraryListAdapter;
import com.torrofen.printhand.util.LibraryItem;
import com.torrofen.printhandutils.DeviceInfo;
import com.torrofen.printhandutils.LibPackDownloader;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RenderLibraryFragment extends SettingsDetailsFragment implements InstallRendererDialogFragment.ConfirmListener {

    private ListView listView;
    private LibraryListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the same fragment instance when the activity is recreated, so a running install's
        // callback can still reach it through its WeakReference.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
        listView = (ListView) view;
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LibraryManager libraryManager = new LibraryManager(getActivity());
        List<LibraryItem> libraryItems = libraryManager.getLibraries();
        List<LibraryItem> filteredLibraries = new ArrayList<>();
        // Hidden libraries stay out of the shown list but remain in LibraryManager; onConfirmed
        // searches the full list.
        for (LibraryItem libraryItem : libraryItems) {
            if (!libraryItem.isHidden()) {
                filteredLibraries.add(libraryItem);
            }
        }

        adapter = new LibraryListAdapter(getActivity(), filteredLibraries, new LibraryListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(LibraryItem item) {
                RenderLibraryFragment.this.onLibraryClicked(item);
            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Tapping an installed library removes it through installLibraryWithProgress. Tapping one not
     * yet installed starts a normal, non-alternative install.
     */
    private void onLibraryClicked(LibraryItem item) {
        if (item.isInstalled()) {
            installLibraryWithProgress(item);
        } else {
            installLibrary(item, false);
        }
    }

    /**
     * @param alternative - install the alternative build of the library
     */
    private void installLibrary(LibraryItem item, boolean alternative) {
        BaseActivity baseActivity = (BaseActivity) getActivity();

        // A missing network blocks only libraries that must be downloaded; items available offline
        // install regardless.
        if (!item.isAvailableOffline() && !DeviceInfo.isNetworkAvailable(baseActivity)) {
            showNoConnectionDialog();
        } else {
            // The alternative flag goes both to the install and to the callback, which later hands
            // it to loadNativeLibrary to choose between offering the alternative build and
            // reporting failure.
            final InstallCallback callback = new InstallCallback(this, item, alternative);
            new LibraryManager(baseActivity).install(item, alternative, callback);
        }
    }

    /**
     * Despite its name, this removes the library, showing progress while LibraryManager works. On
     * completion the list is refreshed on the UI thread. A non-null result means failure and is
     * shown with its message when there is one, or else as a generic internal error.
     */
    private void installLibraryWithProgress(LibraryItem item) {
        BaseActivity activity = (BaseActivity) getActivity();
        new LibraryManager(activity).remove(item, new LibPackDownloader.DownloadListener() {
            @Override
            public void onStart() {
                activity.showProcessing();
            }

            @Override
            public void onProgress(int percent) {
                activity.setProgressPercent(percent);
            }

            @Override
            public void onComplete(LibPackDownloader.DownloadResult result) {
                activity.dismissProgress();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                if (result != null) {
                    String message = result.getMessage();
                    if (message != null) {
                        activity.showErrorWithText(R.string.error_internal, message);
                    } else {
                        activity.showErrorRes(R.string.error_internal);
                    }
                }
            }
        });
    }

    private void showAlternativeInstallDialog() {
        DialogFragment dialogFragment = InstallRendererDialogFragment.newInstance();
        // Setting this fragment as the dialog's target gives the dialog a route back to it;
        // onConfirmed is this fragment's side of the ConfirmListener contract.
        dialogFragment.setTargetFragment(this, 0);
        dialogFragment.show(getActivity().getSupportFragmentManager(), "alternativeInstallDialog"); // NON-NLS
    }

    private void showNoConnectionDialog() {
        NoInternetDialog dialog = NoInternetDialog.newInstance();
        dialog.show(getActivity().getSupportFragmentManager(), "noConnectionDialog"); // NON-NLS
    }

    /**
     * Runs once the alternative build is accepted. It finds the library named k2render in the
     * full, unfiltered list and installs it with alternative set, so a further load failure ends
     * in an error instead of another offer.
     */
    @Override
    public void onConfirmed() {
        LibraryManager libraryManager = new LibraryManager(getActivity());
        List<LibraryItem> libraryItems = libraryManager.getLibraries();
        LibraryItem item = null;
        for (LibraryItem libraryItem : libraryItems) {
            if ("k2render".equals(libraryItem.getName())) {
                item = libraryItem;
                break;
            }
        }
        installLibrary(item, true);
    }

    /**
     * Holds the fragment only through a WeakReference, so a running download does not keep a
     * destroyed fragment alive. Every callback returns early when the fragment is gone or its
     * activity is missing or finishing. The reinstall field carries the alternative flag from
     * installLibrary.
     */
    private static class InstallCallback implements LibPackDownloader.DownloadListener {

        private WeakReference<RenderLibraryFragment> fragmentRef;
        private LibraryItem library;
        private boolean reinstall;

        InstallCallback(RenderLibraryFragment fragment, LibraryItem library, boolean reinstall)  {
            this.fragmentRef = new WeakReference<RenderLibraryFragment>(fragment);
            this.library = library;
            this.reinstall = reinstall;
        }

        @Override
        public void onStart() {
            RenderLibraryFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing()) return;
            activity.showProcessing();
        }

        @Override
        public void onProgress(int percent) {
            RenderLibraryFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing()) return;
            activity.setProgressPercent(percent);
        }

        @Override
        public void onComplete(LibPackDownloader.DownloadResult result) {
            final RenderLibraryFragment fragment = fragmentRef.get();
            if (fragment == null) return;
            final BaseActivity activity = (BaseActivity) fragment.getActivity();
            if (activity == null || activity.isFinishing()) return;
            activity.dismissProgress();
            // A non-null result means the install failed: its message is shown when present, or
            // else a generic internal error. A null result means success.
            if (result != null) {
                String message = result.getMessage();
                if (message != null) {
                    activity.showErrorWithText(R.string.error_internal, message);
                } else {
                    activity.showErrorRes(R.string.error_internal);
                }
            } else {
                // Posting to the UI thread lets the adapter refresh run correctly on whichever
                // thread delivers onComplete.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.adapter.notifyDataSetChanged();
                    }
                });
                // Only the render library is loaded into the process after install; for other
                // libraries the list refresh is all that happens.
                if ("k2render".equals(library.getName())) {
                    fragment.loadNativeLibrary(library, reinstall);
                }
            }
        }

    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private void loadNativeLibrary(LibraryItem library, boolean alternative) {
        // The file is expected under the lib_k2render phone directory, with the file name the
        // LibraryItem reports.
        File filesDir = StorageUtils.getPhoneDir(getActivity(), "lib_k2render");
        File library2 = new File(filesDir, library.getFileName());
        try {
            // An UnsatisfiedLinkError here starts the remove-and-retry path instead of leaving a
            // library that cannot load marked as installed.
            System.load(library2.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            retryInstallLibrary(library, alternative);
        }
    }

    /**
     * Called when the installed library can't be loaded.
     * When done, reports the failure if the alternative build was used, otherwise offers to install it.
     */
    private void retryInstallLibrary(LibraryItem library, final boolean alternative) {
        // The activity is captured once here and used after removal ends, whereas InstallCallback
        // fetches it again on every call.
        final BaseActivity activity = (BaseActivity) getActivity();
        LibraryManager libraryManager = new LibraryManager(getActivity());
        libraryManager.remove(library, new LibPackDownloader.DownloadListener() {
            @Override
            public void onStart() {
                activity.showProcessing();
            }

            @Override
            public void onProgress(int percent) {
                activity.setProgressPercent(percent);
            }

            @Override
            public void onComplete(LibPackDownloader.DownloadResult result) {
                // The library is already removed when either branch below runs, so the refreshed
                // list no longer shows it as installed.
                activity.dismissProgress();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                if (alternative) {
                    String message = "Alternative k2render install failed (lib menu)";
                    CrashReporter.report(new UnsatisfiedLinkError(message), message);
                    activity.showErrorRes(R.string.error_cant_install_render_library);
                } else {
                    showAlternativeInstallDialog();
                }
            }
        });
    }

}
