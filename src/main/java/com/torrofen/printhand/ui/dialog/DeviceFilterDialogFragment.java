/*
 * Lets the user pick a storage volume and a file filter. On OK, the FilesFragment with the given
 * id browses the chosen volume's path with that filter. onCreateDialog fills two radio groups, one
 * button per volume and one per entry of the file_filters array. Each button is tagged with its
 * index so the OK handler can map the checked button back to its list. The starting checks come
 * from the device name and filter index in the arguments, and OK browses only when both groups
 * have a selection.
 */
package com.torrofen.printhand.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.torrofen.printhand.ui.BaseActivity;
import com.torrofen.printhand.ui.FilesFragment;
import com.torrofen.printhand.util.DeviceUtils;
import com.torrofen.printhand.util.PrintUtils;
import com.torrofen.printhand.util.Volume;
import com.happy2print.premium.R;

import java.util.ArrayList;

/**
 * Dialog that allows to select device and file type 
 */
public class DeviceFilterDialogFragment extends android.support.v4.app.DialogFragment {

    private View rootView;

    public static DeviceFilterDialogFragment newInstance(int parentId, String device, int filter) {
        DeviceFilterDialogFragment fragment = new DeviceFilterDialogFragment();
        Bundle args = new Bundle();
        args.putInt("parent_id", parentId);
        args.putString("device", device);
        args.putInt("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BaseActivity activity = (BaseActivity) getActivity();

        rootView = activity.getLayoutInflater().inflate(R.layout.dialog_fragment_device_and_filter, null);
        String deviceName = getArguments().getString("device");
        int filterIndex = getArguments().getInt("filter");


        final ArrayList<Volume> volumes = PrintUtils.getVolumes(activity);
        final RadioGroup devicesRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_devices);
        for (int i=0, l=volumes.size(); i<l; i++) {
            RadioButton radioButton = createRadioButton(activity);
            String name = volumes.get(i).name;
            radioButton.setText(name);
            radioButton.setTag(i);
            devicesRadioGroup.addView(radioButton);
            // If no volume name matches the device argument, no device is checked, and OK then
            // only closes the dialog.
            if (deviceName.equals(name)) {
                radioButton.setChecked(true);
            }
        }

        String[] filterValueList = activity.getResources().getStringArray(R.array.file_filters);
        final RadioGroup filtersRadioGroup = (RadioGroup) rootView.findViewById(R.id.radio_group_filters);
        for (int i=0, l=filterValueList.length; i<l; i++) {
            RadioButton radioButton = createRadioButton(activity);
            radioButton.setText(filterValueList[i]);
            radioButton.setTag(i);
            filtersRadioGroup.addView(radioButton);
            // An out-of-range filter index leaves no filter checked, so OK then skips browsing.
            if (i == filterIndex) {
                radioButton.setChecked(true);
            }
        }

        return new AlertDialog.Builder(activity)
            .setTitle(getResources().getString(R.string.dialog_choose_title))
            .setView(rootView)
            .setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // -1 means nothing is selected; otherwise the value is the loop index stored
                    // as the button's Integer tag.
                    int selectedDevice = -1;

                    int checked = devicesRadioGroup.getCheckedRadioButtonId();
                    if (checked != View.NO_ID) {
                        RadioButton radioButton = (RadioButton) devicesRadioGroup.findViewById(checked);
                        selectedDevice = (Integer) radioButton.getTag();
                    }

                    // Browsing needs both a device and a filter; if either is missing, the dialog
                    // just closes.
                    if (selectedDevice >= 0) {
                        Volume volume = volumes.get(selectedDevice);
                        int selectedFilter = -1;
                        checked = filtersRadioGroup.getCheckedRadioButtonId();
                        if (checked != View.NO_ID) {
                            RadioButton radioButton = (RadioButton) filtersRadioGroup.findViewById(checked);
                            selectedFilter = (Integer) radioButton.getTag();
                        }

                        if (selectedFilter >= 0) {
                            FilesFragment filesFragment = (FilesFragment) getFragmentManager().findFragmentById(getArguments().getInt("parent_id"));
                            // Browsing always starts at the root path of the chosen volume.
                            filesFragment.browse(volume, volume.getPath(), selectedFilter, null);
                        }
                    }

                    // cancel, unlike dismiss, also runs any cancel listener before the dialog
                    // closes.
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
        // Before Honeycomb the buttons take their default style from the dialogRadioButton theme
        // attribute; on later versions the platform's default radio button style is used.
        return DeviceUtils.isHoneycombOrLater() ? new RadioButton(activity, null) : new RadioButton(activity, null, R.attr.dialogRadioButton);
    }

}
