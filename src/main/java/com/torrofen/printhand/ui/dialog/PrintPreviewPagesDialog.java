/*
 * Shows the same print options layout as PrintPagesDialog, but the host is an ActivityPreviewV2
 * and the page string is built here. On OK, All becomes "1" or "1-N" from the controller's page
 * count. Selected becomes a comma-separated list of 1-based page numbers read from the activity's
 * SparseBooleanArray. Range passes the typed text as is. The string goes to the controller's
 * printPages together with the odd/even position, the copy count, true and the reverse flag. The
 * range and pages-allowed arguments are kept in locals, used only while the dialog is built.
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
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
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
import com.torrofen.printhand.ui.ActivityPreviewV2;
import com.happy2print.premium.R;

public class PrintPreviewPagesDialog extends DialogFragment{

	private RadioButton printAll;
	private RadioButton printSelected;
	private RadioButton printRange;
	private EditText printCopies;
	private EditText printPages;
	private Spinner printOddEven;
	private CheckBox reverseOrder;

	private boolean somePagesSelected;
	private View dialogView;

	/**
	 * Stores the flags in the arguments Bundle so they survive fragment recreation and are read
	 * back in onCreateDialog.
	 */
	public static PrintPreviewPagesDialog newInstance(boolean somePagesSelected, boolean printRangeEnabled, int pagesAllowed) {
		PrintPreviewPagesDialog alert = new PrintPreviewPagesDialog();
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
		boolean rangeEnabled = getArguments().getBoolean("print_range_enabled");
		int pagesAllowed = getArguments().getInt("pages_allowed");
		// Zero or a negative value leaves the label untouched; the count is shown only, never
		// enforced here.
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
				int c = Integer.parseInt(printCopies.getText().toString());
				// The count is capped at 10: 9 becomes 10, and 10 stays 10.
				if (c < 10) c++;
				printCopies.setText(String.valueOf(c));
			}
		});
		((Button) dialogView.findViewById(R.id.print_copies_minus)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int c = Integer.parseInt(printCopies.getText().toString());
				// The count is floored at 1: 2 becomes 1, and 1 stays 1.
				if (c > 1) c--;
				printCopies.setText(String.valueOf(c));
			}
		});

		printPages = (EditText) dialogView.findViewById(R.id.print_pages);
		// Any key in the range field selects the range option; returning false lets the key still
		// reach the EditText.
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
						// The cast requires the host to be an ActivityPreviewV2; the null check
						// covers a detached fragment.
						ActivityPreviewV2 dActivity = (ActivityPreviewV2) getActivity();
						// A copy count that fails to parse, or any controller failure, is reported
						// to CrashReporter and nothing is printed.
						try {
							int copies = Integer.parseInt(printCopies.getText().toString());
							boolean reverse = reverseOrder.isChecked();
							if (dActivity != null) {
								if (printAll.isChecked()) {
									// With one page the range is "1"; with 12 pages it is "1-12".
									String range = dActivity.getController().getPageCount() == 1 ? "1" : "1-" + dActivity.getController().getPageCount();
									dActivity.getController().printPages(range, printOddEven.getSelectedItemPosition(), copies, true, reverse);
								} else if (printSelected.isChecked()) {
									// SparseBooleanArray keeps keys in ascending order, so the
									// list comes out in page order: entries {0:true, 2:false,
									// 4:true} give "1,5". If no value is true, an empty string is
									// passed.
									SparseBooleanArray selected = dActivity.getSelectedPages();
									StringBuilder pages = new StringBuilder();
									// page numbers are 1-based, keys are 0-based indexes
									for (int i = 0; i < selected.size(); i++) {
										int key = selected.keyAt(i);
										boolean value = selected.valueAt(i);
										if (value) {
											if (pages.length() > 0) {
												pages.append(',');
											}
											pages.append(key + 1);
										}

									}
									dActivity.getController().printPages(pages.toString(), printOddEven.getSelectedItemPosition(), copies, true, reverse);
								} else {
									// The typed range is passed without checking; the controller
									// interprets it.
									dActivity.getController().printPages(printPages.getText().toString(), printOddEven.getSelectedItemPosition(), copies, true, reverse);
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

		// getWindow can return null, so the soft input mode is set only when a window exists.
		Window window = alert.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}


		printRange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, focus moves into the range field; requestFocusFromTouch also
				// handles the case where the radio was tapped.
				if (isChecked) {
					printPages.requestFocus();
					printPages.requestFocusFromTouch();
				} else {
					// When unchecked, focus moves to the root view and the keyboard is hidden only
					// if it was not forced open (HIDE_NOT_ALWAYS).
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

		// Runs after all views are found, because it reads and changes the radio buttons and the
		// range field.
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
			// Selected is checked only on the switch from disabled to enabled, so an existing user
			// choice is kept.
			if (!printSelected.isEnabled()) {
				printSelected.setEnabled(true);
				printSelected.setChecked(true);
			}
		}
		// An empty range cannot be printed, so a checked range with no text falls back to All.
		if (printRange.isChecked() && "".equals(printPages.getText().toString()))
			printAll.setChecked(true);
		printRange.setEnabled(printRangeEnabled);
		printPages.setEnabled(printRangeEnabled);
		// Focusability follows the enabled flag, so a disabled range field can't receive focus or
		// raise the keyboard.
		printPages.setFocusable(printRangeEnabled);
		printPages.setFocusableInTouchMode(printRangeEnabled);
	}
}
