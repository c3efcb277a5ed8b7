/*
 * Builds one reusable library row from the row_librarie layout, with chainable setters for its
 * name, formatted size and manage-button label. The theme background and minimum height are fixed
 * when the row is created. The setters can run again each time the row is rebound to another item.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class LibraryItemView extends LinearLayout {

	private Context context;
	private TextView nameView;
	private TextView sizeView;
	private Button manageButton;

	public LibraryItemView(Context context) {
		super(context);
		this.context = context;

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this LinearLayout (true) places the layout's children inside the row, so
		// the findViewById calls below can find them.
		li.inflate(R.layout.row_librarie, this, true);

		// The theme flag is read once here, so a recycled row keeps the background chosen when it
		// was created.
		setBackgroundDrawable(getResources().getDrawable(
				PrintHand.darkTheme
				? R.drawable.list_bg_dark
				: R.drawable.list_bg));
		setMinimumHeight(
				(int) getResources().getDimension(R.dimen.large_list_item_height));

		nameView = (TextView) findViewById(R.id.item_name);
		sizeView = (TextView) findViewById(R.id.item_size);
		manageButton = (Button) findViewById(R.id.button_manage);
	}

	public LibraryItemView setName(String name) {
		nameView.setText(name);
		return this;
	}

	/**
	 * Takes bytes and divides by 1024 for kilobytes, switching to megabytes at 1024 KB or more.
	 * For example, 512000 bytes shows 500.00 in the KB string and 3145728 bytes shows 3.00 in the
	 * MB string. The number is formatted in the configuration locale, so the decimal separator
	 * follows the device.
	 */
	public LibraryItemView setSize(long size) {
		double convertedSize = (double) size / 1024;
		boolean inMegabytes = convertedSize >= 1024;
		if (inMegabytes) {
			convertedSize /= 1024;
		}
		int format = inMegabytes
				? R.string.settings_library_size_mb
				: R.string.settings_library_size_kb;
		String formattedSizeText =
				String.format(getResources().getConfiguration().locale, "%.2f", convertedSize);
		String formattedText = context.getString(format, formattedSizeText);
		sizeView.setText(formattedText);
		return this;
	}

	/**
	 * Installed rows offer delete. Uninstalled rows offer install when the archive is available
	 * offline and download otherwise.
	 */
	public LibraryItemView setInstalled(boolean installed, boolean available) {
		if (installed) {
			manageButton.setText(R.string.settings_button_library_delete);
		} else {
			if (available) {
				manageButton.setText(R.string.button_install);
			} else {
				manageButton.setText(R.string.settings_button_library_download);
			}
		}
		return this;
	}

	public LibraryItemView setOnManageButtonClickListener(OnClickListener listener) {
		manageButton.setOnClickListener(listener);
		return this;
	}
}
