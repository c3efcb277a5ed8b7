/*
 * Lists printers as PrinterRowView rows and marks the one equal to the printers manager's current
 * printer. When built as removable, every other row shows a remove button. That button drops the
 * printer from this list and from the recent printers, then refreshes the list.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;

import java.util.List;

public class PrinterListAdapter extends BaseAdapter {

	protected Context context;
	protected List<Printer2> printers;
    /**
     * These flags are used only when a row is first created; recycled rows keep the style they
     * were built with.
     */
    private boolean highlightName;
    private boolean dialogStyle;
    private boolean removable;

	public PrinterListAdapter(Context context, List<Printer2> printers
		) {
		this.context = context;
		this.printers = printers;
	}
	
	public PrinterListAdapter(Context context, List<Printer2> printers,
            boolean dialogStyle, boolean highlightName, boolean removable
            ) {
		this.context = context;
		this.printers = printers;
		this.dialogStyle = dialogStyle;
		this.highlightName = highlightName;
		this.removable = removable;
	}

	/**
	 * Shows printers in place of the list before.
	 */
	public void setPrinters(List<Printer2> printers) {
		this.printers = printers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return printers.size();
	}

	@Override
	public Object getItem(int position) {
		return printers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Printer2 printer = printers.get(position);
		final PrinterRowView view;
		if (convertView == null) {
			view = new PrinterRowView(context, printer, dialogStyle, highlightName, removable);
		} else {
			// A recycled row gets a new name, subtitle and icon, but its style flags stay as
			// built.
			view = (PrinterRowView) convertView;
			view.setName(printer.getModel());
			view.setSubtitle(printer.getAddress(), printer.getDescription());
			view.setType(printer.getType());
		}

		// The checked state is recomputed with equals on every bind, so a recycled row never keeps
		// an old check mark.
		Printer2 selectedPrinter = PrintHand.printersManager.getCurrentPrinter();
		boolean checked = false;
		if (selectedPrinter != null && selectedPrinter.equals(printer)) {
			checked = true;
		}
		view.setChecked(checked);
		view.setEnabled(true);
		
		// The current printer's row never shows the remove button, and a recycled row has the
		// button hidden again whenever it should not be removable.
		if (removable && !checked) {
			view.setRemoveable(true);
			view.setOnRemoveButtonClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes from the list held here, which is the same list object the caller
					// passed in or set.
					printers.remove(position);
					PrintHand.printersManager.removeRecentPrinter(printer);
					PrinterListAdapter.this.notifyDataSetChanged();
				}
			});
		} else {
			view.setRemoveable(false);
		}
		return view; 
	}
}
