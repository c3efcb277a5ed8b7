package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.ConnectionState;
import com.torrofen.printservice.discover.SmbDiscovery;
import com.happy2print.premium.R;

import java.util.regex.Pattern;

/**
 * Manual setup of a shared printer on a computer the SMB scan did not find: the running search
 * browses the computer typed here (SmbDiscovery.browseHost) with the workgroup (domain), login and
 * password typed beside it, anonymously when the login is empty, and lists its printers. When the
 * computer asks for another login, the search requests it as usual.
 */
public class SmbPrinterSetupDialog extends DialogFragment {

	/**
	 * Letters, digits, '-' and '.' only; emptiness is checked on its own.
	 */
	private static final Pattern hostPattern = Pattern.compile("^[-.a-zA-Z0-9]*$");

	private ActivityPrinter.WorkgroupCallback search;
	private EditText domainField;
	private EditText pathField;
	private EditText loginField;
	private EditText passwordField;

	public SmbPrinterSetupDialog() {
	}

	public SmbPrinterSetupDialog(ActivityPrinter.WorkgroupCallback search) {
		this.search = search;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_printer_manual_setup_smb, null);
		domainField = (EditText) view.findViewById(R.id.printer_domain);
		pathField = (EditText) view.findViewById(R.id.printer_path);
		loginField = (EditText) view.findViewById(R.id.edit_login);
		passwordField = (EditText) view.findViewById(R.id.edit_password);

		return new AlertDialog.Builder(getActivity())
				.setView(view)
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.button_cancel, null)
				.create();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The OK listener is replaced once the button exists, so bad input keeps the dialog open.
		AlertDialog dialog = (AlertDialog) getDialog();
		if (dialog != null) {
			Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String domain = domainField.getText().toString().trim();
					String host = pathField.getText().toString().trim();
					if (domain.equals("") || host.equals("") || !hostPattern.matcher(host).matches() || !hostPattern.matcher(domain).matches()) {
						Toast.makeText(getActivity(), R.string.empty_or_incorrect_path, Toast.LENGTH_LONG).show();
						return;
					}
					// Without a running search there is nothing to browse the computer with.
					if (search == null || ConnectionState.scanner == null) {
						Toast.makeText(getActivity(), R.string.label_scanning_not_started, Toast.LENGTH_LONG).show();
						return;
					}
					((SmbDiscovery) ConnectionState.scanner).browseHost(host, domain, loginField.getText().toString(), passwordField.getText().toString());
					dismiss();
				}
			});
		}
	}
}
