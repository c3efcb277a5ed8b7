/*
 * Shows a sale offer from its argument texts. Upgrade closes this dialog and opens
 * PaymentUpgradeDialog for the host activity; Cancel only closes it.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

/**
 * Announces a sale: the "header" and "message" arguments are the offer's ready texts. Upgrade
 * opens the payment dialog.
 */
public class SaleUpgradeDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Arguments must be set before the dialog is shown; the title and message come only from
		// them.
		Bundle args = getArguments();
		return new AlertDialog.Builder(getActivity())
			.setIcon(R.drawable.ic_logo)
			.setTitle(args.getString("header"))
			.setMessage(args.getString("message"))
			.setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This dialog is closed before the payment dialog opens, so the two are never
					// shown together.
					dialog.cancel();
					PaymentUpgradeDialog payment = new PaymentUpgradeDialog((BaseActivity) getActivity());
					// The activity's fragment manager is used because this dialog is already
					// closing.
					payment.show(getActivity().getSupportFragmentManager(), "DialogFragmentPayment");
				}
			})
			.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
	}
}
