/*
 * Collects a domain, a host path, a login and a password for connecting to an SMB printer. Input
 * is checked when OK is pressed, and the target fragment's onConnect receives it only when it
 * passes. onCreateDialog inflates the view and keeps the four fields. onStart then replaces the OK
 * button's click handling, so a rejected input leaves the dialog open with a toast instead of
 * closing it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.happy2print.premium.R;

import java.util.regex.Pattern;

public class DialogFragmentHostConnectSmb extends DialogFragment {
	
	/**
	 * Accepts only ASCII letters, digits, hyphens and dots. Because of `*` an empty string also
	 * matches, so emptiness is checked separately. For example "print-srv.local" matches, while
	 * "srv_1" and "host 1" do not.
	 */
	private static final Pattern hostPattern = Pattern.compile("^[-.a-zA-Z0-9]*$");

	/**
	 * Assigned in onCreateDialog and read by the OK click handler set up in onStart.
	 */
	private EditText domainField;
    private EditText pathField;
	private EditText loginField;
    private EditText passwordField;

	public interface Listener {
		
		public void onConnect(String domain, String host, String login, String password);
		
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    
	    AlertDialog dialog = (AlertDialog) getDialog();
	    if (dialog != null) {
			Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
	        // A listener set directly on the button replaces the builder's click handling, which
	        // would dismiss the dialog on every press. Here the dialog closes only through the
	        // explicit dismiss after valid input.
	        okButton.setOnClickListener(new View.OnClickListener() {
	            
	        	@Override
	            public void onClick(View view) {

					String login = DialogFragmentHostConnectSmb.this.loginField.getText().toString();
					String domain = DialogFragmentHostConnectSmb.this.domainField.getText().toString();
					String path = DialogFragmentHostConnectSmb.this.pathField.getText().toString();
					String password = DialogFragmentHostConnectSmb.this.passwordField.getText().toString();

	        		
	        		// Both domain and path must be non-empty and match the pattern; login and
	        		// password are not checked. Example: domain "WORKGROUP" with path "" shows the
	        		// toast and keeps the dialog open.
	        		if (domain.equals("") || path.equals("") || !hostPattern.matcher(path).matches() || !hostPattern.matcher(domain).matches()) {
	        			Toast.makeText(getActivity(), R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
	        		} else {
						// The path text is passed as the `host` argument of onConnect.
						listener.onConnect(domain, path, login, password);

	        			dismiss();
	        		}
	        		
	            }
	        });
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// The fields must be bound here, before onStart runs, because the click handler reads
		// them.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);

		domainField = (EditText) view.findViewById(R.id.printer_domain);
		pathField = (EditText) view.findViewById(R.id.printer_path);
		loginField = (EditText) view.findViewById(R.id.edit_login);
		passwordField = (EditText) view.findViewById(R.id.edit_password);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(R.string.ok, null)
				.setNegativeButton(getResources().getString(R.string.cancel), null)
				.create();
	}
	
	private Listener listener;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// A target fragment is required, and it must implement Listener; otherwise attaching
		// throws IllegalArgumentException.
		Fragment fragment = getTargetFragment();
		if (fragment == null) {
			throw new IllegalArgumentException("setTargetFragment must be called before instantiation of" + getClass().getName());
		}
		
		try {
			listener = (Listener) fragment;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException(fragment.getClass().getName() + " must implement DialogFragmentHostConnectSmb.Listener");
		}
		
	}
}
