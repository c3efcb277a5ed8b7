/*
 * Shows print options and, on OK, hands the choices to the hosting BasePreviewActivity. The
 * options are a copy count, a choice of all, selected or a typed range of pages, an odd/even
 * filter and reverse order. newInstance stores three flags in the fragment arguments.
 * onCreateDialog reads them, finds and wires the views, builds the AlertDialog, and finally calls
 * updateControls to enable or disable options to match the flags. Typing in or tapping the range
 * field checks the range radio button. That button's listener then moves focus into the field, or
 * away from it with the keyboard hidden. The host activity must be a BasePreviewActivity, because
 * the OK handler casts to it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.BasePreviewActivity;
import com.happy2print.premium.R;

public class PrintPagesDialog extends DialogFragment {

	private RadioButton printAll;
	private RadioButton printSelected;
	private RadioButton printRange;
	private EditText printCopies;
	private EditText printPages;
	private Spinner printOddEven;
	private CheckBox reverseOrder;
	/**
	 * Only used for the informational label; nothing here limits the chosen pages to this count.
	 */
	private int pagesAllowed;
	
	private boolean rangeEnabled;
	private boolean somePagesSelected;
	private View dialogView;
	
	/**
	 * The flags go into the arguments Bundle so they survive fragment recreation and are read back
	 * in onCreateDialog.
	 */
	public static PrintPagesDialog newInstance(boolean somePagesSelected, boolean printRangeEnabled, int pagesAllowed) {
		PrintPagesDialog alert = new PrintPagesDialog();
		Bundle args = new Bundle();
		args.putBoolean("some_pages_selected", somePagesSelected);
		args.putBoolean("print_range_enabled", printRangeEnabled);
		args.putInt("pages_allowed", pagesAllowed);
		alert.setArguments(args);
		return alert;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		LayoutInflater inflater = activity.getLayoutInflater();
		dialogView = inflater.inflate(R.layout.dialog_fragment_pages, null);
		somePagesSelected = getArguments().getBoolean("some_pages_selected");
		rangeEnabled = getArguments().getBoolean("print_range_enabled");
		pagesAllowed = getArguments().getInt("pages_allowed");
		// Zero or a negative value leaves the label untouched, at whatever visibility the layout
		// gives it.
		if (pagesAllowed > 0) {
			TextView pages_allowed = (TextView) dialogView.findViewById(R.id.pages_allowed);
			pages_allowed.setVisibility(View.VISIBLE);
			pages_allowed.setText(getString(R.string.label_pages_allowed, pagesAllowed));
		}

		printCopies = (EditText) dialogView.findViewById(R.id.print_copies);
		// Removing the key listener and input type makes the copy count read-only, so it changes
		// only through the plus and minus buttons.
		printCopies.setKeyListener(null);
		printCopies.setInputType(InputType.TYPE_NULL);
		
		((Button) dialogView.findViewById(R.id.print_copies_plus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is capped at 10: 9 becomes 10, and 10 stays 10.
				int c = Integer.parseInt(printCopies.getText().toString());
				if (c<10) c++;
				printCopies.setText(String.valueOf(c));
			}
		});
		((Button) dialogView.findViewById(R.id.print_copies_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The count is floored at 1: 2 becomes 1, and 1 stays 1.
				int c = Integer.parseInt(printCopies.getText().toString());
				if (c>1) c--;
				printCopies.setText(String.valueOf(c));
			}
		});

        printPages = (EditText) dialogView.findViewById(R.id.print_pages);
        // Any key in the range field selects the range option; returning false lets the EditText
        // still handle the key, so the text is typed normally.
        printPages.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				((RadioButton) dialogView.findViewById(R.id.print_range)).setChecked(true);
				return false;
			}
		});
        
        printPages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((RadioButton) dialogView.findViewById(R.id.print_range)).setChecked(true);
			}
		});
        
        printAll = (RadioButton) dialogView.findViewById(R.id.print_all);
        printSelected = (RadioButton) dialogView.findViewById(R.id.print_selected);
        printRange = (RadioButton) dialogView.findViewById(R.id.print_range);

        printOddEven = (Spinner) dialogView.findViewById(R.id.print_odd_even);
    	// The entries come from the print_odd_even array; the selected position index is passed on
    	// unchanged as the odd/even argument.
    	ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.print_odd_even, android.R.layout.simple_spinner_item);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	printOddEven.setAdapter(adapter);
        
        reverseOrder = (CheckBox) dialogView.findViewById(R.id.reverse_order);

        String title = getResources().getString(R.string.label_print_options);
        
        Dialog alert = new AlertDialog.Builder(activity)
			.setTitle(title)
			.setView(dialogView)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// getActivity can be null once the fragment is detached, hence the null check
					// before printing.
					BasePreviewActivity dActivity = (BasePreviewActivity) getActivity();
					// A copy count that fails to parse, or any other failure, is reported to
					// CrashReporter and no print is started.
					try {
						int copies = Integer.parseInt(printCopies.getText().toString());
						boolean all = printAll.isChecked();
						boolean reverse = reverseOrder.isChecked();
						if (dActivity != null) {
							// 0 = all pages, 1 = selected pages, 2 = page range
							if (all) {
								dActivity.printPages(0, null, printOddEven.getSelectedItemPosition(), copies, reverse);
							} else if (printSelected.isChecked()) {
								dActivity.printPages(1, null, printOddEven.getSelectedItemPosition(), copies, reverse);
							} else {
								// The range text is passed raw; the activity is left to interpret
								// it.
								dActivity.printPages(2, printPages.getText().toString(), printOddEven.getSelectedItemPosition(), copies, reverse);
							}
						}
					} catch (Exception e) {
						CrashReporter.report(e);
						e.printStackTrace();
					}
				}
			}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
        // Keeps the keyboard hidden when the dialog opens, even if the range field takes focus.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        printRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					printPages.requestFocus();
					// requestFocusFromTouch also switches to touch mode, so focus lands in the
					// field when the radio was tapped.
					printPages.requestFocusFromTouch();
				} else {
					// Moving focus to the root view takes it off the range field before the
					// keyboard is hidden.
					dialogView.requestFocus();
					try {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm != null)
							imm.hideSoftInputFromWindow(dialogView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					} catch (Exception e) {
						e.printStackTrace();
		               	CrashReporter.report(e);
					}
				}
			}
		});
        
        // Runs last because it needs every radio button and the range field already looked up.
        updateControls(somePagesSelected, rangeEnabled);

		return alert;
	}

	private void updateControls(boolean somePagesSelected, boolean printRangeEnabled) {
		this.somePagesSelected = somePagesSelected;
		// With no pages selected, the Selected option is disabled, and if it was checked the
		// choice falls back to All.
		if (!somePagesSelected) {
        	printSelected.setEnabled(false);
        	if (printSelected.isChecked())
        	    printAll.setChecked(true);
        } else {
        	// Selected is checked only when it goes from disabled to enabled, so an existing
        	// choice is not overridden.
        	if (!printSelected.isEnabled()) {
    			printSelected.setEnabled(true);
    			printSelected.setChecked(true);
    		}
        }
    	// A checked range with empty text cannot be printed, so the choice falls back to All.
    	if (printRange.isChecked() && "".equals(printPages.getText().toString()))
			printAll.setChecked(true);
    	printRange.setEnabled(printRangeEnabled);
        printPages.setEnabled(printRangeEnabled);
        // Focusability follows the enabled flag, so a disabled range field can't take focus or
        // raise the keyboard.
        printPages.setFocusable(printRangeEnabled);
        printPages.setFocusableInTouchMode(printRangeEnabled);
	}
}
