/*
 * Installs one library off the UI thread, then handles the outcome on the UI thread. execute
 * takes, in order, the row, the library key, its LibraryInfo and a Boolean alternative flag;
 * installInBackground stores them in fields that handleResult reads later.
 * LibrariesAdapter.install does the work. For keys containing k2render the native library is then
 * loaded as a check, and if the first attempt fails to load, the user is asked whether to retry,
 * which starts a new task with alternative set.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.widget.LibrariesAdapter.LibInstallResult;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhandutils.StorageUtils;
import com.happy2print.premium.R;

import java.io.File;

class LibInstallTask extends AsyncTask {
	
	/**
	 * Supplies the platform-specific flag for install; item is only passed on when the task is
	 * retried.
	 */
	final LibraryInfo info;
	
	final LibrariesAdapter adapter;
	LibraryRowView row;
	String libName;
	LibraryInfo item;
	Boolean alternative;
	
	LibInstallTask(LibrariesAdapter adapter, final LibraryInfo info) {
		this.adapter = adapter;
		this.info = info;
	}

	@Override
	protected Object doInBackground(Object... params) {
		return installInBackground(params);
	}
	
	@Override
	protected void onPostExecute (Object result) {
		handleResult((LibInstallResult) result);
	}
	
	protected LibInstallResult installInBackground(Object... params) {
		row = (LibraryRowView) params[0];
	    libName = (String) params[1];
	    item = (LibraryInfo) params[2];
		alternative = (Boolean) params[3];
		LibInstallResult result = LibInstallResult.RES_OK;
		
		// Without a network the no-internet dialog is shown and the result stays RES_OK, so
		// handleResult does nothing.
		if (PrintUtils.hasActiveNetwork(adapter.activity)) {
			try {
				// install catches and reports its own exceptions, so the k2render check below
				// still runs after a failed install.
				adapter.install(row, libName, info.isPlatformSpecific(), alternative);
				if (libName.contains("k2render")) {
					File libDir = StorageUtils.getPhoneDir(adapter.activity, "lib_k2render");
					File renderlib = new File(libDir, "libk2renderJNI.so");
					if (!renderlib.exists()) {
						result = LibInstallResult.RES_ERROR;
					} else {
						try {
							// Loading the file tests whether it is usable; a link error here
							// selects the retry path.
							System.load(renderlib.getAbsolutePath());
						} catch (UnsatisfiedLinkError e) {
							// A second failure, with alternative already set, is final and no
							// further retry is offered.
							if (alternative){
								result = LibInstallResult.RES_ERROR;
								CrashReporter.report(
										new UnsatisfiedLinkError("Alternative k2render install failed (lib menu)"), 
										"Alternative k2render install failed (lib menu)");
							} else {
								result = LibInstallResult.RES_ALTNEEDED;
							}
						}
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				result = LibInstallResult.RES_ERROR;
			}
		} else {
			adapter.showNoInternetDialog();		
		}
		return result;
	}
	
	protected void handleResult(LibInstallResult result) {			
		switch (result) {
			case RES_ALTNEEDED:
				LayoutInflater inflater = (LayoutInflater)adapter.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.install_libs_dialog,  null);
				RadioGroup chooser = (RadioGroup)layout.findViewById(R.id.choose_libs);
				TextView message_text = (TextView)layout.findViewById(R.id.install_message);
				message_text.setText(R.string.dialog_install_alternative_render);
				chooser.setVisibility(View.GONE);
				AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);				
				builder.setView(layout)
				.setIcon(R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_user_action_title)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {	
						// The retry reuses the same row, key and item but passes alternative as
						// true.
						new LibInstallTask(adapter, info)
							.execute(row, libName, item, Boolean.valueOf(true));
						
					}
				})			
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {						
				    public void onClick(DialogInterface dialog, int id) {
				         dialog.cancel();	
				    }
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				break;
				
			case RES_ERROR:
				// Removes files left by the failed install; the error message appears only for the
				// alternative attempt.
				adapter.uninstall(row, libName);
				if (alternative) {
					adapter.activity.runOnUiThread(new Runnable() {
						public void run() {
							adapter.activity.showErrorRes(R.string.error_cant_install_render_library);
						}
					});
				}
				break;
				
			case RES_OK:
				break;
		}		
	}
}
