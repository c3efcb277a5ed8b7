/*
 * Asks whether to install drivers. The Install button calls install on a Listener, and Cancel
 * simply closes the dialog. onAttach picks the Listener from the target fragment when one is set,
 * and otherwise from the attaching context. If that object is not a Listener, onAttach throws
 * IllegalArgumentException, so a misconfigured host fails when the dialog attaches rather than
 * when the button is clicked.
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

public class DialogFragmentInstallDrivers extends DialogFragment {
	
	public interface Listener {
		
		void install();
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.ask_install_driver_text)
				.setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Relies on onAttach, which runs before onCreateDialog, having assigned
						// `listener`.
						listener.install();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
	}
	
	private Listener listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The context serves as the Listener only when no target fragment is set.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName() + 
						"must implement DialogFragmentInstallDrivers.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentInstallDrivers.Listener");
			}
		}
		
	}
	
}
