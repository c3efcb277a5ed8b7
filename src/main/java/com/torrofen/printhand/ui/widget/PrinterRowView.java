/*
 * Builds one printer row from a model name, a subtitle joining description and address, an icon
 * chosen by printer type, a check mark, and a remove button whose visibility the owner sets.
 * Dialog style changes the background and takes icons from the small table. It is stored, so later
 * setType calls keep using the same table.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printservice.Printer2;
import com.happy2print.premium.R;

public class PrinterRowView extends LinearLayout {
	
	/* Printer icons by type for the regular list */
	final static int[] printerIcons = { R.drawable.icon_printer2_wf, R.drawable.icon_printer2_bt, R.drawable.icon_printer2_cloud,
		R.drawable.icon_printer2_smb, R.drawable.icon_printer2_usb, R.drawable.icon_printer2_ph,
		R.drawable.icon_printer2_wf, R.drawable.icon_printer2_wf, R.drawable.icon_printer2_business,
		R.drawable.icon_printer2_scan, R.drawable.icon_printer2_mfp, R.drawable.icon_printer2,
		R.drawable.icon_printer2_wifi_direct,R.drawable.icon_spot
	};
	
	/* Small printer icons by type for the dialog style */
	final static int[] printerIconsSmall = { R.drawable.icon_wifi_s, R.drawable.icon_bluetooth_s, R.drawable.icon_cloud_s,
		R.drawable.icon_smb_s, R.drawable.icon_usb_s, R.drawable.icon_ph_s,
		R.drawable.icon_wifi_s, R.drawable.icon_wifi_s, R.drawable.icon_business_s,
		R.drawable.icon_wifi_s, R.drawable.icon_wifi_s, R.drawable.icon_pdf_s,
		R.drawable.icon_wifi_direct_s, R.drawable.icon_spot_s
	};
	
	TextView nameView;
	TextView ownerView;
	ImageView iconView;
	LinearLayout removeButton;
	LinearLayout checkedMark;
	/**
	 * Fixed at construction; setType reads it to choose between the two icon tables.
	 */
	boolean dialogStyle;

	public PrinterRowView(Context context, Printer2 printer) {
		this(context, printer, false, false, false);
	}
	public PrinterRowView(Context context, Printer2 printer,
			boolean dialogStyle, boolean highlightName, boolean removable) {
		super(context);
		this.dialogStyle = dialogStyle;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.row_printer, this);
		
		// A dialog-style row uses the dialog background whatever the theme; otherwise the dark
		// theme flag picks the list background.
		setBackgroundDrawable(getResources().getDrawable(dialogStyle ? R.drawable.dialog_list_bg : (PrintHand.darkTheme ? R.drawable.list_bg_dark : R.drawable.list_bg)));
		setMinimumHeight((int)getResources().getDimension(R.dimen.large_list_item_height));
		
		nameView = (TextView) findViewById(R.id.item_name);
		nameView.setText(printer.getModel());
		
		// highlightName takes precedence and always uses the light-theme button colour. Otherwise
		// only dialog rows get a theme-dependent colour, and other rows keep the layout's colour.
		if (highlightName) {
			nameView.setTextColor(getResources().getColorStateList(R.color.button_color));
		} else if (dialogStyle) {
			
			
			nameView.setTextColor(getResources().getColorStateList(PrintHand.darkTheme ? R.color.button_color_dark : R.color.button_color));
		}

		ownerView = (TextView) findViewById(R.id.item_owner);
		setSubtitle(printer.getAddress(), printer.getDescription());
		
		iconView = (ImageView) findViewById(R.id.item_icon);
		setType(printer.getType());
		
		removeButton = (LinearLayout)findViewById(R.id.bt_remove_recent_printer);
		// Both keep the layout's own visibility until setChecked and setRemoveable are called.
		checkedMark = (LinearLayout)findViewById(R.id.item_checked);
		
	}
	
	public void setName(String name) {
		nameView.setText(name);
	}

	public void setRemoveable(boolean enable) {
		removeButton.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	
	public void setOnRemoveButtonClickListener(OnClickListener listener) {
		removeButton.setOnClickListener(listener);
	}
	
	public void setChecked(boolean checked) {
		checkedMark.setVisibility(checked ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Blank strings count as empty, and the comma separator appears only when both parts are
	 * present. Description A and address B give "A, B"; with only B the text is just B; with
	 * neither, the line is hidden.
	 */
	public void setSubtitle(String address, String description) {
		boolean addressEmpty = (address == null) || (address.trim().length() == 0); 
		boolean descriptionEmpty = (description == null) || (description.trim().length() == 0);
		
		ownerView.setText((descriptionEmpty ? "" : description) + (descriptionEmpty || addressEmpty ? "" : ", ") + (addressEmpty ? "" : address));		
		ownerView.setVisibility(addressEmpty && descriptionEmpty ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * type indexes the table directly, and a value at or past the table length falls back to a
	 * generic printer icon. Both tables have 14 entries, so type 13 uses the last entry and type
	 * 14 uses the fallback.
	 */
	public void setType(int type) {
		if (dialogStyle) {
			iconView.setImageResource(type < printerIconsSmall.length ? printerIconsSmall[type] : R.drawable.icon_printer2_s);
		} else {
			iconView.setImageResource(type < printerIcons.length ? printerIcons[type] : R.drawable.icon_printer2);
		}
	}
	
}
