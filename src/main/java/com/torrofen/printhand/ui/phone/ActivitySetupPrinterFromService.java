/*
 * Runs printer setup for the manager held in ActivityPrinter.printerManager. onCreate loads that
 * manager's groups, takes the first group and its first device, and writes them back into
 * ActivityPrinter.printerService and deviceService. It then either asks about a generic driver or
 * calls setupPrinter directly. Progress and outcomes of setupPrinter come back as messages on
 * messageHandler through setupHandler. Both handlers ignore messages once the activity is
 * finishing.
 */
package com.torrofen.printhand.ui.phone;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.ActivityDriversBrowser;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.DriversBrowserFragment;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printservice.GroupCallback;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.Selectable;
import com.happy2print.premium.R;

import java.util.LinkedHashMap;
import java.util.List;

public class ActivitySetupPrinterFromService extends BaseActivity {

	/**
	 * Wraps messageHandler and is passed to every setupPrinter call, so all setup progress and
	 * results land in messageHandler.
	 */
	private HandlerResultListener setupHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// messageHandler is a field initializer, so it already exists when onCreate wraps it here.
		setupHandler = new HandlerResultListener(messageHandler);

		// With no manager, nothing is loaded and no dialog or progress appears.
		if (ActivityPrinter.printerManager != null) {
			PrintHand.printersManager.loadGroups(ActivityPrinter.printerManager, new GroupCallback() {

				@Override
				public void onLoad() {

				}

				@Override
				public void onGroupsLoaded(LinkedHashMap<Group, List<Selectable>> groups) {
					// The group is taken from the manager's own list, not from the map's key
					// order. It is then used as the key into the loaded map.
					List<Group> portGroups = ActivityPrinter.printerManager.getGroups();
					// A null or empty group list ends the flow silently.
					if (portGroups != null && portGroups.size() > 0) {
						ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);
						List<Selectable> devices = groups.get(ActivityPrinter.printerService);
						if (devices != null && devices.size() > 0) {
							ActivityPrinter.deviceService = groups.get(ActivityPrinter.printerService).get(0);
							// A device that is already selected, on a non-OEM build, gets the
							// generic-driver prompt first. Otherwise setup starts at once with the
							// install flag false.
							if (ActivityPrinter.deviceService.isSelected() && !VendorChecks.isOemBuild()) {
								driverHandler.sendEmptyMessage(DRIVER_HANDLER_FOUND);
							} else {
								PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService,
										ActivityPrinter.printerService, false, setupHandler);
							}
						} else {
							driverHandler.sendEmptyMessage(DRIVER_HANDLER_NOT_FOUND);
						}
					}
				}
			});
		}
	}

	/**
	 * Message codes sent only to driverHandler from the group callback.
	 */
	private static final int DRIVER_HANDLER_FOUND = 0;
	private static final int DRIVER_HANDLER_NOT_FOUND = 1;

	/**
	 * Both cases show a non-cancelable dialog whose cancel button finishes the activity, then
	 * dismiss any progress indicator.
	 */
	private Handler driverHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
	            return;
	        }
			switch (msg.what) {
			case DRIVER_HANDLER_FOUND:
				// "Use generic" runs the same setupPrinter call as the direct path. "Select
				// manually" opens driver selection instead.
				new DontAskAgainDialogBuilder(ActivitySetupPrinterFromService.this,
						getString(R.string.dialog_generic_driver_found_text), R.string.button_use_generic,
						new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService,
										ActivityPrinter.printerService, false, setupHandler);
							}
						}, 0)
						.setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
							}
						})
						.setNeutralButton(getString(R.string.button_select_manually), new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openDriverSelection();
								dialog.cancel();
							}
						}).setCancelable(false).show();
				dismissProgress();
				break;
			case DRIVER_HANDLER_NOT_FOUND:
				new DontAskAgainDialogBuilder(ActivitySetupPrinterFromService.this,
						getString(R.string.dialog_driver_not_found_text), R.string.button_select_manually,
						new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								openDriverSelection();
								dialog.cancel();
							}
						}, 0).setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
							}
						}).setCancelable(false).show();
				dismissProgress();
				break;
			}
		}
	};

	/**
	 * Receives setupPrinter's messages through setupHandler, dispatched on the codes below.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (isFinishing()) {
	            return;
	        }
			switch (msg.what) {
			case 10:
				dismissProgress();
				break;
			// Confirming repeats setupPrinter with the install flag true and shows the processing
			// message while it runs.
			case 11:
				// drivers have to be installed first
				new DontAskAgainDialogBuilder(ActivitySetupPrinterFromService.this,
						getString(R.string.dialog_install_drivers_text), R.string.button_install,
						new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								showProgressMessage(getString(R.string.label_processing));
								PrintHand.printersManager.setupPrinter(ActivityPrinter.printerManager, ActivityPrinter.deviceService,
										ActivityPrinter.printerService, true, setupHandler);
							}
						}, 0).setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								finish();
							}
						}).setCancelable(false).show();
				dismissProgress();
				break;
			case 12:
				// The percent value is read from the message's data bundle under "percent".
				setProgressPercent(msg.getData().getInt("percent"));
				break;
			case 13:
				showProgressMessage(getString(R.string.label_processing));
				break;
			case 14:
				// The printer_setup broadcast and finish happen only when a current printer
				// exists. Otherwise the message is ignored and any progress stays on screen.
				if (PrintHand.printersManager.getCurrentPrinter() != null) {
					Intent intent = new Intent("printer_setup");
					sendBroadcast(intent);
					dismissProgress();
					finish();
				}
				break;
			case 15:
				dismissProgress();
				// msg.obj must be a Result, or the cast throws.
				handleResult((Result) msg.obj);
				break;
			}
		}
	};

	/**
	 * On large screens the driver browser is shown as a dialog over this activity. On phones a
	 * separate ActivityDriversBrowser is started with is_service set to true, and this activity
	 * stays open behind it.
	 */
	public void openDriverSelection() {
		if (DeviceUtils.isLargeScreen(ActivitySetupPrinterFromService.this)) {
			DriversBrowserFragment.newInstance(false, true, false).show(getSupportFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent().setClass(this, ActivityDriversBrowser.class);
			intent.putExtra("is_service", true);
			startActivity(intent);
		}
	}

}
