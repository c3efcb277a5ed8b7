/*
 * Extends AlertDialog.Builder with an optional "don't ask again" checkbox stored in the default
 * shared preferences. Both constructors inflate the custom layout and keep a reference to the
 * checkbox. setDontAskOption then binds the checkbox to a preference key, and show() checks that
 * key before displaying. When the stored flag is true, show() skips the dialog, calls the skip
 * listener and returns null, so callers of show() must handle a null result.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.happy2print.premium.R;

/**
 * Builds dialog that asks whether don`t ask in the future
 */
public class DontAskAgainDialogBuilder extends AlertDialog.Builder {

	private String prefKey;
	private CheckBox dontAskCheckBox;
	private Context context;
	private SkipListener skipListener;

	public DontAskAgainDialogBuilder(Context context, String message, int positiveButton, DialogInterface.OnClickListener onClickListener, int negativeButton) {
		super(context);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = layoutInflater.inflate(R.layout.custom_dialog, null);
		dontAskCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_dontask);

		setView(rootView);
		setMessage(message);
		setPositiveButton(positiveButton, onClickListener);
		// A resource id of 0 means no negative button; otherwise the negative button simply
		// cancels the dialog.
		if (negativeButton != 0) {
			setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
		}
	}

	/**
	 * This form has only a negative button, and it is wired to the caller's listener.
	 */
	public DontAskAgainDialogBuilder(Context context, String message, int negativeButton, DialogInterface.OnClickListener onClickListener) {
		super(context);
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = layoutInflater.inflate(R.layout.custom_dialog, null);
		dontAskCheckBox = (CheckBox) rootView.findViewById(R.id.checkbox_dontask);

		setView(rootView);
		setMessage(message);
		setNegativeButton(negativeButton, onClickListener);		
	}
	
	/**
	 * Adds don`t ask option
	 * @param prefKey Preference key that defines whether to ask
	 */
	public AlertDialog.Builder setDontAskOption(String checkBoxLabel, final String prefKey, SkipListener skipListener) {
		this.prefKey = prefKey;
		this.skipListener = skipListener;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		dontAskCheckBox.setText(checkBoxLabel);
		// The checkbox starts from the stored value, which defaults to false when the key is
		// absent.
		dontAskCheckBox.setChecked(prefs.getBoolean(prefKey, false));
		dontAskCheckBox.setVisibility(View.VISIBLE);
		dontAskCheckBox.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is written at once, so the choice is kept even if the dialog is
				// cancelled rather than confirmed.
				prefs.edit().putBoolean(prefKey, isChecked).commit();
			}
		});
		
		return this;
	}
	
	@Override
	public AlertDialog show() {
		// Without a call to setDontAskOption, prefKey is null and the dialog is always shown. Only
		// show() checks the flag; a dialog built with create() and shown directly skips this
		// check.
		if ((prefKey != null) && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(prefKey, false)) {
			if (skipListener != null) {
				skipListener.onSkipped();
			}
			return null;
		}
		return super.show();
	}
	
	/**
	 * Listener for defining when to skip showing the dialog 
	 */
	public static interface SkipListener {

		/**
		 * Called when we should skip the dialog
		 */
		public void onSkipped();
		
	}
	
}
