/*
 * Shows a print session's settings as three groups of tappable rows (printer, document and driver)
 * and lets the user change each one through a single-choice dialog or another screen.
 * refreshOptions rebuilds every row from the session that the host activity hands over in onStart.
 * Each click listener changes the printer, the session or static fields on ActivityPrinter, then
 * calls refreshOptions (or relies on onResume) so the rows show the new values. contentView is set
 * in onCreateView and activity and options in onStart, so refreshOptions must not run before both.
 * The inner adapters feed the dialogs and mark the current value as checked.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.printjob.PrintSession;
import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.ui.phone.ActivityOptionsV2;
import com.torrofen.printhand.ui.widget.OptionView;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printservice.Group;
import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.PrintCallback;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.core.transporttype.TransportType;
import com.torrofen.printservice.Result;
import com.happy2print.premium.R;

import java.util.List;

public class OptionsFragment extends Fragment {
	
	private ViewGroup contentView;
	private BaseActivity activity;
	/**
	 * Session taken from the host activity's controller; refreshOptions reads the data for all
	 * three groups from it.
	 */
	private PrintSession options;
	
	/**
	 * The arguments Bundle is left empty; nothing in this class reads it.
	 */
	public static OptionsFragment newInstance() {
		OptionsFragment fragment = new OptionsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	public OptionsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself;
		// the layout params then force full width and content height.
		contentView = (ViewGroup) inflater.inflate(R.layout.fragment_options, container, false);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentView.setLayoutParams(lp);
		return contentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The host must be ActivityPreviewV2 or ActivityOptionsV2; any other BaseActivity makes
		// the cast in the else branch throw ClassCastException. Because this runs in onStart,
		// options is already set when onResume calls refreshOptions.
		activity = (BaseActivity) getActivity();
		if (activity instanceof ActivityPreviewV2) options = ((ActivityPreviewV2) activity).getController();
		else options = ((ActivityOptionsV2) activity).getController();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Skips the rebuild when there is no activity or it is closing, so no views are built for
		// a screen that is going away.
		if (activity == null || activity.isFinishing()) return;
		refreshOptions();
	}
	
	/**
	 * Each container is cleared before rows are added, so repeated calls never duplicate rows. An
	 * exception is reported and the rebuild stops where it failed, so any group not yet cleared
	 * keeps its old rows.
	 */
	public void refreshOptions() {
		try {
			
			// printer
			ViewGroup printerOptions = (ViewGroup) contentView.findViewById(R.id.printer_options);
			printerOptions.removeAllViews();
			
			// change printer option
			if (options.hasPrinter()) {
				OptionView option = new OptionView(activity, options.getPrinterName(), options.getPrinterModel());
				option.setOnClickListener(new PrinterClickListener());
				printerOptions.addView(option);
			} else {
				OptionView option = new OptionView(activity, activity.getResources().getString(R.string.label_no_printer), null);
				option.setOnClickListener(new PrinterClickListener());
				printerOptions.addView(option);
			}
			
			// printer options
			List<com.torrofen.printservice.Option> printerValues = options.getPrinterList();
			// A null list here would throw, and the catch below would then skip the document and
			// driver groups.
			for (com.torrofen.printservice.Option printerOption : printerValues) {
				OptionView view = new OptionView(getActivity(), printerOption.getName(), printerOption.getValue().getLabel());
				view.setOnClickListener(new PrinterOptionClickListener(printerOption));
				printerOptions.addView(view);
			}
			
			// document
			ViewGroup documentOptions = (ViewGroup) contentView.findViewById(R.id.document_options);
			documentOptions.removeAllViews();
			
			List<com.torrofen.printhand.rendering.options.Option> documentValues = options.getRenderedPages();
			
			// A null or empty document list shows the "no options" text instead of rows.
			if (documentValues != null && documentValues.size() > 0) {
				contentView.findViewById(R.id.text_no_options).setVisibility(View.GONE);
				for(com.torrofen.printhand.rendering.options.Option currentOption : documentValues) {
					OptionView option = new OptionView(activity, currentOption.getLabel(), currentOption.getSelectedLabel());
					option.setOnClickListener(new DocumentOptionClickListener(currentOption));
					documentOptions.addView(option);
				}
			} else {
				contentView.findViewById(R.id.text_no_options).setVisibility(View.VISIBLE);
			}
			
			// driver
			ViewGroup driverOptions = (ViewGroup) contentView.findViewById(R.id.driver_options);
			driverOptions.removeAllViews();
			
			View driverOptionsCaption = contentView.findViewById(R.id.driver_options_caption);
			// Driver and protocol rows appear only when a printer is available; otherwise the
			// caption is hidden and the container stays empty after the clear above.
			if (!options.isPrinterAvailable()) {
				driverOptionsCaption.setVisibility(View.GONE);
			} else {
				driverOptionsCaption.setVisibility(View.VISIBLE);
			
				// change driver option
				OptionView driverOption = new OptionView(activity, getString(R.string.label_driver), options.getPrinterLocation());
				driverOption.setOnClickListener(new DriverClickListener());
				driverOptions.addView(driverOption);
				
				// change protocol option
				OptionView protocolOption = new OptionView(activity, getString(R.string.printer_manual_setup_printer_protocol), options.getPrinterDriver());
				protocolOption.setOnClickListener(new ProtocolClickListener());
				driverOptions.addView(protocolOption);
			}
		} catch (Exception ex) {
			CrashReporter.report(ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Acts on the printer that printersManager reports as current when the row is tapped, not on
	 * the session. When there is no current printer, the tap does nothing.
	 */
	protected class PrinterOptionClickListener implements View.OnClickListener {
		private com.torrofen.printservice.Option option;
		
		public PrinterOptionClickListener(com.torrofen.printservice.Option option) {
			this.option = option;
		}
		
		@Override
		public void onClick(View v) {
			final Printer2 p2 = PrintHand.printersManager.getCurrentPrinter();
			if (p2 == null) return;
			final List<OptionValue> values = p2.getOptionValues(option);
			OptionValue currentValue = p2.getOptionValue(option);

			// The current value is matched by key, so the adapter checks the row whose OptionValue
			// key equals it.
			ItemChoiceAdapter adapter = new ItemChoiceAdapter(activity, values, currentValue.getKey());
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
			// A checkedItem of -1 lets the dialog pre-select nothing; the adapter draws the check
			// mark itself.
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int val) {
					try {
						// The printer is touched only when the choice differs from the current
						// value. Failures are reported and shown to the user, and the list is
						// still rebuilt and the dialog closed.
						if (!p2.getOptionValue(option).equals(values.get(val))) {
							p2.setOption(option, values.get(val));
							// If the option id contains "paper", the session also refreshes its
							// printer before the rows are rebuilt.
							if (option.getId().contains("paper")) options.refreshPrinter();
						}
					} catch (Exception ex) {
						CrashReporter.report(ex);
						// Falls back to toString when the exception has no localized message, so
						// the toast never gets null text.
						Toast.makeText(activity, ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString(), Toast.LENGTH_LONG).show();
					}
					refreshOptions();
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Opens the printer screen; when the user returns, onResume rebuilds the rows.
	 */
	protected class PrinterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(activity, ActivityPrinter.class));
		}
	}
	
	/**
	 * Marks a row as checked when its OptionValue key equals selectedValue. A recycled convertView
	 * is cast to ParameterValueView, which holds only while this adapter receives back the views
	 * it created.
	 */
	public class ItemChoiceAdapter extends BaseAdapter {
		
		private List<OptionValue> items;
		private Context context;
		private String selectedValue;

		public ItemChoiceAdapter(Context context, List<OptionValue> items, String selectedValue) {
			this.context = context;
			this.items = items;
			this.selectedValue = selectedValue;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			OptionValue item = items.get(position);
			ParameterValueView view = null; 
			if (convertView == null) {
				view = new ParameterValueView(context, item, item.getKey().equals(selectedValue));
			} else {
				view = (ParameterValueView) convertView;
				view.setName(item.getLabel());
				view.setChecked(item.getKey().equals(selectedValue));
			}
			return view;
		}

	}

	/**
	 * Reads the option's values on every call rather than keeping a copy. A row is checked when
	 * the value at its position equals the option's current value.
	 */
	public class DocumentValueAdapter extends BaseAdapter {
		
		private Option option;
		private Context context;

		public DocumentValueAdapter(Context context, Option option) {
			this.context = context;
			this.option = option;
		}
		
		@Override
		public int getCount() {
			return option.getValues().size();
		}
		
		@Override
		public Object getItem(int position) {
			return option.getValues().get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = option.getLabelAt(position);
			boolean checked = option.getValueAt(position).equals(option.getValue());
			ParameterValueView view = null; 
			if (convertView == null) {
				view = new ParameterValueView(context, item, checked);
			} else {
				view = (ParameterValueView) convertView;
				view.setName(item);
				view.setChecked(checked);
			}
			return view;
		}

	}
	
	/**
	 * The dialog position is passed to the session's drawPage as the chosen value's index, so the
	 * adapter order and the option's value order must match.
	 */
	protected class DocumentOptionClickListener implements View.OnClickListener {
		private com.torrofen.printhand.rendering.options.Option option;
		public DocumentOptionClickListener(com.torrofen.printhand.rendering.options.Option option) {
			this.option = option;
		}
		@Override
		public void onClick(View v) {
			DocumentValueAdapter adapter = new DocumentValueAdapter(activity, option);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int val) {
					options.drawPage(option, val);
					refreshOptions();
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Compares group titles as plain strings; the protocol dialog passes the printer's transport
	 * title as selectedValue.
	 */
	public class StringChoiceAdapter extends BaseAdapter {
		
		private List<Group> items;
		private Context context;
		private String selectedValue;

		public StringChoiceAdapter(Context context, List<Group> items, String selectedValue) {
			this.context = context;
			this.items = items;
			this.selectedValue = selectedValue;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = items.get(position).getTitle();
			ParameterValueView view = null; 
			if (convertView == null) {
				view = new ParameterValueView(context, item, item.equals(selectedValue));
			} else {
				view = (ParameterValueView) convertView;
				view.setName(item);
				view.setChecked(item.equals(selectedValue));
			}
			return view;
		}

	}
	
	/**
	 * Stores the current printer and its matching group in static fields on ActivityPrinter before
	 * opening the chooser, so both are set before the chooser starts.
	 */
	protected class DriverClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Printer2 p2 = PrintHand.printersManager.getCurrentPrinter();
			if (p2 == null) return;
			
			ActivityPrinter.printerManager = p2;

			List<Group> groupList = p2.getGroups();
			// Assumes the current printer is a core Printer; any other Printer2 throws
			// ClassCastException here.
			String protocolUid = ((com.torrofen.printservice.core.Printer) p2).getTransportType().getTitle();
			Group group = null;

			// No break, so the last group whose title equals that of the printer's transport wins. If none
			// matches, null is stored.
			for(Group currentGroup : groupList) {
				if (currentGroup.getTitle().equals(protocolUid)) {
					group = currentGroup;
				}
			}

			ActivityPrinter.printerService = group;
			openDriverChooser();
		}
	}
	
	protected class ProtocolClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			final Printer2 p2 = PrintHand.printersManager.getCurrentPrinter();
			if (p2 == null) return;
			// The group whose title equals that of the printer's transport is shown as checked.
			StringChoiceAdapter adapter = new StringChoiceAdapter(activity, p2.getGroups(), ((com.torrofen.printservice.core.Printer) p2).getTransportType().getTitle()); 
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.label_options_choose_value));
			builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int val) {
					// The chosen group becomes the printer's transport, and selecting the printer
					// again finishes through the callback. Its result is posted to the UI thread
					// because refreshOptions rebuilds views, whichever thread calls onFinish.
					((com.torrofen.printservice.core.Printer) p2).setTransportType((TransportType) p2.getGroups().get(val));
					((com.torrofen.printservice.core.Printer) p2).getDriver().setTransport(((TransportType) p2.getGroups().get(val)).createTransport());
					PrintHand.printersManager.selectPrinter(p2, true, new PrintCallback() {
						@Override
						public void onStart() {
						}
						@Override
						public void onFinish(final Result r) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshOptions();
									activity.handleResult(r);
								}
							});
						}
						@Override
						public void onProgress(int percent) {
						}
					});
					// The dialog closes at once; the rows update only later, when onFinish posts
					// the rebuild.
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}
	
	/**
	 * Large screens get the chooser as a dialog fragment over this screen, while other devices
	 * start it as a full activity.
	 */
	private void openDriverChooser() {
		if (DeviceUtils.isLargeScreen(activity)) {
			DriversBrowserFragment fragment = DriversBrowserFragment.newInstance(false, false, true);
			fragment.show(getFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent().setClass(activity, ActivityDriversBrowser.class);
			startActivity(intent);
		}
	}

}
