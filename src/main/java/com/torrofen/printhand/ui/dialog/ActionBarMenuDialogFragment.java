/*
 * Builds the app's overflow menu inside the action-bar dialog. onCreateView starts from About,
 * Help, Feedback and one of two Tell others labels, removes or adds entries according to vendor
 * flags, and hands the list to a text adapter. Taps are routed by position to the activity's menu
 * helper, so the click mapping depends on the exact list that was built here.
 */
package com.torrofen.printhand.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.widget.TextListAdapter;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

import java.util.ArrayList;

/**
 * Menu action bar dialog
 */
public class ActionBarMenuDialogFragment extends ActionBarDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The fourth entry is the hm variant of the Tell others label when either hammermill check
        // is true, and the regular label otherwise.
        final ArrayList<String> values = ListFactory.newArrayList(new String[] {     getString(R.string.about),
                                                                    getString(R.string.help),
                                                                    getString(R.string.send_feedback),
                                                                    (!PrintHand.hammermill && !PrintHand.isHammermillVendor())? getString(R.string.label_tell_others) : getString(R.string.label_tell_others_hm)});
        // Entries are removed by their text: the first matching string goes, and removing a string
        // that is not in the list does nothing. This branch removes only the regular Tell others
        // label, so the hm variant stays.
        if (VendorChecks.isFeedbackFreeBrand() || VendorChecks.isFeedbackFreePartner()) {
            values.remove(getString(R.string.label_tell_others));
            values.remove(getString(R.string.send_feedback));
        }
        if (PrintHand.tellOthersHidden) {
            values.remove(getString(R.string.label_tell_others));
            values.remove(getString(R.string.label_tell_others_hm));
        }

        // Exit is appended after whatever remains. For example, About, Help, Feedback, Tell others
        // becomes About, Exit.
        if (VendorChecks.isExitMenuBrand()) {
            values.remove(getString(R.string.help));
            values.remove(getString(R.string.label_tell_others));
            values.remove(getString(R.string.send_feedback));
            values.add(values.size(), getString(R.string.exit));
        }

        // For example, About, Help, Feedback, Tell others becomes just About. Exit or the hm Tell
        // others label, if present, are kept.
        if (VendorChecks.isHelpFreeBrand() || VendorChecks.isHelpFreePartner()) {
            values.remove(getString(R.string.help));
            values.remove(getString(R.string.label_tell_others));
            values.remove(getString(R.string.send_feedback));
        }

        // Survey is appended last, after any Exit entry.
        if (PrintHand.hammermill || PrintHand.isHammermillVendor()) {
            values.add(getString(R.string.label_survey));
        }

        // The click handler below keeps using the same values list to work out which entries were
        // removed.
        adapter = new TextListAdapter(getActivity(), values, true);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clicks are handled by position, not text. Each branch assumes a fixed order:
                // partner_alpha expects About, Help, Survey; partner_beta expects About, Exit,
                // Survey; all other brands expect About, Help, Feedback, Tell others, Survey, with
                // absent Feedback or Tell others entries skipped when mapping the position. Any
                // change to the list building above must be mirrored here. Positions with no
                // matching case only dismiss.
                if (PrintHand.getVendor().equals("partner_alpha")) {
                    switch (i) {
                        case 0:
                            ((BaseActivity)getActivity()).getMenuHelper().showAbout();
                            dismiss();
                            break;
                        case 1:
                            ((BaseActivity)getActivity()).getMenuHelper().showHelp();
                            dismiss();
                            break;
                        case 2:
                            ((BaseActivity)getActivity()).getMenuHelper().showPrintSuccess();
                            dismiss();
                            break;
                        default:
                            dismiss();
                            break;
                    }
                } else if (PrintHand.getVendor().equals("partner_beta")) {
                    switch (i) {
                        case 0:
                            ((BaseActivity)getActivity()).getMenuHelper().showAbout();
                            dismiss();
                            break;
                        case 1:
                            ((BaseActivity)getActivity()).getMenuHelper().goHome();
                            dismiss();
                            break;
                        case 2:
                            ((BaseActivity)getActivity()).getMenuHelper().showPrintSuccess();
                            dismiss();
                            break;
                        default:
                            dismiss();
                            break;
                    }
                } else {
                    // Example: with Feedback removed, the list is About, Help, Tell others,
                    // Survey; a tap at 2 becomes 3 (Tell others) and a tap at 3 becomes 4
                    // (Survey). With both removed, the list is About, Help, Survey; a tap at 2
                    // shifts to 3 and then to 4 (Survey).
                    int pos = i;
                    if (!values.contains(getString(R.string.send_feedback)) && pos >= 2) pos++;
                    if (!values.contains(getString(R.string.label_tell_others))
                            && !values.contains(getString(R.string.label_tell_others_hm)) && pos >= 3) pos++;
                    // Only shifted positions 0 to 4 run an action; any higher value only closes
                    // the dialog.
                    switch (pos) {
                        case 0:
                            ((BaseActivity)getActivity()).getMenuHelper().showAbout();
                            dismiss();
                            break;
                        case 1:
                            ((BaseActivity)getActivity()).getMenuHelper().showHelp();
                            dismiss();
                            break;
                        case 2:
                            ((BaseActivity) getActivity()).getMenuHelper().sendFeedback();
                            dismiss();
                            break;
                        case 3:
                            ((BaseActivity) getActivity()).getMenuHelper().showTellOthers();
                            dismiss();
                            break;
                        case 4:
                            ((BaseActivity)getActivity()).getMenuHelper().showPrintSuccess();
                            dismiss();
                            break;
                        default:
                            dismiss();
                            break;
                    }
                }
            }

        });

        return rootView;
    }

}
