/*
 * Asks the user to confirm installing an alternative renderer; OK calls onConfirmed on the target
 * fragment, and Cancel just cancels. The caller must set a target fragment that implements
 * ConfirmListener before showing, because the OK handler casts it directly.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.happy2print.premium.R;

/**
 * Dialog to confirm installing the alternative renderer
 */

public class InstallRendererDialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Inner listener that is called when user confirms installation
     */
    public interface ConfirmListener {

        public void onConfirmed();

    }

    public static InstallRendererDialogFragment newInstance() {
        return new InstallRendererDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No explicit dismiss is needed for OK, because AlertDialog closes itself after a button
        // listener returns.
        return new AlertDialog.Builder(getActivity())
            .setIcon(R.drawable.ic_dialog_alert)
            .setTitle(R.string.dialog_user_action_title)
            .setMessage(R.string.dialog_install_alternative_render)
            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ConfirmListener)getTargetFragment()).onConfirmed();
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
