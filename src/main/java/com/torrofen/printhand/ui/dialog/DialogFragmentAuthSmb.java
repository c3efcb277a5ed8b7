/*
 * Shows a dialog that cannot be cancelled and asks for a login and password. OK passes both texts
 * to the target fragment's onCredentials, and Cancel calls its onCancel. The target fragment must
 * be set and must implement Listener. onAttach resolves it into `listener` before the dialog is
 * built, so the buttons can call it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.happy2print.premium.R;

public class DialogFragmentAuthSmb extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_authorization, null);

		// Setting this on the fragment as well as the builder stops back presses and outside taps
		// from closing the dialog. The buttons are then the only way out, and each one reports to
		// the listener.
		setCancelable(false);
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(R.string.password_for_computer_or_domain_required).setView(view)
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fields are looked up when OK is clicked, so the texts are read as
						// typed at that moment; empty input is passed on unchanged.
						EditText loginView = view.findViewById(R.id.login_edit);
						EditText passwordView = view.findViewById(R.id.password_edit);

						listener.onCredentials(loginView.getText().toString(), passwordView.getText().toString());
					}
				}).setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						listener.onCancel();

					}
				}).create();

		return dialog.create();
	}

	public interface Listener {
		
		public void onCredentials(String login, String password);
		public void onCancel();

	}

	private Listener listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Unlike the driver dialogs, there is no fallback to the host activity: without a target
		// fragment, attaching fails at once.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}
		
		try {
			// A target fragment that is not a Listener turns the ClassCastException into an
			// IllegalArgumentException naming its class.
			listener = (Listener) fragment;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentAuthSmb.Listener");
		}
		
	}
}
