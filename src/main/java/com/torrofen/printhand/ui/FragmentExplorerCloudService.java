/*
 * Base list fragment for browsing one cloud account's files. createFragment picks the search or
 * device subclass from searchMode and stores type, authorisation, tablet flag and service name as
 * arguments, which y0 reads back to build the CloudAccount and start at its root. Clicking a row
 * enters a folder and calls reloadContent, steps back, or downloads the file into the external
 * cache and opens a preview by file type. The item and folder lists and the current directory are
 * saved in U0 and restored in s0; reloadContent and handleBackPressed are empty defaults that
 * subclasses can override.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import cloud.CloudAccount;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.ui.widget.FileItemView;
import com.happy2print.premium.R;

import cloudtask.CloudResult;
import cloudtask.DownloadCallback;
import cloudtask.DownloadStatus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import model.CloudFileItem;

public abstract class FragmentExplorerCloudService extends ListFragment{
	
	protected ProgressActivity activity;
	protected boolean selectionEnabled;
	protected ArrayList<CloudFileItem> folders;
	protected ArrayList<CloudFileItem> items;
	protected CloudFileItem currentDir;
	private String type;
	protected CloudAccount cloudAccount;
	
	
	/**
	 * searchMode 1 gives a FragmentExplorerSearchCloudService; any other value, 0 included, gives
	 * a FragmentExplorerDeviceCloudService.
	 */
	public static FragmentExplorerCloudService createFragment(int searchMode, boolean isLoggedIn, String cloudServiceName, boolean isTablet, String type){
		
		FragmentExplorerCloudService explorer;
		
		switch (searchMode) {

		case 1:
			explorer = new FragmentExplorerSearchCloudService();
			break;

		default:
			explorer = new FragmentExplorerDeviceCloudService();
			break;

		}
		
		Bundle args = new Bundle();
		
		args.putString("type", type);
		args.putBoolean("authorised", isLoggedIn);
		args.putBoolean("is_tablet", isTablet);
		args.putString("service", cloudServiceName);
		
		explorer.L1(args);
		return explorer;	
	}
	
	private void cancelDownload() {
		cloudAccount.cancel();
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first. A separator is appended to
	 * the base so a sibling sharing its prefix fails: base "/cache" accepts "/cache/a.pdf" but
	 * rejects "/cache2/a.pdf". An IOException counts as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

    private void downloadAndPreview(CloudFileItem fileItem) {

        final ProgressActivity progress = (ProgressActivity) o();
        // The cache directory can be null; the file then resolves against the working directory
        // and the containment check uses "." as its base.
        final File cacheDir = D1().getExternalCacheDir();
        final File localFile = new File(cacheDir, fileItem.name);
        // A file name that resolves outside the cache directory gets an error message and no
        // download.
        if (!isInsideDirectory(cacheDir != null ? cacheDir : new File("."), localFile)) {
            progress.showMessage(Y(R.string._error, cloudAccount.getName()));
            return;
        }
        // A random id ties together the show, update and hide calls for this progress display;
        // cancelling it cancels the account's transfer.
        final String taskId = UUID.randomUUID().toString();

        progress.showProgress(taskId, X(R.string.processing), () -> cancelDownload());

        cloudAccount.download(fileItem.path, localFile, new DownloadCallback() {
            @Override
            public void onError(CloudResult cloudResult, CloudException exception) {
                progress.hideProgress(taskId);
                progress.showMessage(Y(R.string._error, cloudAccount.getName()) + "\n\n" + exception.getMessage());
                // An authentication failure logs the account out and calls showLoggedOut on the
                // fragment from J(), which must be a FragmentDetailsCloudService.
                if (exception instanceof CloudAuthException) {
                    cloudAccount.logout();
                    ((FragmentDetailsCloudService) J()).showLoggedOut();
                }
            }

            @Override
            public void onFinish(DownloadStatus downloadStatus) {
                progress.hideProgress(taskId);
                // Only a successful download opens a preview; other statuses just hide the
                // progress. Type 2 opens the image preview, 6 the text preview, any other type the
                // generic file preview.
                if (downloadStatus == DownloadStatus.OK) {
                    Uri localFileUri = Uri.fromFile(localFile);
                    if (fileItem.type == 2) {
                        ActivityPreviewImages.startImagePreview(D1(), type, localFileUri);
                    } else if (fileItem.type == 6) {
                        ActivityPreviewText.startTextPreview(D1(), type, localFileUri);
                    } else {
                        ActivityPreviewFiles.startFilePreview(D1(), type, localFileUri);
                    }
                }
            }

            @Override
            public void onProgress(int percents) {
                progress.updateProgress(taskId, Y(R.string.processing_, percents));
            }
        });
    }

	@Override
	public void D0() {
		super.D0();
        // Cancels any account transfer still running.
        cloudAccount.cancel();
	}
	
	@Override
	public void U0(Bundle outState) {
		super.U0(outState);
		outState.putParcelableArrayList("file_list", items);
		outState.putParcelableArrayList("folders_list", folders);
		outState.putParcelable("current_dir", currentDir);
	}

	@Override
	public void c2(ListView lv, View v, int position, long id) {
		// The row position indexes items directly. Type 9 steps back, type 0 becomes currentDir
		// and reloads, and every other type is downloaded and previewed.
		final CloudFileItem item = items.get(position);
		if (item.type == 9) {
			handleBackPressed();
		} else if (item.type != 0) {
			 downloadAndPreview(item);
		} else {
			currentDir = item;
			reloadContent(true);
		}
	}
	
	/**
	 * Empty here; subclasses can override it to load currentDir.
	 */
	protected void reloadContent(boolean newReq) {
		
	}
	
	protected boolean isAuthorised() {
		return t().getBoolean("authorised");
	}
	
	protected boolean isTablet() {
		return t().getBoolean("is_tablet");
	}
	
	/**
	 * By default the back press is reported as not handled.
	 */
	public boolean handleBackPressed(){
		return false;
	}
	
	protected void setScanning(boolean scanning) {
		Activity activity = o();
		// Does nothing without a live activity or when it has no scanning view.
		if ((activity != null) && !activity.isFinishing()) {
			View progress = activity.findViewById(R.id.scanning);
			if (progress != null) {
				progress.setVisibility(scanning ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	@Override
	public void s0(Bundle savedInstanceState) {
		super.s0(savedInstanceState);
		
		// Restores what U0 saved, replacing the root directory set in y0.
		if (savedInstanceState != null) {
			items = savedInstanceState.getParcelableArrayList("file_list");
			folders = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getParcelable("current_dir");
		}
	}
	
	@Override
	public void y0(Bundle savedInstanceState) {
		super.y0(savedInstanceState);
		activity = (ProgressActivity) o();
		Bundle bundle = t();
		this.type = bundle.getString("type");
		cloudAccount = CloudAccount.forService(bundle.getString("service"), activity);
		// Browsing starts at the account's root.
		currentDir = new CloudFileItem(cloudAccount.getRoot());
	}
	
	protected static class FileListAdapter extends BaseAdapter {

		private List<CloudFileItem> items;

		private Context context;

		public FileListAdapter(Context context, List<CloudFileItem> items) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			// The id is simply the position.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			CloudFileItem item = items.get(position);
			FileItemView view;

			// A recycled view has all four fields reset, so nothing from its previous row remains.
			if (convertView == null) {
				view = new FileItemView(context, item.name, item.type, item.description, item.title);
			} else {
				view = (FileItemView) convertView;
				view.setName(item.name);
                view.setDescription(item.description);
				view.setType(item.type);
                view.setTitle(item.title);
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {

			CloudFileItem item = items.get(position);

			// Rows of type 1 cannot be clicked; all others can.
			switch (item.type) {

			case 1:
				return false;
			default:
				return true;
			}

		}

	}
}
