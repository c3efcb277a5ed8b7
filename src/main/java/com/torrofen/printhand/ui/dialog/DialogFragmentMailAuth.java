/*
 * A dialog that collects mail account settings and tests them with a login before the account is
 * returned. When OK is tapped, the fields are read into a MailAccount and a progress message is
 * shown. A worker thread then calls getStore, and the outcome goes to the handler set through
 * setHandler. If no handler is set, the check still runs but nothing is reported.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.torrofen.printhand.mail.MailAccount;
import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

/**
 * Adds a mail account: the address, password and server (IMAP or POP3) are tried by logging in.
 * The result goes to the handler: what 2 with the new MailAccount in obj, or what 3 with arg1 0
 * and the error text in obj. Nothing is sent when the user cancels.
 */
public class DialogFragmentMailAuth extends DialogFragment {

	/**
	 * Must be set before OK is tapped; the click copies it, so a later change does not reach a
	 * check already running.
	 */
	private Handler handler;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_mail_auth, null);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.button_add_account)
			.setView(view)
			.setCancelable(false)
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Every field except the password is trimmed, so spaces inside a password are
					// kept.
					String email = ((EditText) view.findViewById(R.id.email_edit)).getText().toString().trim();
					String password = ((EditText) view.findViewById(R.id.password_edit)).getText().toString();
					boolean pop3 = ((RadioButton) view.findViewById(R.id.protocol_pop3)).isChecked();
					String host = ((EditText) view.findViewById(R.id.host_edit)).getText().toString().trim();
					String portText = ((EditText) view.findViewById(R.id.port_edit)).getText().toString().trim();
					boolean ssl = ((CheckBox) view.findViewById(R.id.ssl_check)).isChecked();
					String login = ((EditText) view.findViewById(R.id.login_edit)).getText().toString().trim();
					// An empty or non-numeric port, such as "abc", leaves port at 0.
					int port = 0;
					try {
						port = Integer.parseInt(portText);
					} catch (NumberFormatException e) {
						// no port: the protocol's usual one
					}

					final MailAccount account = new MailAccount(email, pop3 ? MailAccount.PROTOCOL_POP3 : MailAccount.PROTOCOL_IMAP,
							host, port, ssl, login, password);
					final Activity activity = getActivity();
					final Handler resultHandler = handler;
					((BaseActivity) activity).showProgressMessage(activity.getString(R.string.label_processing));
					new Thread() {
						@Override
						public void run() {
							try {
								// A successful getStore is what proves the login; the account is
								// sent only after it.
								account.getStore();
								if (resultHandler != null) {
									resultHandler.obtainMessage(2, account).sendToTarget();
								}
							} catch (Exception e) {
								e.printStackTrace();
								if (resultHandler != null) {
									// arg1 is always 0 here. When the exception has no message,
									// its toString is sent instead so obj is never null.
									resultHandler.obtainMessage(3, 0, 0, e.getMessage() != null ? e.getMessage() : e.toString()).sendToTarget();
								}
							}
						}
					}.start();
				}
			})
			.setNegativeButton(R.string.button_cancel, null)
			.create();
	}
}
