/*
 * Adapts a mixed list into rows: Printer2 items become PrinterRowView rows, Spot items become
 * ServerRowView rows, and any other object becomes a ".." row for going up. getView reuses
 * convertView only when it is already of the needed row class; otherwise it builds a new row.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;
import com.torrofen.printservice.Spot;

import java.util.List;

public class RowAdapter extends BaseAdapter {

	private Context context;
	private List<Object> items;
	
	public RowAdapter(Context context, List<Object> items) {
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
		// Ids are positions, so they change whenever the list is reordered or edited.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object obj = items.get(position);
		if (obj instanceof Printer2) {
			Printer2 printer = (Printer2) obj;
			if ((convertView == null) || !(convertView instanceof PrinterRowView)) {
				convertView = new PrinterRowView(context, printer);
			} else {
				((PrinterRowView) convertView).setName(printer.getModel());
				((PrinterRowView) convertView).setSubtitle(printer.getAddress(), printer.getDescription());
				((PrinterRowView) convertView).setType(printer.getType());
			}
			// The check mark is set on both fresh and recycled rows, so a reused view cannot keep
			// another printer's state. It is on only when the printers manager's current printer
			// equals this one.
			Printer2 selected = PrintHand.printersManager.getCurrentPrinter();
			((PrinterRowView) convertView).setChecked((selected != null) && selected.equals(printer));
		} else if (obj instanceof Spot) {
			Spot spot = (Spot) obj;
			if ((convertView == null) || !(convertView instanceof ServerRowView)) {
				convertView = new ServerRowView(context, spot);
			} else {
				((ServerRowView) convertView).setName(spot.getName());
				((ServerRowView) convertView).setDescription(spot.getAddress());
				((ServerRowView) convertView).setType(spot.getId());
			}
		} else {
			if ((convertView == null) || !(convertView instanceof ServerRowView)) {
				convertView = new ServerRowView(context);
			} else {
				((ServerRowView) convertView).setName("..");
				((ServerRowView) convertView).setDescription(null);
				((ServerRowView) convertView).setType("up");				
			}			
		}
		return convertView;
	}

}
