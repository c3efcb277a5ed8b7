/*
 * Tells the user that no driver was found and offers to select one manually. The positive button
 * calls selectManually on a Listener, and Cancel only closes the dialog. onAttach resolves the
 * Listener from the target fragment when one is set, otherwise from the hosting context, and fails
 * with IllegalArgumentException if that object does not implement the interface.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.happy2print.premium.R;

public class DialogFragmentDriverNotFound extends DialogFragment {
	
	public interface Listener {
		
		void selectManually();
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.driver_not_found_text)
				.setPositiveButton(R.string.select_manually, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `listener` was set in onAttach, which runs before the dialog is created,
						// so it is available when the button is clicked.
						listener.selectManually();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
	}
	
	private Listener listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// A target fragment takes precedence; the context is used only when none is set, so an
		// activity that implements Listener is ignored once a target exists.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName() + 
						"must implement DialogFragmentDriverNotFound.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentDriverNotFound.Listener");
			}
		}
		
	}
	
}
