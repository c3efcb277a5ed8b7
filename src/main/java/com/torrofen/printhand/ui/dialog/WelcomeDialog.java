/*
 * Shows the first-run welcome dialog that leads the user into printer setup. newInstance packs
 * whether a quick discovery found printers, and optionally one printer's name, into the arguments;
 * onCreateDialog reads them back to pick the message and the buttons. The hammermill flag and
 * partner builds swap in a banner image and branded text and hide the "don't ask" checkbox. Every
 * button first stores the checkbox state through saveDontAskPreference, then opens its screen, if
 * it has one, and cancels the dialog.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.util.VendorChecks;
import com.torrofen.printhand.ui.ActivityPrinter;
import com.torrofen.printhand.ui.wizard.ActivityWizard;
import com.happy2print.premium.R;

public class WelcomeDialog extends DialogFragment {

    /**
     * Default shared preferences, assigned in onCreateDialog; saveDontAskPreference needs it set
     * before any button is pressed.
     */
    private SharedPreferences preferences;

    /**
     * Bound in onCreateDialog and read by saveDontAskPreference from each button handler.
     */
    private CheckBox dontAskCheckBox;

    /**
     * A null printerName leaves the key unset, so onCreateDialog reads null and treats a discovery
     * as having found several printers.
     */
    public static WelcomeDialog newInstance(boolean quickDiscovered, String printerName) {
        WelcomeDialog f = new WelcomeDialog();

        Bundle args = new Bundle();
        args.putBoolean("quick_discovered", quickDiscovered);
        if (printerName != null)
            args.putString("printer_name", printerName);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // getBoolean yields false when the key is missing, which selects the manual-setup layout.
        final boolean quickDiscovered = args.getBoolean("quick_discovered");
        String printerName = args.getString("printer_name");

        final Activity activity = getActivity();
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_welcome, null);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        dontAskCheckBox = (CheckBox) view.findViewById(R.id.check_dontask);

        String message;
        TextView welcomeMessage = ((TextView) view.findViewById(R.id.welcome_message));
        // Message choice: no discovery gives the plain setup text; a discovery with a name formats
        // that name into the found-printer text, so "Lobby" appears in the sentence; a discovery
        // without a name gives the several-printers text.
        message = getResources().getString(R.string.dialog_ask_setup_printer_text);
        if (quickDiscovered) {
            if (printerName != null)
                message = String.format(getResources().getString(R.string.dialog_ask_setup_found_printer_text), printerName);
            else
                message = getResources().getString(R.string.dialog_ask_setup_found_several_printer_text);
        }
        welcomeMessage.setText(message);

        // Branded builds recolour the message and hide the checkbox, but saveDontAskPreference
        // still stores its checked state.
        if (PrintHand.hammermill || VendorChecks.isPartnerBuild()) {
            welcomeMessage.setTextColor(getResources().getColor(R.color.hammermill_blue));

            dontAskCheckBox.setVisibility(View.GONE);

            // Branded editions show a banner image and their own welcome text
            if (PrintHand.hammermill) {
                // getIdentifier looks resources up by name at runtime and returns 0 when the name
                // is absent; getString(0) would then throw Resources.NotFoundException.
                int resId = getResources().getIdentifier("dialog_welcome_hammermill", "string", getActivity().getPackageName());
                message = getResources().getString(resId);
                int imgId = activity.getResources().getIdentifier("hammermill_color_copy_ream", "drawable", activity.getPackageName());
                ((ImageView) view.findViewById(R.id.banner_image)).setImageResource(imgId);
                // Each registered sign is wrapped in sup tags so Html.fromHtml renders it as
                // superscript.
                welcomeMessage.setText(Html.fromHtml(message.replace("\u00ae","<sup>\u00ae</sup>")));
            } else {
                int imgId = activity.getResources().getIdentifier("p2h_paper", "drawable", activity.getPackageName());
                ((ImageView) view.findViewById(R.id.banner_image)).setImageResource(imgId);
                int resId = activity.getResources().getIdentifier("dialog_welcome_happy2print", "string", activity.getPackageName());
                welcomeMessage.setText(resId);
            }

        } else {
            ((ImageView) view.findViewById(R.id.banner_image)).setVisibility(View.GONE);
        }

        // The title is label_welcome with the app's name formatted into it.
        String title = String.format(getResources().getString(R.string.label_welcome), getResources().getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(title)
            .setView(view);

        // Without a discovery the user gets two routes, the printer list and the setup wizard;
        // with one, a single button opens the wizard in quick-discover mode.
        if (!quickDiscovered) {
            builder
                .setPositiveButton(getResources().getString(R.string.button_manage_printers), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        saveDontAskPreference();
                        Intent intent = new Intent(activity, ActivityPrinter.class);
                        activity.startActivity(intent);
                        dialog.cancel();
                    }

                })
                .setNeutralButton(getResources().getString(R.string.button_printer_setup_wizard), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        saveDontAskPreference();
                        Intent intent = new Intent(activity, ActivityWizard.class);
                        activity.startActivity(intent);
                        dialog.cancel();
                    }

                });

        } else {
            // The label reads "complete setup" when one printer was named and "select printer"
            // when several were found.
            String buttonName = getResources().getString(R.string.button_select_printer);
            if (printerName != null)
                buttonName = getResources().getString(R.string.button_complete_setup);
            builder
                .setPositiveButton(buttonName, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        saveDontAskPreference();
                        Intent intent = new Intent(activity, ActivityWizard.class);
                        // quickDiscovered is always true in this branch, so the wizard always
                        // receives true here.
                        intent.putExtra("QuickDiscover", quickDiscovered);
                        activity.startActivity(intent);
                        dialog.cancel();
                    }
                    
                });
        }

        // Skip is added in both layouts; it saves the preference and only closes the dialog.
        builder
            .setNegativeButton(getResources().getString(R.string.button_skip), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    saveDontAskPreference();
                    dialog.cancel();
                }

            });

        return builder.create();
    }

    /**
     * An unchecked box writes false, overwriting an earlier true; commit writes synchronously
     * before the button's next step.
     */
    private void saveDontAskPreference() {
        boolean checked = dontAskCheckBox.isChecked();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("DontAskSetupPrinter", checked);
        editor.commit();
    }

}
