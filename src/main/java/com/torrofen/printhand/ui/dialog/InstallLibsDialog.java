/*
 * Shows the dialogs that ask whether to install render libraries. Builder collects the activity,
 * the reinstall flag and the two button listeners, and build() copies them into a new instance;
 * the constructor is private, so this is the only way to create one. showInstallDialog offers a
 * choice that isOnlyRenderChecked reports afterwards, while showRenderOnlyDialog hides that choice
 * and shows a fixed message.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torrofen.printhand.ui.BaseActivity;
import com.happy2print.premium.R;

public class InstallLibsDialog  {
    private BaseActivity activity;
    private boolean reinstall;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;
    /**
     * Set only by showInstallDialog, so isOnlyRenderChecked needs that call first or it
     * dereferences null.
     */
    private RadioButton onlyRenderOption;

    private InstallLibsDialog(BaseActivity activity) {
        this.activity = activity;
    }

    public boolean isOnlyRenderChecked() {
        return onlyRenderOption.isChecked();
    }

    public void showInstallDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.install_libs_dialog, null);

        onlyRenderOption = (RadioButton) view.findViewById(R.id.only_render);
        TextView messageText = (TextView) view.findViewById(R.id.install_message);

        // The reinstall flag picks between the reinstall text and the first-install text.
        int messageResId = reinstall ? R.string.dialog_reinstall_render_text : R.string.dialog_install_render_text;
        messageText.setText(messageResId);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Both dialogs use the same listeners; a null listener still lets its button close the
        // dialog, just without a callback.
        builder.setView(view)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_user_action_title)
                .setPositiveButton(R.string.button_ok, positiveListener)
                .setNegativeButton(R.string.button_cancel, negativeListener)
        ;
        builder.create().show();
    }

    public void showRenderOnlyDialog() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.install_libs_dialog, null);

        // Hides the library choice, so this method never sets onlyRenderOption.
        view.findViewById(R.id.choose_libs).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.install_message)).setText(R.string.dialog_install_render_only_text);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.dialog_user_action_title)
                .setPositiveButton(R.string.button_ok, positiveListener)
                .setNegativeButton(R.string.button_cancel, negativeListener)
        ;
        builder.create().show();
    }

    /**
     * Fields left unset stay null or false; the activity must be set, because both show methods
     * inflate views and build dialogs with it.
     */
    public static class Builder {
        private BaseActivity activity;
        private boolean reinstall;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder setActivity(BaseActivity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setReinstall(boolean reinstall) {
            this.reinstall = reinstall;
            return this;
        }

        public Builder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public Builder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }

        public InstallLibsDialog build() {
            InstallLibsDialog dialog = new InstallLibsDialog(activity);
            dialog.reinstall = reinstall;
            dialog.positiveListener = positiveListener;
            dialog.negativeListener = negativeListener;
            return dialog;
        }
    }
}
