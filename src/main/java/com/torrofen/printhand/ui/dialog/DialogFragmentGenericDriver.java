/*
 * Reports that a generic driver was found and offers to use it. The positive button calls
 * useGeneric on a Listener, and Cancel just closes the dialog. The Listener comes from the target
 * fragment if one is set, or otherwise from the context the dialog attaches to. If the chosen
 * object does not implement the interface, onAttach throws IllegalArgumentException.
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

public class DialogFragmentGenericDriver extends DialogFragment {
	
	public interface Listener {
		
		void useGeneric();
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.generic_driver_found_text)
				.setPositiveButton(R.string.use_generic, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Safe to call here because onAttach assigned `listener` before
						// onCreateDialog ran.
						listener.useGeneric();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
	}
	
	private Listener listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// The target fragment wins when present; the attaching context, normally the activity, is
		// the fallback.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			try {
				listener = (Listener) context;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(context.getClass().getName() + 
						"must implement DialogFragmentGenericDriver.Listener or target fragment must be set");
			}
		} else {
			try {
				listener = (Listener) fragment;
			} catch (ClassCastException e) {
				throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentGenericDriver.Listener");
			}
		}
		
	}
	
}
