/*
 * Builds a library row for one LibraryInfo, filling name, size and manage-button label during
 * construction. Unlike LibraryItemView, setSize does no unit conversion. The button state also
 * reads availability from the stored LibraryInfo.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.happy2print.premium.R;

public class LibraryRowView extends LinearLayout {

	TextView nameView;
	TextView sizeView;
	Button manageButton;
	Context context;
	LibraryInfo library;

	public LibraryRowView(Context context, LibraryInfo library, boolean installed) {
		super(context);
		this.context = context;
		this.library = library;

		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.row_librarie, this, true);

		setBackgroundDrawable(getResources().getDrawable(
				PrintHand.darkTheme
				? R.drawable.list_bg_dark
				: R.drawable.list_bg
			));
		setMinimumHeight(
				(int) getResources().getDimension(
				R.dimen.large_list_item_height));

		// Each view is looked up just before its setter runs; calling a setter earlier would hit a
		// null field.
		nameView = (TextView) findViewById(R.id.item_name);
		setName(library.getTitle());

		sizeView = (TextView) findViewById(R.id.item_size);
		// The flag passed as inMegabytes is the library's installed state, so it alone picks the
		// unit label.
		setSize(library.getSize(), library.isInstalled());

		manageButton = (Button) findViewById(R.id.button_manage);
		setInstalled(installed);
	}

	public void setName(String name) {
		nameView.setText(name);
	}

	/**
	 * Prints size exactly as given, with two decimals in the default locale. The flag only chooses
	 * the MB or KB label resource that the number is inserted into.
	 */
	public void setSize(double size, boolean inMegabytes) {
		int format = inMegabytes
				? R.string.settings_library_size_mb :
					R.string.settings_library_size_kb;
		sizeView.setText(
				String.format(
						context.getString(format),
						String.format("%.2f", size)));
	}

	/**
	 * The installed flag comes from the caller, while the install-versus-download choice uses the
	 * availability checked when the LibraryInfo was built.
	 */
	public void setInstalled(boolean installed) {
		if (installed) {
			manageButton.setText(R.string.settings_button_library_delete);			
		} else {
			if (library.isAvailable()) {
				manageButton.setText(R.string.button_install);
			} else {
				manageButton.setText(R.string.settings_button_library_download);
			}
		}
	}

	public void setOnManageButtonClickListener(OnClickListener listener) {
		manageButton.setOnClickListener(listener);
	}

}
