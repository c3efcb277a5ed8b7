/*
 * Lists installable libraries as LibraryRowView rows and installs, checks and removes them. Each
 * library has a pipe-separated key: the first field names its storage directory and an optional
 * third field names a marker file. Keys that begin with SANE| put a scan backend name before these
 * fields. A row's manage button either starts a LibInstallTask, which calls install on a worker
 * thread, or calls uninstall directly.
 */
package com.torrofen.printhand.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.CrashReporter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.StorageUtils;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.core.backends.SaneLib;
import com.happy2print.premium.R;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class LibrariesAdapter extends BaseAdapter {

	private List<LibraryInfo> items;
	BaseActivity activity;
	
	/**
	 * Written by install on the worker thread and read in the runnable it posts; cleared at the
	 * start of each install.
	 */
	private String lastError;
	
	enum LibInstallResult {
		RES_OK,
		RES_ALTNEEDED,
		RES_ERROR,
	}
	
	public LibrariesAdapter(BaseActivity activity, List<LibraryInfo> items) {
		this.activity = activity;
		this.items = items;
	}
	
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row is rebound, refreshing its name, size and installed state from the current
	 * item.
	 */
	public View getView(final int position, View v, ViewGroup parent) {
	    final LibraryInfo info = items.get(position);
	    final String spec = info.getKey();
		LibraryRowView view = null;
		if (v == null) {
			view = new LibraryRowView(activity, info, isInstalled(spec));
		} else {
			view = (LibraryRowView) v;
			view.setName(info.getTitle());
			// The size label uses the installed flag held in LibraryInfo, while setInstalled uses
			// the check on disk.
			view.setSize(info.getSize(), info.isInstalled());
			view.setInstalled(isInstalled(spec));
		}

		
		final LibraryRowView row = view; 

		
		// Set again on every bind, so the click acts on this position's key and row.
		view.setOnManageButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isInstalled(spec)) {
					new LibInstallTask(LibrariesAdapter.this, info)
						.execute(row, spec, info, Boolean.valueOf(false));
				} else {
					uninstall(row, spec);
				}
			}
		});
		
		return view;
	}
	
	/**
	 * For SANE|abc|lib_x the search from index 5 finds the pipe at index 8, so the result is
	 * lib_x.
	 */
	private static String stripSaneHeader(String spec) {		
		return spec.substring(spec.indexOf("|", 5) + 1);
	}
	
	/**
	 * substring throws on keys shorter than five characters, so every key needs at least that
	 * length.
	 */
	private boolean isInstalled(String spec) {

		if (spec.substring(0, 5).equals("SANE|")) {
			spec = stripSaneHeader(spec);
		}		
		
		String[] tokens = spec.split("\\|");
		if (tokens[0].equals("lib_extra_fonts")) {
			return isExtraFontsInstalled();
		}

		File datadir = StorageUtils.getPhoneDir(activity, tokens[0]);
		// With a marker, lib_x|a|m.so counts as installed only when m.so exists in the phone
		// directory; otherwise the sdcard directory must hold at least one entry.
		if (tokens.length > 2 && tokens[2].length() > 0) {
			return new File(datadir, tokens[2]).exists();
		}

		File libdir = StorageUtils.getSdcardDir(activity, tokens[0]);
		if (!libdir.exists() || !libdir.isDirectory()) {
			return false;
		}
		
		File[] files = libdir.listFiles();
		if (files == null) {
			return false;
		}
		
		return files.length > 0;

	}
	
	/**
	 * A cached preference of 1.0.1 answers without touching the disk; otherwise the first token of
	 * .ver in the sdcard directory is compared, and a match is cached.
	 */
	private boolean isExtraFontsInstalled() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if ("1.0.1".equals(prefs.getString("lib_extra_fonts", ""))) return true;
		File libdir = StorageUtils.getSdcardDir(activity, "lib_extra_fonts");
		if (!libdir.exists() || libdir.listFiles().length == 0) return false;
		
		String ver = "";
		File vfile = new File(libdir, ".ver");
		try {
			if (vfile.exists()) {
				Scanner scanner = new Scanner(vfile);
				if (scanner.hasNext()) ver = scanner.next();
				scanner.close();
			} else {
				ver = "1.0.1";
				PrintWriter pw = new PrintWriter(vfile);
				pw.print(ver);
				pw.flush();
				pw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (!ver.equals("1.0.1")) return false;
		prefs.edit().putString("lib_extra_fonts", ver).commit();	
		return true;
	}

	/**
	 * Each existing directory is deleted and the row's installed flag is set from that deletion's
	 * result, so when both directories exist the sdcard result decides.
	 */
	final void uninstall(LibraryRowView row, String spec) {
		String[] tokens;
		if (spec.substring(0, 5).equals("SANE|")) {
			String name = spec.substring(5, spec.indexOf("|", 5));
			spec = stripSaneHeader(spec);
			SaneLib.disableBackends(PrintHand.getContext(), name);
		}
		tokens = spec.split("\\|");
		
		File datadir = StorageUtils.getPhoneDir(activity, tokens[0]);
		if (datadir.exists()) {
			boolean res = deleteRecursively(datadir);
			row.setInstalled(!res);
		}
		
		File libdir  = StorageUtils.getSdcardDir(activity, tokens[0]);
		if (libdir.exists()) {
			boolean res = deleteRecursively(libdir);
			row.setInstalled(!res);
		}
		
		// Clearing the cached version makes isExtraFontsInstalled go back to the disk check.
		if (spec.startsWith("lib_extra_fonts")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("lib_extra_fonts");
			editor.commit();
		}
	}

	/**
	 * Children are deleted first because delete removes only an empty directory; their results are
	 * ignored and only the top-level result is returned.
	 */
	private boolean deleteRecursively(File dir) {
		if (dir.isDirectory()) {
			for (File f : dir.listFiles()) {
				deleteRecursively(f);
			}
		}
		return dir.delete();
	}
	
	/**
	 * Runs on LibInstallTask's worker thread; exceptions are logged, reported and shown here,
	 * never passed to the caller.
	 */
	final void install(final LibraryRowView row, final String spec, final boolean platformSpecific, final boolean alternative) {
		activity.runOnUiThread(new Runnable() {

			public void run() {
				activity.showProgressMessage(activity.getResources().getString(R.string.label_processing));
			}
		});		
		
		lastError = null;
		try{
			if (spec.substring(0, 5).equals("SANE|")) {
				// For SANE|abc|lib_x, libName is abc|lib_x and backendName is abc.
				String libName = spec.substring(5, spec.length());
				String backendName = libName.substring(0, libName.indexOf("|"));
				SaneLib backend = SaneLib.findLib(PrintHand.getContext(), backendName);
				boolean res = PrintHand.printersManager.installScanBackend(backend, true, new PrintCallback() {
					
					public void onStart() {
						
					}
					
					public void onFinish(Result result) {
						
					}
					
					public void onProgress(int progress) {
						
					}
				});
				// A false result becomes an exception so it takes the same error path as other
				// failures.
				if (!res) {
					throw new Exception(activity.getString(R.string.msg_scan_lib_notinstalled));
				}
			} else {
				activity.installPackWithAbi(spec, platformSpecific, alternative);
			}				
		} catch (Exception e) {
			lastError = e.getMessage();
			e.printStackTrace();
			CrashReporter.report(e);
		}
		
		activity.runOnUiThread(new Runnable() {

			public void run() {
				activity.dismissProgress();
				if (lastError != null) {
					activity.showErrorWithText(R.string.error_internal, lastError);
				} else {
					row.setInstalled(true);
				}
			}
		});
	}
		
	/**
	 * Posted to the UI thread because the worker thread calls it. One vendor value gets an extra
	 * alert as well; the confirm dialog always offers Wi-Fi settings and adds data roaming
	 * settings unless VendorChecks hides them.
	 */
	final void showNoInternetDialog(){
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				if (PrintHand.getVendor().equals("enginasion")) {	
					new AlertDialog.Builder(activity)
					.setTitle(R.string.error_setup)
					.setMessage(R.string.wizard_text_no_internet)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {					
							dialog.cancel();						
						}
					}).create().show();	
				}
				
				if (VendorChecks.isRoamingSettingsHidden()) {					
					activity.showConfirmDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WifiSettings.openWifiSettings(activity, 0);						
						}					
					}, null, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				} else {
					activity.showConfirmDialog(R.string.wizard_text_no_internet, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WifiSettings.openWifiSettings(activity, 0);						
						}					
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.startActivity(Intent.createChooser(new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS), activity.getResources().getString(R.string.error_open_data_roaming_settings)));					
						}					
					}, R.string.radiobutton_switch_wifi_on, R.string.button_switch_network_connection_on, true);
				}
			}			
		});
	}

}
