/*
 * Chooses and configures the fragment shown for each print source, and gives its subclasses shared
 * helpers. newInstance maps a type string to a fragment class and stores the type, the tablet flag
 * and, for some cloud services, a service name as arguments; getType and isTablet read these back,
 * so a fragment made without newInstance has no arguments to read. onActivityCreated then sets the
 * host activity's contextType from the same type.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.AccountListAdapter;
import com.torrofen.printservice.ContextType;
import com.happy2print.premium.R;

import java.util.List;

public class SourceFragment extends Fragment {
	
	private BaseActivity activity;
	
	public static SourceFragment newInstance(String type, boolean isTablet) {
		Bundle args = new Bundle();
		args.putString("type", type);
		args.putBoolean("is_tablet", isTablet);
		SourceFragment fragment;
		// Types share classes: calendar and call_log both use DateRangeFragment, gallery and
		// fb_albums both use GalleryFragment, and several types use CloudStorageFragment, with the
		// service argument set for box, dropbox, skydrive and adobe; skydrive, for example, gets
		// service onedrive.
		if ("gallery".equals(type)) {
			fragment = new GalleryFragment();
			args.putString("type", "gallery");
		} else if ("files".equals(type)) {
			fragment = new FilesFragment();
		} else if ("web_pages".equals(type)) {
			fragment = new WebFragment();
		} else if ("messages".equals(type)) {
			fragment = new MessagesFragment();
		} else if ("contacts".equals(type)) {
			fragment = new ContactsFragment();
		} else if ("gmail".equals(type)) {
			fragment = new EmailListFragment2();
		} else if ("emails".equals(type)) {
			fragment = new EmailListFragment();
		} else if ("calendar".equals(type)) {
			fragment = new DateRangeFragment();
		} else if ("call_log".equals(type)) {
			fragment = new DateRangeFragment();
		} else if ("google_docs".equals(type)) {
			fragment = new CloudStorageFragment2();
		} else if ("fb_albums".equals(type)) {
			fragment = new GalleryFragment();
			args.putString("type", "fb_albums");
		} else if ("box".equals(type)) {
			fragment = new CloudStorageFragment();
			args.putString("service", "box");
		} else if ("dropbox".equals(type)) {
			fragment = new CloudStorageFragment();
			args.putString("service", "dropbox");
		} else if ("sugarsync".equals(type)) {
			fragment = new SugarSyncFragment();
		} else if ("skydrive".equals(type)) {
			fragment = new CloudStorageFragment();
			args.putString("service", "onedrive");
		} else if ("evernote".equals(type)) {
			fragment = new EvernoteFragment();
		} else if ("adobe".equals(type)) {
			fragment = new CloudStorageFragment();
			args.putString("service", "adobe");
		} else if ("spot_sign_in".equals(type)) {
			fragment = new CloudStorageFragment();
		} else if ("spot_share".equals(type)) {
			fragment = new EvernoteFragment();
		} else if ("spot_print_job".equals(type)) {
			fragment = new CloudStorageFragment();
		} else {
			// Any unknown type, including null, falls back to the about screen.
			fragment = new AboutFragment();
		}
		fragment.setArguments(args);

		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String type = getType();
		// The host must be a BaseActivity, because the cast throws otherwise.
		activity = (BaseActivity)getActivity();
		// File sources map to FILES, photo sources map to IMAGES and every other type maps to
		// DEFAULT.
		if ("files".equals(type) || 
				"google_docs".equals(type) ||
				"box".equals(type) ||
				"dropbox".equals(type) ||
				"sugarsync".equals(type) ||
				"skydrive".equals(type) ||
				"evernote".equals(type) ||
				"adobe".equals(type)) {
			
			
			
			activity.contextType = ContextType.FILES;
		} else if ("gallery".equals(type) ||
				"fb_albums".equals(type)) {
			
			
			activity.contextType = ContextType.IMAGES;
		} else {
			
			
			activity.contextType = ContextType.DEFAULT;
		}
	}
	
	public String getType() {
		return getArguments().getString("type");
	}
	
	public boolean isTablet() {
		return getArguments().getBoolean("is_tablet");
	}
	
	/**
	 * Does nothing here; subclasses can override it to reload their content.
	 */
	public void refresh() {
		
	}
	
	public interface OnAccountSelectedListener {
		
		public void onAccountSelected(String name);
		
	}
	
	/**
	 * Uses the activity saved in onActivityCreated, so it must be called after that. An extra
	 * entry for adding an account is appended last; choosing that index opens the system
	 * add-account settings through a chooser, and any other index passes the account name to the
	 * listener. The dialog closes after either choice.
	 */
	protected void showAccountPicker(final OnAccountSelectedListener listener) {
		final List<String> accounts = PrintHand.getGoogleAccounts();
		accounts.add(getString(R.string.button_add_account));
		final AccountListAdapter adapter = new AccountListAdapter(activity, accounts);
		new AlertDialog.Builder(activity)
	        .setTitle(getResources().getString(R.string.label_accounts))
	        .setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
	
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	if (which == accounts.size() - 1) {
	            		activity.startActivity(Intent.createChooser(new Intent("android.settings.ADD_ACCOUNT_SETTINGS"), getString(R.string.error_open_add_account)));
					} else {
						listener.onAccountSelected(accounts.get(which));
					}
	            	dialog.dismiss();
	            }
	            
	        })
	        .show();
		
	}

}
