/*
 * Shows an SMB network browser that lists workgroups, servers and printers found by a scan
 * callback shared across the app (smbSearch) and a navigation path (scanner) held in static
 * fields. Scans start through performScan, which first checks for Wi-Fi or a hotspot and otherwise
 * asks the user, then either starts a new browse or re-attaches the callback to this fragment's
 * handler. The callback reports back through handler messages; each message rebuilds items in a
 * fixed order (optional header, then servers, then printers), refreshes the adapter, and updates
 * the status line. Tapping a server descends into it, tapping the header calls scanner.clear(),
 * and tapping a printer selects it and runs the printer setup.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.HandlerResultListener;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.dialog.DontAskAgainDialogBuilder;
import com.torrofen.printhand.ui.dialog.SmbPrinterSetupDialog;
import com.torrofen.printhand.ui.widget.RowAdapter;
import com.torrofen.printhand.ui.widget.ServerRowView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhandutils.WifiSettings;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Result;
import com.torrofen.printservice.SelectionList;
import com.torrofen.printservice.Spot;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;

public class ConnectionState extends PrinterDetailsFragment {

	private TextView scanningText;
	private View scanningView;
	private TextView parentText;
	private View emptyView;
	private Button scanButton;
	private Button manualSetupButton;
	/**
	 * Static, so a scan started on one instance keeps running and its results are picked up by a
	 * later instance. A state value of 1 is treated as scanning in progress.
	 */
	private static ActivityPrinter.WorkgroupCallback smbSearch;

	/**
	 * Row data for the list: an optional header, then every server, then every printer. The index
	 * math in selectItem depends on this order.
	 */
	private ArrayList<Object> items;
	private ArrayList<Spot> servers;
	/**
	 * The current SMB browse path. Its items form the breadcrumb text, and a non-empty path adds a
	 * header row.
	 */
	public static SelectionList scanner;

	private View rootView4;

	public ConnectionState() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (null == container) {
			return null;
		}

		hostActivity = (BaseActivity)getActivity();
		wizardMode =isWizard();

		rootView4 = inflater.inflate(R.layout.fragment_printer_details_smb, container, false);

		listView = (ListView)rootView4.findViewById(android.R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		listView.setOnItemLongClickListener(itemLongClickListener);

		manualSetupButton = (Button)rootView4.findViewById(R.id.button_manual_setup);
		if (wizardMode) {
			scanButton = (Button)rootView4.findViewById(R.id.button_reload);
			rootView4.findViewById(R.id.top_panel).setVisibility(View.GONE);
			rootView4.findViewById(R.id.bottom_panel).setVisibility(View.VISIBLE);
		} else {
			scanButton = (Button)rootView4.findViewById(R.id.button_scan);
		}

		// Picks up the activity's shared callback, which may be null until the first scan creates
		// one.
		smbSearch = ActivityPrinter.workgroupCallback;

		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startScan(true);
			}
		});
		manualSetupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new SmbPrinterSetupDialog(smbSearch).show(getFragmentManager(), "DialogFragmentPrinterManualSetup");

			}
		});

		scanningView = rootView4.findViewById(R.id.scanning);
		scanningText = (TextView)rootView4.findViewById(R.id.scanning_text);

		parentText = (TextView)rootView4.findViewById(R.id.smb_parent_text);

		jobCallback = new HandlerResultListener(messageHandler);

		emptyView = rootView4.findViewById(R.id.text_empty);

		if (savedInstanceState == null || items == null) {

			// The list is seeded from whatever the shared callback already found, so results from
			// an earlier scan appear at once.
			printers = ListFactory.newArrayList();
			if (smbSearch != null) {
				printers.addAll(smbSearch.getPrinters());
			}
			servers = ListFactory.newArrayList();
			if (smbSearch != null) {
				servers.addAll(smbSearch.getWorkgroups());
			}

			items = ListFactory.newArrayList();
			adapter = new RowAdapter(hostActivity, items);
			listView.setAdapter(adapter);

			// Runs before addHeader because performScan may assign scanner, which addHeader
			// checks. With force false, an existing callback is only re-attached to this handler
			// and not restarted.
			startScan(false);
			addHeader();
			items.addAll(servers);
			items.addAll(printers);
		}

		return rootView4;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateEmptyState(false);
	}

	/**
	 * Sets the status line. While scanning it shows the running total of printers plus workgroups
	 * and disables Scan. Afterwards it reports counts: with 5 servers of which 2 are workgroups
	 * and no printers, the workgroups-and-servers text gets 2 and 3.
	 */
	private void updateStatus() {
		if (!isAdded()) {
			return;
		}
		// update status text
		if (smbSearch.state == 1) {
			scanButton.setEnabled(false);
			scanningView.setVisibility(View.VISIBLE);
			updateParentText();
			scanningText.setText(String.format(getResources().getString(R.string.label_scanning), smbSearch.getPrinters().size() + smbSearch.getWorkgroups().size()));
		} else {
			scanButton.setEnabled(true);
			scanningView.setVisibility(View.GONE);
			int printerSize = printers.size();
			int serverSize = servers.size();
			updateParentText();
			if (printerSize == 0 && serverSize > 0) {
				int workgroupSize = smbSearch.countWorkgroups();
				if (workgroupSize == 0) {
					scanningText.setText(String.format(getResources().getString(R.string.label_servers_found), serverSize - workgroupSize));
				} else if (workgroupSize == serverSize) {
					scanningText.setText(String.format(getResources().getString(R.string.label_workgroups_found), workgroupSize));
				} else {
					scanningText.setText(String.format(getResources().getString(R.string.label_workgroups_servers_found), workgroupSize, serverSize - workgroupSize));
				}
			} else if (serverSize==0 && printerSize>0) {
				scanningText.setText(String.format(getResources().getString(R.string.label_printers_found), printerSize));
			} else if (serverSize>0 && printerSize>0) {
				int workgroupSize = smbSearch.countWorkgroups();
				scanningText.setText(String.format(getResources().getString(R.string.label_workgroups_printers_found), workgroupSize, serverSize - workgroupSize, printerSize));
			} else {
				scanningText.setText(getResources().getString(R.string.label_nothing_found));
			}
		}
	}

	/**
	 * Receives the scan callback's updates on the main thread. Each case rebuilds items in header,
	 * servers, printers order. In wizard mode the list height is fitted 100 ms later so the layout
	 * can take in the new rows first.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

				case 0 :
					try {
						// Printers sent with this message are appended after reloadPrinters.
						reloadPrinters();
						printers.addAll((List<Printer2>)msg.obj);
						if (items == null) {
							items = ListFactory.newArrayList();
						}
						items.clear();
						addHeader();
						items.addAll(servers);
						items.addAll(printers);
						if (wizardMode) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									DeviceUtils.fitListViewHeight(((ListView)rootView4.findViewById(android.R.id.list)));
								}
							},100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatus();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.report(e);
						}
					} catch (Exception e) {
						CrashReporter.report(e);
					}

					break;

				case 1 :

					try {
						// Rebuilds with only the header. updateEmptyState(true) keeps the list
						// visible instead of showing the empty message.
						reloadPrinters();
						if (items == null) {
							items = ListFactory.newArrayList();
						}
						items.clear();
						addHeader();
						if (wizardMode) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									DeviceUtils.fitListViewHeight(((ListView)rootView4.findViewById(android.R.id.list)));
								}
							},100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatus();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.report(e);
						}
						updateEmptyState(true);
					} catch (Exception e) {
						CrashReporter.report(e);
					}

					break;

				case 2 :
					try {
						// Closes the progress indicator and redraws the lists already held.
						hostActivity.dismissProgress();
						if (items == null) {
							items = ListFactory.newArrayList();
						}
						items.clear();
						addHeader();
						items.addAll(servers);
						items.addAll(printers);
						if (wizardMode) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									DeviceUtils.fitListViewHeight(((ListView)rootView4.findViewById(android.R.id.list)));
								}
							},100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatus();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.report(e);
						}
						updateEmptyState(false);
					} catch (Exception e) {
						CrashReporter.report(e);
					}

					break;

				case 3 :
					try {
						if (items == null) {
							items = ListFactory.newArrayList();
						}
						items.clear();
						addHeader();
						items.addAll(servers);
						items.addAll(printers);
						if (wizardMode) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									DeviceUtils.fitListViewHeight(((ListView)rootView4.findViewById(android.R.id.list)));
								}
							},100);
						}
						try {
							adapter.notifyDataSetChanged();
							updateStatus();
						} catch (Exception e) {
							e.printStackTrace();
							CrashReporter.report(e);
						}
						updateEmptyState(false);
						updateParentText();
						// msg.obj carries a Result handed to the host activity after the list is
						// redrawn.
						hostActivity.handleResult((Result)msg.obj);
						hostActivity.dismissProgress();
					} catch (Exception e) {
						CrashReporter.report(e);
					}
					break;
				case 4 :
					// msg.obj replaces the whole server list rather than adding to it.
					if (servers == null) {
						servers = ListFactory.newArrayList();
					} else {
						servers.clear();
					}
					servers.addAll((List<Spot>)msg.obj);
					if (items == null) {
						items = ListFactory.newArrayList();
					}
					items.clear();
					addHeader();
					items.addAll(servers);
					items.addAll(printers);
					if (wizardMode) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								DeviceUtils.fitListViewHeight(((ListView)rootView4.findViewById(android.R.id.list)));
							}
						},100);
					}
					try {
						adapter.notifyDataSetChanged();
						updateStatus();
					} catch (Exception e) {
						e.printStackTrace();
						CrashReporter.report(e);
					}
					break;
				case 5 :
					// ask the user for SMB login and password
					final LayoutInflater factory = LayoutInflater.from(hostActivity);
                    // The shared authorization layout also has a login row, which is made visible
                    // here so both a login and a password are asked for.
                    final View dialogView = factory.inflate(R.layout.dialog_authorization, null);
                   ((TextView)dialogView.findViewById(R.id.login_label)).setVisibility(View.VISIBLE);
                   ((EditText)dialogView.findViewById(R.id.login_edit)).setVisibility(View.VISIBLE);
					// Not cancelable, so Back cannot close it without a choice. Both buttons call
					// setCredentials exactly once, with nulls on cancel.
					new AlertDialog.Builder(hostActivity)
			    		.setIcon(R.drawable.ic_dialog_alert)
			    		.setTitle(R.string.label_password_smb_required)
			    		.setView(dialogView)
			    		.setCancelable(false)
			    		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog2, int whichButton) {
									String login = ((EditText)dialogView.findViewById(R.id.login_edit)).getText().toString();
									String password = ((EditText)dialogView.findViewById(R.id.password_edit)).getText().toString();
									smbSearch.setCredentials(login,password);
			            	}
			    		})
			    		.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog2, int whichButton) {
			    				hostActivity.dismissProgress();
								smbSearch.setCredentials(null,null);
			            	}
			    		})
			    		.create().show();
					break;
			}
		}
	};

	/**
	 * Returns true only when Wi-Fi or a Wi-Fi hotspot is on. Otherwise it shows a dialog and
	 * returns false, even on the paths that start the scan themselves through performScan(force,
	 * true), so the caller does not scan a second time.
	 */
	private boolean checkConnection(final boolean after, final boolean force) {

		if (!(PrintUtils.isWifiOn(hostActivity) || PrintUtils.isWifiApEnabled(hostActivity))) {

			// Over Ethernet the user can scan anyway, either through the neutral button or the
			// stored do-not-ask option; without Ethernet the only offer is to open Wi-Fi settings.
			if (after && PrintUtils.isEthernetConnected(hostActivity)) {
				if (VendorChecks.isWifiCheckSkipped()) {
					performScan(force, true);
				} else {
					new DontAskAgainDialogBuilder(hostActivity,
							getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required),
							R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog2, int whichButton) {
							WifiSettings.openWifiSettings(hostActivity, 0);
						}
					}, R.string.button_cancel)
					.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_scan_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new DontAskAgainDialogBuilder.SkipListener() {
						@Override
						public void onSkipped() {
							performScan(force, true);
						}
					})
					.setCancelable(false).setNeutralButton(R.string.button_scan_anyway, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							performScan(force, true);
							dialog.cancel();
						}
					}).show();
				}
			} else {
				new DontAskAgainDialogBuilder(hostActivity,
						getResources().getString(R.string.label_smb_wifi_required),
						R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog2, int whichButton) {
						WifiSettings.openWifiSettings(hostActivity, 0);
					}
				}, R.string.button_cancel).show();
			}
			return false;
		}

		return true;
	}

	private void startScan(final boolean force) {

		performScan(force, false);
	}

	/**
	 * performAnyway skips the connectivity check. A missing callback is created and a browse
	 * started. A running scan is only re-attached to this handler. A finished scan is restarted
	 * only when force is true, as it is for the Scan button.
	 */
	private void performScan(final boolean force, boolean performAnyway) {
		if (performAnyway || checkConnection(true, force)) {
			if (smbSearch == null) {
				smbSearch = ActivityPrinter.getWorkgroupCallback(handler);
				scanner = PrintHand.printersManager.browseSmb(smbSearch);
			} else {
				if (smbSearch.state == 1) {
					smbSearch.setHandler(handler);
				} else if (force) {
					smbSearch.setHandler(handler);
					scanner = PrintHand.printersManager.browseSmb(smbSearch);
				} else {
					smbSearch.setHandler(handler);
				}
			}
			// Called after every path, so the Scan button and status text show the state just set.
			updateStatus();
		}

	}

	/**
	 * Adds a header row only when the browse path is non-empty; selectItem tests position 0 for
	 * it.
	 */
	private void addHeader() {
		if (scanner != null  &&  scanner.getItems().size() > 0) {
			items.add(new ServerRowView.RowHolder());
		}
	}

	// depend on status show text if items are empty
	private void updateEmptyState(boolean isRefreshing) {
	    // Skips the update before onCreateView has filled printers, or while the activity is
	    // closing.
	    if (hostActivity == null || hostActivity.isFinishing() || printers == null) {
	        return;
	    }
		if (servers == null) {
			servers = ListFactory.newArrayList();
		}
        boolean isEmpty = !isRefreshing && printers.size() == 0 && servers.size() == 0
                && (scanner == null || scanner.getItems().size() == 0);
	    // The empty message shows only when there are no results and the scanning indicator is
	    // hidden, so it does not appear during a scan.
	    emptyView.setVisibility(isEmpty && scanningView.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
	    rootView4.findViewById(android.R.id.list).setVisibility(isEmpty ? View.GONE : View.VISIBLE);
	}

	/**
	 * Maps a list position back to its source list. Example: with a header, 2 servers and 3
	 * printers, position 4 is a printer, and its index is 4 - 2 - 1 = 1. Position 2 is a server at
	 * index 2 - 1 = 1.
	 */
	private void selectItem(int position) {
		hostActivity.showProcessing();

		if (items == null) {
			items = ListFactory.newArrayList();
		}
		if (position == 0  &&  items.get(position) instanceof ServerRowView.RowHolder) {
			// click on header
			scanner.clear();
		} else {
			if (items.get(position) instanceof Printer2) {
				if (servers == null) {
					servers = ListFactory.newArrayList();
				}
				int serversSize = servers.size();
				ActivityPrinter.printerManager = printers.get(position - serversSize - (items.get(0) instanceof ServerRowView.RowHolder ? 1 : 0));

				setupChosenPrinter();
			} else {
				Spot spot = servers.get(position - (items.get(0) instanceof ServerRowView.RowHolder ? 1 : 0));

				scanner.add(spot);
			}
		}
	}

	/**
	 * Applies the same Wi-Fi, hotspot and Ethernet gate as checkConnection, but to the selection
	 * instead of a scan.
	 */
	@Override
	public void onPrinterClicked(ListView listView, View view, final int position, long id) {
		if (PrintUtils.isWifiOn(getActivity()) || PrintUtils.isWifiApEnabled(getActivity())) {
			selectItem(position);
		} else {
			if (PrintUtils.isEthernetConnected(hostActivity)) {
				if (VendorChecks.isWifiCheckSkipped()) {
					selectItem(position);
				} else {
					new DontAskAgainDialogBuilder(hostActivity,
							getResources().getString(R.string.label_ethernet_enabled_smb_wifi_required),
							R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							WifiSettings.openWifiSettings(hostActivity, 0);
						}
					}, R.string.button_cancel)
					.setDontAskOption(getResources().getString(R.string.label_check_dontshow) + ", " + getResources().getString(R.string.button_connect_anyway).toLowerCase(), "dont_show_ethernet_check_dialog", new DontAskAgainDialogBuilder.SkipListener() {
						@Override
						public void onSkipped() {
							selectItem(position);
						}
					})
					.setCancelable(false).setNeutralButton(R.string.button_connect_anyway, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectItem(position);
							dialog.cancel();
						}
					}).show();
				}
			} else {
				new DontAskAgainDialogBuilder(hostActivity,
						getResources().getString(R.string.label_smb_wifi_required),
						R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						WifiSettings.openWifiSettings(hostActivity, 0);
					}
				}, R.string.button_cancel).show();
			}
		}
	}

	/**
	 * Joins the browse path into a breadcrumb, for example path entries A and B give "A | B". The
	 * view is hidden when the path is empty.
	 */
	private void updateParentText() {
		if (scanner != null) {
			List<String> items = scanner.getItems();

			int size = items.size();

			String text = "";

			for (int i=0; i<size; i++) {
				text += (i==0 ? "" : " | ") + items.get(i);
			}

			parentText.setVisibility("".equals(text) ? View.GONE : View.VISIBLE);
			parentText.setText(text);
		}

	}

	/**
	 * Only printer rows open the context menu. The chosen printer and its first group, if it has
	 * any groups, become the activity's current selection.
	 */
	@Override
	protected void showPrinterMenu(int position) {
		Object obj = adapter.getItem(position);
		if (obj instanceof Printer2) {
			position--;

			ActivityPrinter.printerManager = (Printer2) obj;
			showContextMenu(((Printer2) obj).getModel(), true, false);

			List<Group> groups = ActivityPrinter.printerManager.getGroups();
			if (groups != null && groups.size() > 0) {
				ActivityPrinter.printerService = ActivityPrinter.printerManager.getGroups().get(0);
			}
		}
	}
}
