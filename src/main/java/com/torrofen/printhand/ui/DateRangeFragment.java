/*
 * Lets the user pick a date window for printing calendar events or call log entries, then opens
 * the matching preview screen for it. rangeIndex drives everything: applyRange turns it into
 * fromTime and toTime, updateLabels shows it, and the date pickers edit those times directly when
 * a custom range is chosen. initTodayBounds must run before applyRange, since every preset copies
 * todayStart or todayEnd. The print button checks the window, asks the preview activity whether it
 * holds any entries, and starts it with the window in milliseconds.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Toast;

import com.torrofen.printhand.ui.widget.OptionView;
import com.happy2print.premium.R;

import java.util.Date;

public class DateRangeFragment extends SourceFragment {
	
	Activity activity;
	View rootView;
	String[] rangeLabels;
	OptionView rangeOption;
	OptionView fromOption;
	OptionView toOption;
	Time fromTime;
	Time toTime;
	Time todayStart;
	Time todayEnd;
	/**
	 * Calendar ranges use 0 to 4 and call log ranges use 10 to 14, so one switch in applyRange
	 * covers both; the dialog and labels subtract 10 for the call log to index rangeLabels.
	 */
	int rangeIndex;
	boolean isCalendar;
	boolean isCallLog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (container == null) {
			return null;
		}
		
		activity = getActivity();

		isCalendar = "calendar".equals(getType());
		isCallLog = "call_log".equals(getType());
		rootView = inflater.inflate(R.layout.fragment_details_calendar, null);
		rootView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		
		// set default date range
		rangeIndex = isCalendar ? 2 : 12;
		// Defaults are 2, the next seven days, for the calendar and 12, the last seven days, for
		// the call log; each label array must list its ranges in the order the switch uses.
		rangeLabels = getResources().getStringArray(isCalendar ? R.array.calendar_ranges : R.array.call_log_ranges);
		
		// Date range
		rangeOption = (OptionView) rootView.findViewById(R.id.option_range);
		rangeOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder rangeDialog = new AlertDialog.Builder(activity);
				rangeDialog.setTitle(R.string.label_date_range);
				rangeDialog.setSingleChoiceItems(rangeLabels, 
						(isCalendar ? rangeIndex : rangeIndex - 10), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						dialog.dismiss();
						// Turns the dialog position back into the shared encoding; in the call
						// log, item 1 becomes 11, yesterday.
						rangeIndex = isCalendar ? item : item + 10;
						applyRange();
						updateLabels();
					}
				});
				AlertDialog alertDialog = rangeDialog.create();
				alertDialog.show();
            }
        });
				
		// From date
		fromOption = (OptionView)rootView.findViewById(R.id.option_from);
		fromOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog pickerDialog = new DatePickerDialog(activity, fromListener, 
						fromTime.year, fromTime.month, fromTime.monthDay);
				pickerDialog.show();
            }
        });

		// To date
		toOption = (OptionView)rootView.findViewById(R.id.option_to);
		toOption.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog pickerDialog = new DatePickerDialog(activity, toListener, 
						toTime.year, toTime.month, toTime.monthDay);
				pickerDialog.show();
            }
        });
		
		// Current date
		initTodayBounds();
		
		// Apply date range
		applyRange();
		updateLabels();

		rootView.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				try {
					
					((BaseActivity) activity).showProgressMessage(getResources().getString(R.string.label_processing));
					
					// check time range
					if (toTime.before(fromTime)) {
						// An end before the start is refused before any lookup is made.
						Toast.makeText(activity, R.string.toast_incorrect_date_range, Toast.LENGTH_LONG).show();
						((BaseActivity) activity).dismissProgress();
						return;
					}

					// showing preview of events
					((BaseActivity) activity).showProgressMessage(getResources().getString(R.string.label_processing));
					Intent intent = new Intent();
					boolean hasEntries = true;
					if (isCalendar) {
						hasEntries = ActivityPreviewCalendar.hasCalendarEvents(fromTime.toMillis(false), toTime.toMillis(false));
						intent.setClass(activity, ActivityPreviewCalendar.class);
					} else if (isCallLog) {
						hasEntries = ActivityPreviewCallLog.hasCallLogEntries(fromTime.toMillis(false), toTime.toMillis(false));
						intent.setClass(activity, ActivityPreviewCallLog.class);
					}
					((BaseActivity) activity).dismissProgress();
					

					// apply some params and continue on preview activity
					if (hasEntries) {
						intent.putExtra("type", getType());
						intent.putExtra("start", fromTime.toMillis(false));
						intent.putExtra("end", toTime.toMillis(false));
						startActivityForResult(intent, 10);
					} else {
						((BaseActivity) activity).dismissProgress();
						Toast.makeText(getActivity(), isCalendar ? R.string.toast_empty_calendar : R.string.toast_empty_call_log, Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {
					// A failure in the lookup or launch is written to the stack trace and the
					// click ends there.
					e.printStackTrace();
				}
            	
            }
            
        });
		
		return rootView;
		
	}
	
	/**
	 * Today's bounds come from the current time in the default time zone, cut to 00:00:00 and
	 * 23:59:59 of the same day; the presets copy them, so the bounds themselves never change.
	 */
	private void initTodayBounds() {
		todayStart = new Time();
		todayStart.set(new Date().getTime());
		todayStart.minute = 0;
		todayStart.hour = 0;
		todayStart.second = 0;
		todayEnd = new Time(todayStart);
		todayEnd.hour = 23;
		todayEnd.minute = 59;
		todayEnd.second = 59;
	}

	/**
	 * Moves the window by editing monthDay and calling normalize, which rolls over months and
	 * years; on the 28th of a 30-day month, next week sets toTime to day 34, normalized to the 4th
	 * of the next month. The custom cases leave fromTime and toTime as they were, so switching to
	 * custom starts from the last preset.
	 */
	void applyRange() {
		switch (rangeIndex) {
		case 0:
			// Today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			break;
		case 1:
			// Tomorrow
			fromTime = new Time(todayStart);
			fromTime.monthDay++;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay++;
			toTime.normalize(false);
			break;
		case 2:
			// Next week
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			toTime.monthDay += 6;
			toTime.normalize(false);
			break;
		case 3:
			// Next month
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			// Adding 29 days makes a 30-day window that counts today.
			toTime.monthDay += 29;
			toTime.normalize(false);
			break;
		case 4:
			// Custom range
			break;
		case 10:
			// Today
			fromTime = new Time(todayStart);
			toTime = new Time(todayEnd);
			break;
		case 11:
			// Yesterday
			fromTime = new Time(todayStart);
			fromTime.monthDay--;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			toTime.monthDay--;
			toTime.normalize(false);
			break;
		case 12:
			// Last week
			fromTime = new Time(todayStart);
			// Subtracting 6 days makes a seven-day window ending today.
			fromTime.monthDay -= 6;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;
		case 13:
			// Last month
			fromTime = new Time(todayStart);
			fromTime.monthDay -= 29;
			fromTime.normalize(false);
			toTime = new Time(todayEnd);
			break;
		case 14:
			// Custom range
			break;
		}
	}
	
	/**
	 * The date fields are editable only for the custom cases 4 and 14; "%x" prints each time as
	 * the locale's date.
	 */
	protected void updateLabels() {
		rangeOption.setValue(rangeLabels[isCalendar ? rangeIndex : rangeIndex - 10]);
			
		// Check if custom range selection
		boolean isCustomRange = (rangeIndex == 4 || rangeIndex == 14);
		fromOption.setValue(fromTime.format("%x"));
		fromOption.setEnabled(isCustomRange);
		toOption.setValue(toTime.format("%x"));
		toOption.setEnabled(isCustomRange);
	}
	
	/**
	 * Only the date fields change, so fromTime keeps the 00:00:00 it got from a preset and the
	 * whole chosen day stays in the window.
	 */
	private DatePickerDialog.OnDateSetListener fromListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int year, int month, int day) {
			fromTime.year = year;
			fromTime.month = month;
			fromTime.monthDay = day;
			updateLabels();
		}
	};

	/**
	 * Likewise toTime keeps 23:59:59 from its preset, so the chosen end day is included in full.
	 */
	private DatePickerDialog.OnDateSetListener toListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker picker, int year, int month, int day) {
		    toTime.year = year;
		    toTime.month = month;
		    toTime.monthDay = day;
			updateLabels();
		}
	};
	
}
