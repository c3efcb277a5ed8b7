/*
 * Lists scanner driver libraries with checkboxes and a running size total, then hands the list to
 * the target fragment when OK is pressed. onCreateDialog builds the list view and an adapter over
 * the shared backends list. onCreateView loads the libraries, marks each one selected, disables
 * basic or already installed ones, and posts them to a Handler that fills backends and sums
 * totalSize. Checkbox clicks in the adapter adjust totalSize, and updateSizeLabel turns it into
 * the label text. In install mode the dialog shows only a message and keeps just the basic
 * drivers.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.core.backends.BaseLib;
import com.torrofen.printservice.core.backends.SaneLib;
import com.happy2print.premium.R;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DialogFragmentChooseScanDrivers extends DialogFragment {
	/**
	 * Shared by the dialog, the adapter and the OK button; recreated in each onCreateDialog and
	 * filled by the handler.
	 */
	ArrayList<BackendItem> backends;
	volatile Activity hostActivity;
	boolean installMode = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	TextView messageView = null;
	BackendAdapter adapter = null;
	/**
	 * Sum of getSize() over the selected drivers; each checkbox click adds or subtracts one
	 * driver's size.
	 */
	int totalSize = 0;
	
	public static DialogFragmentChooseScanDrivers newInstance() {
		return new DialogFragmentChooseScanDrivers();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		hostActivity = getActivity();
		
		AlertDialog.Builder builder;
		// In install mode no list view or adapter is built, so messageView and adapter stay null
		// and the handler and updateSizeLabel skip them.
		if (installMode) {
		    backends = new ArrayList<BackendItem>();
			builder = new AlertDialog.Builder(hostActivity).setMessage(R.string.dialog_install_scan_drivers_text);
		} else {
		    final View view = View.inflate(hostActivity, R.layout.dialog_fragment_choose_scan_drivers, null);		
		    backends = new ArrayList<BackendItem>();
		    
		    ListView backendsView = (ListView) view.findViewById(android.R.id.list);
		    adapter = new BackendAdapter(hostActivity, backends);		
		    backendsView.setAdapter(adapter);		    
		    
		    builder = new AlertDialog.Builder(hostActivity).setView(view);
		    
		    messageView = (TextView) view.findViewById(R.id.textMessage);
            // Starts the label at 0.0 before any driver is loaded.
            messageView.setText(String.format(
                    view.getResources().getString(R.string.label_choose_scan_drivers), 0.0f));
		}
		
		builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Result code 1 and the list wrapped in BackendsParcel go straight to the target
				// fragment's onActivityResult, so a target fragment must be set before the dialog
				// is shown.
				dialog.cancel();
				Intent data = new Intent();
				data.putExtra("backends_data", new BackendsParcel(backends));
				getTargetFragment().onActivityResult(getTargetRequestCode(), 1, data);
			}
		});
		builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});		
		
		AlertDialog dialog = builder.create();
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs on the thread that created the view. Outside install mode every item is listed, and
		// selected drivers' sizes are added to totalSize. If msg.obj is not a list of BackendItem,
		// the error is logged and the label is still refreshed.
		final Handler uiUpdater = new Handler() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					try {
						for (BackendItem bi : (List<BackendItem>)msg.obj) {
							if (installMode) {
								if (bi.getDriver().isBasic()) {
									bi.setSelected(true);
									backends.add(bi);
								}
								continue;
							} 
							if (bi.isSelected()) {
								totalSize += bi.getDriver().getSize();	
							}
							backends.add(bi);							
						}
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					updateSizeLabel();
				}
			}
		};
		
		// Every loaded item starts selected, and it is disabled if its driver is basic or
		// installScanBackend(backend, false, null) returns true.
		Thread discoverBackends = new Thread() {
			public void run() {
				try {
					List<SaneLib> backendsList = SaneLib.loadAllLibs(getActivity());
					List<BackendItem> newBackends = new ArrayList<BackendItem>();
					for (SaneLib backend : backendsList) {
						BackendItem item = new BackendItem(backend);
						item.setSelected(true);
						item.setDisabled(backend.isBasic() || PrintHand.printersManager.installScanBackend(backend, false, null));
						newBackends.add(item);
					}
					Message msg = new Message();
					msg.obj = newBackends;
					uiUpdater.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		// Calling run() executes discovery on the calling thread before the view is returned; the
		// items still reach backends through uiUpdater's message queue.
		discoverBackends.run();
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void updateSizeLabel() {
		if (messageView == null) {
			return;
		}
        // Divides by 1024 and truncates to two decimals: a totalSize of 1536 gives 150 after the
        // int cast, then 1.5.
        float total = (int)((totalSize) / 10.24f) / 100f;
        messageView.setText(String.format(
                hostActivity.getResources().getString(R.string.label_choose_scan_drivers), total));
	}
	
	/**
	 * One list row: a driver, its checkbox state and whether the user may change it.
	 */
	public static class BackendItem {
		SaneLib driver;
		boolean selected;
		boolean disabled;

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean disabled) {
			this.disabled = disabled;
		}
		public BackendItem(SaneLib driver) {
			this.driver = driver;
			selected = false;
			disabled = false;
		}
		public boolean isSelected() {
			return selected;
		}
		public void setSelected(boolean selected) {
			this.selected = selected;
		}
		public SaneLib getDriver() {
			return driver;
		}
	}
	
	/**
	 * Builds each row from the shared list: a checkbox with the library name and selection, plus a
	 * size text; both are disabled when the item is disabled.
	 */
	private class BackendAdapter extends ArrayAdapter<BackendItem> {
		private final Context context;
	    private final ArrayList<BackendItem> backends;

	    public BackendAdapter(Context context, ArrayList<BackendItem> backends) {
	        super(context, R.layout.row_backend, backends);
	        this.context = context;
	        this.backends = backends;	        
	    }

	    @Override
	    public View getView(final int position, View rowView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View view = inflater.inflate(R.layout.row_backend, parent, false);
	        final CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox_backend_name);	        
	        cb.setText(backends.get(position).getDriver().getLibName());
	        cb.setChecked(backends.get(position).isSelected());
	        
	        cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Basic drivers ignore clicks, so their selection and size stay counted. For
                    // the others each click moves totalSize by the driver's size; unchecking a
                    // driver of size 300, for example, takes 1536 down to 1236.
                    if (!backends.get(position).getDriver().isBasic()) {
                        backends.get(position).setSelected(cb.isChecked());
                        if (cb.isChecked()) {
                            totalSize += backends.get(position).getDriver().getSize();
                        } else {
                            totalSize -= backends.get(position).getDriver().getSize();
                        }
                        updateSizeLabel();
                    }                    
                }			    
			});
	        
	        TextView textSize = (TextView) view.findViewById(R.id.textLibrarySize);
	        textSize.setText(String.format(
	        		view.getResources().getString(R.string.settings_library_size_kb),
	        		backends.get(position).getDriver().getSize()));
	        
	        cb.setEnabled(!backends.get(position).isDisabled());
	        textSize.setEnabled(!backends.get(position).isDisabled());
	        
	        return view;
	    }	    
	}	
	
	/**
	 * Carries the list in the result Intent; it wraps the same list object the dialog edits.
	 */
	public class BackendsParcel implements Serializable {
		private static final long serialVersionUID = 1L;
	    List<BackendItem> info_list;

		public List<BackendItem> getInfoList() {
			return info_list;
		}

		public BackendsParcel(List<BackendItem> info_list) {
			this.info_list = info_list;
		}
	}
}
