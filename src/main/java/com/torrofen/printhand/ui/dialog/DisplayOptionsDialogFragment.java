/*
 * Collects contact display options and, on OK, passes them to the ContactsFragment with the given
 * id through applyDisplayOptions. A with-phones checkbox and two radio groups, sort order and
 * display order, are set up from the arguments. A negative sort or display value in the arguments
 * hides that section, and OK then reports -1 for it. Radio buttons carry their array index as a
 * tag, which the OK handler reads back to get the chosen position.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.ContactsFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.happy2print.premium.R;

/**
 * Dialog that allows to select display options
 */
public class DisplayOptionsDialogFragment extends android.support.v4.app.DialogFragment {

    private View rootView;

    public static DisplayOptionsDialogFragment newInstance(int parentId, boolean withPhones, int sortOrder, int displayOrder) {
        DisplayOptionsDialogFragment fragment = new DisplayOptionsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("parent_id", parentId);
        args.putBoolean("with_phones", withPhones);
        args.putInt("sort_order", sortOrder);
        args.putInt("display_order", displayOrder);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        BaseActivity activity = (BaseActivity) getActivity();

        rootView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_display_options, null);
        boolean withPhones = getArguments().getBoolean("with_phones");
        int selectedSortOrder = getArguments().getInt("sort_order");
        int selectedDisplayOrder = getArguments().getInt("display_order");


        final CheckBox checkBoxWithPhones = (CheckBox) rootView.findViewById(R.id.check_box_with_phones);
        checkBoxWithPhones.setText(R.string.label_with_phones);
        checkBoxWithPhones.setChecked(withPhones);
        // On Kindle Fire the with-phones option is hidden, but the checkbox keeps the value from
        // the arguments, and OK still reports that value.
        if (DeviceUtils.isKindleFire()) {
            rootView.findViewById(R.id.textview_with_phones).setVisibility(View.GONE);
            checkBoxWithPhones.setVisibility(View.GONE);
        }

        final RadioGroup sortOrderRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_sort_order);
        // A negative value means this option is left out. For example, sort_order -1 hides both
        // the label and the group.
        if (selectedSortOrder < 0) {
            rootView.findViewById(R.id.textview_sort_order).setVisibility(View.GONE);
            sortOrderRadioGroup.setVisibility(View.GONE);
        } else {
            String[] values = activity.getResources().getStringArray(R.array.sort_order);
            for (int i=0, l=values.length; i<l; i++) {
                RadioButton radioButton = createRadioButton(activity);
                radioButton.setText(values[i]);
                radioButton.setTag(i);
                sortOrderRadioGroup.addView(radioButton);
                // The OK handler reads the tag of the checked button, so a shown section needs an
                // index within the array. An index past the end leaves no button checked.
                radioButton.setChecked((i == selectedSortOrder));
            }
        }

        final RadioGroup displayOrderRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_display_order);
        if (selectedDisplayOrder < 0) {
            rootView.findViewById(R.id.textview_display_order).setVisibility(View.GONE);
            displayOrderRadioGroup.setVisibility(View.GONE);
        } else {
            String[] values = activity.getResources().getStringArray(R.array.display_order);
            for (int i=0, l=values.length; i<l; i++) {
                RadioButton radioButton = createRadioButton(activity);
                radioButton.setText(values[i]);
                radioButton.setTag(i);
                displayOrderRadioGroup.addView(radioButton);
                radioButton.setChecked((i == selectedDisplayOrder));
            }
        }

        return new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.dialog_choose_title))
                .setView(rootView)
                .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each section is tested again from the arguments, not from its
                        // visibility, so what OK reports matches what was shown.
                        ContactsFragment contactsFragment = (ContactsFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
                        boolean withPhones = checkBoxWithPhones.isChecked();
                        // sortOrder is the checked button's index, or -1 when the section was
                        // hidden.
                        int sortOrder;
                        if (getArguments().getInt("sort_order") >= 0) {
                            int checked = sortOrderRadioGroup.getCheckedRadioButtonId();
                            RadioButton radioButton = (RadioButton) sortOrderRadioGroup.findViewById(checked);
                            sortOrder = (Integer) radioButton.getTag();
                        } else {
                            sortOrder = -1;
                        }

                        // Display order follows the same rule: -1 when its section was hidden.
                        int displayOrder = -1;
                        if (getArguments().getInt("display_order") >= 0) {
                            int checked = displayOrderRadioGroup.getCheckedRadioButtonId();
                            RadioButton radioButton = (RadioButton) displayOrderRadioGroup.findViewById(checked);
                            displayOrder = (Integer) radioButton.getTag();
                        }

                        contactsFragment.applyDisplayOptions(withPhones, sortOrder, displayOrder);

                        // cancel closes the dialog and also runs any cancel listener.
                        dialog.cancel();
                    }

                })
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }

                })
                .create();
    }

    private RadioButton createRadioButton(BaseActivity activity) {
        // Before Honeycomb the buttons are styled through the dialogRadioButton theme attribute.
        return DeviceUtils.isHoneycombOrLater() ? new RadioButton(activity, null) : new RadioButton(activity, null, R.attr.dialogRadioButton);
    }

}
