/*
 * Finishes a directory load on the UI thread. It records the loaded folder in the breadcrumb stack
 * and rebuilds the caption, binds a new adapter over fileList, and hides the scanning indicator.
 * It then re-enables reload and shows any pending error once before clearing it.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.widget.TextView;

import com.happy2print.premium.R;
import com.torrofen.printhand.FileEntry;

class UiUpdater implements Runnable {

    final DirectoryLoader loader;
    final Activity activity;

    UiUpdater(DirectoryLoader loader, Activity activity) {
        this.loader = loader;
        this.activity = activity;
    }

    public void run() {
        // The folder is pushed here, on the UI thread, and only if it is not already last, so
        // reloading the same folder does not repeat it in the breadcrumb.
        if (loader.forward && !"/contents".equals(FileBrowserFragment2.currentDir)
                && !FileBrowserFragment2.currentDir.equals(FileBrowserFragment2.rootDir)
                && !loader.fragment.folderList.get(loader.fragment.folderList.size() - 1).url.equals(FileBrowserFragment2.currentDir)) {
            loader.fragment.folderList.add(new FileEntry(FileBrowserFragment2.currentDir, loader.fragment.currentDirName, 0));
        }
        // The caption joins all breadcrumb titles with no separator, so "/" and "Docs" give
        // "/Docs". It is skipped if the view is absent.
        TextView caption = (TextView) activity.findViewById(R.id.files_caption_device);
        if (caption != null) {
            String capt = "";
            for (int i = 0; i < loader.fragment.folderList.size(); i++) {
                capt = capt + loader.fragment.folderList.get(i).title;
            }
            caption.setText(capt);
        }

        FileBrowserFragment2.FileListAdapter adapter = new FileBrowserFragment2.FileListAdapter(loader.fragment.getActivity(), loader.fragment.fileList);
        loader.fragment.setListAdapter(adapter);
        loader.fragment.setScanningVisible(false);
        if (loader.parentFragment != null) {
            loader.parentFragment.setReloadEnabled(true);
        }

        // A null message shows the resource alone, and a non-null one is shown with it. Resetting
        // the fields afterwards stops the same error from showing again on the next load.
        if(loader.fragment.hasError){
            if (loader.fragment.errorMessage == null) {
                loader.fragment.activity.showErrorRes(loader.fragment.errorResId);
            } else {
                loader.fragment.activity.showErrorWithText(loader.fragment.errorResId, loader.fragment.errorMessage);
            }
            loader.fragment.hasError = false;
            loader.fragment.errorResId = 0;
            loader.fragment.errorMessage = null;
        }

    }

}
