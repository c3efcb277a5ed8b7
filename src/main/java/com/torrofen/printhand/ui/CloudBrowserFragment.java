/*
 * Base list fragment for browsing a cloud provider's files. newInstance picks CloudSearchFragment
 * for action 1 and CloudSearchListFragment otherwise, and stores type, authorisation, tablet flag
 * and service name as arguments. onCreate reads those arguments to build the CloudProvider and
 * start at its root. The item list, folder stack and current folder are kept across recreation
 * through the saved-instance bundle. Clicking a row goes up for icon type 9, enters a folder for
 * icon type 0, and otherwise downloads the file into the cache directory and opens a preview
 * activity chosen by file kind; subclasses supply loadDirectory and goUp.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torrofen.cloudapi.CloudProvider;
import com.torrofen.cloudapi.callback.ProgressCallback;
import com.torrofen.cloudapi.callback.Result;
import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.torrofen.printhand.FileEntry;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.CloudClientFactory;
import com.torrofen.printhand.services.SettingsDefaults;
import com.torrofen.printhand.ui.widget.TitledFileRowView;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class CloudBrowserFragment extends ListFragment {
	
	protected BaseActivity activity;
	protected boolean tablet;
	/**
	 * Document type taken from the arguments and passed unchanged to the preview activity as the
	 * "type" extra.
	 */
	private String type;
	/**
	 * Built in onCreate; listing and download requests go through it, and onDestroy cancels its
	 * pending requests.
	 */
	protected CloudProvider provider;
	/**
	 * Rows currently shown; onListItemClick indexes it by list position, so it must be the same
	 * list the adapter shows.
	 */
	protected ArrayList<FileEntry> items;
	/**
	 * Stack of visited folders, saved and restored with the instance state; subclasses push and
	 * pop it.
	 */
	protected ArrayList<FileEntry> folders;
	protected FileEntry currentDir;
	
	public static CloudBrowserFragment newInstance(int action, boolean authorised, String service, boolean isTablet, String type) {
		CloudBrowserFragment fragment;
		// Any action other than 1 falls to the default and gets CloudSearchListFragment.
		switch (action) {
		case 1:
			fragment = new CloudSearchFragment();
			break;
		default:
			fragment = new CloudSearchListFragment();
			break;
		}
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("authorised", authorised);
		args.putBoolean("is_tablet", isTablet);
		args.putString("service", service);
		fragment.setArguments(args);
		return fragment;
	}
	
	protected boolean isAuthorized() {
		// Reads the arguments set by newInstance.
		return getArguments().getBoolean("authorised");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		Bundle args = getArguments();
		type = args.getString("type");
		String service = args.getString("service");
		// The service name chooses both the provider and its configuration.
		provider = CloudProvider.create(service, CloudClientFactory.getServiceConfig(service), activity);
		currentDir = new FileEntry(provider.getRoot());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restored values replace the ones set in onCreate, including the root currentDir.
		if (savedInstanceState != null) {
			items = savedInstanceState.getParcelableArrayList("file_list");
			folders = savedInstanceState.getParcelableArrayList("folders_list");
			currentDir = savedInstanceState.getParcelable("current_dir");
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("file_list", items);
		savedInstanceState.putParcelableArrayList("folders_list", folders);
		savedInstanceState.putParcelable("current_dir", currentDir);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		provider.cancelPending();
	}
	
	/**
	 * Toggles the activity's R.id.scanning view; it does nothing when the fragment is detached,
	 * the activity is finishing or the layout lacks that view.
	 */
	protected void showScanning(boolean visible) {
		Activity activity = getActivity();
		if (activity != null && !activity.isFinishing()) {
			View view = activity.findViewById(R.id.scanning);
			if (view != null) {
				view.setVisibility(visible?View.VISIBLE:View.GONE);
			}
		}
	}

	protected boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	/**
	 * Does nothing here; subclasses override it, with load true meaning fetch a fresh listing.
	 */
	protected void loadDirectory(boolean load) {
	}

	@Override
	public void onListItemClick(final ListView l, View v, final int position, long id) {
		final FileEntry entry = items.get(position);
		// Icon type 9 marks the ".." row and 0 marks a folder; every other type is opened as a
		// file.
		if (entry.iconType == 9) {
			goUp();
		} else if (entry.iconType == 0) {
			currentDir = entry;
			loadDirectory(true);
		} else {
			openItem(entry);
		}
	}

	/**
	 * Shows a cancelable progress dialog whose cancel aborts the provider's pending requests, then
	 * downloads the entry's cloud file into the cache directory.
	 */
	private void openItem(final FileEntry entry) {
		final BaseActivity activity = (BaseActivity) getActivity();

		activity.showCancelableProgress(new BaseActivity.CancelCallback() {

			@Override
			public void onCancel() {
				provider.cancelPending();
			}

		});

		// Only the last segment of the title becomes the cache file name; for example a title
		// "a/b.pdf" is saved as "b.pdf".
		final File file = new File(StorageUtils.getCacheDir(activity, false, true), new File(entry.title).getName());

		provider.download(entry.cloudFile, file, new ProgressCallback() {

			@Override
			public void onResult(Result result) {
				// The dialog is dismissed on every result, but a preview starts only on Result.OK.
				activity.dismissProgress();
				if (result == Result.OK) {
					Intent intent_result = new Intent();
					// Checked in order: icon type 2 opens the image preview; a name ending in
					// ".pdf" in any case opens the PDF preview when that setting is on; then
					// PreviewV2 with the file URI and print action when enabled; otherwise the
					// plain file preview.
					if (entry.iconType == 2) {
						intent_result.setClass(activity, ActivityPreviewImages.class);
					} else if (SettingsDefaults.isPdfPreviewEnabled()
							&& entry.title.toLowerCase().endsWith(".pdf")) {
						intent_result.setClass(activity, ActivityPreviewFilesPDF.class);
					} else if (PrintHand.usePreviewV2) {
						intent_result.setAction("com.torrofen.printhand.action.printobject");
						intent_result.setData(Uri.fromFile(file));
						intent_result.setClass(activity, ActivityPreviewV2.class);
					} else {
						intent_result.setClass(activity, ActivityPreviewFiles.class);
					}
					// Built from the account name, " File " and the url up to and including its
					// last '/'; for example url "/Docs/a.pdf" ends in "File /Docs/", and a url
					// with no '/' adds nothing.
					intent_result.putExtra("doc_type", provider.getAccountName() + " File " + entry.url.substring(0, entry.url.lastIndexOf('/') + 1));
					intent_result.putExtra("doc_title", entry.title);
					intent_result.putExtra("path", file.getAbsolutePath());
					intent_result.putExtra("type", type);
					startActivity(intent_result);
				}
			}

			@Override
			public void onProgress(int progress) {
				activity.setProgressPercent(progress);
			}

			@Override
			public void onError(com.torrofen.cloudapi.callback.Error status, CloudException e) {
				activity.dismissProgress();
				activity.showErrorDialog(getResources().getString(R.string.error_cloud_service, provider.getAccountName()), e.getMessage());

				// An auth failure also logs the provider out and puts the parent fragment back
				// into the signed-out state.
				if (e instanceof CloudAuthException) {
					provider.logout();
					((CloudStorageFragment) getParentFragment()).resetToSignedOut();
				}
			}
		});

	}

	/**
	 * Returning false leaves the back key unhandled unless a subclass overrides this.
	 */
	public boolean goUp() {
		return false;
	}
	
    /**
     * Adapter over a FileEntry list held by reference, so the rows follow that list.
     */
    protected static class FileListAdapter extends BaseAdapter {

        private Context context;
        private List<FileEntry> items;

        public FileListAdapter(Context context, List<FileEntry> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

		@Override
		public boolean isEnabled(int position) {
			// Rows with icon type 1 are disabled and cannot be clicked.
			return items.get(position).iconType != 1;
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	FileEntry e = items.get(position);
        	TitledFileRowView view = null;
        	
            // Recycles the row by resetting all four fields; the cast holds because this adapter
            // only ever creates TitledFileRowView rows.
            if (convertView == null) {
            	view = new TitledFileRowView(context, e.title, e.iconType, e.sizeInfo, e.extra);
            } else {
            	view = (TitledFileRowView) convertView;
            	view.setName(e.title);
            	view.setDescription(e.sizeInfo);
            	view.setType(e.iconType);
            	view.setTitle(e.extra);
            }
            
            return view;
        }

    }

}
