/*
 * Hosts the advanced settings screen in two modes, chosen by whether a "categoryID" argument is
 * present. Without it the view is a container into which a child categories fragment is placed.
 * With it the view lists the visible settings of one category; tapping a row opens a dialog that
 * edits the setting in place, either as a pick list for booleans and string enums or as a text
 * field for other types. Every accepted change calls notifyDataSetChanged on the row adapter, so
 * the list redraws the current value and marks values that differ from their default.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ParameterValueView;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printservice.PrintersManager;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The advanced settings pane: without a category it holds the categories list; with a
 * "categoryID" argument it lists the non-hidden settings of that category and edits each one
 * through a dialog.
 */
public class AdvancedSettingsFragment extends SettingsDetailsFragment {
	
	public AdvancedSettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a "categoryID" argument this is the details pane of that category.
		if (getArguments() != null && getArguments().getString("categoryID") != null) {
			// The details pane returns early, so it never gets the child categories fragment added
			// below.
			return onCreateDetailsView(inflater, container, savedInstanceState);
		}
		// With no parent container the fragment has nothing to show, so it returns no view.
		if (null == container) {
			return null;
		}
		View layout = inflater.inflate(R.layout.fragment_settings_details_advanced, container, false);
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// After a restore the child fragment manager brings back the categories fragment it
		// already holds, so it is added only on a fresh start; adding it again would stack a
		// second copy.
		if (savedInstanceState == null) {
			android.support.v4.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
			transaction.replace(R.id.advanced_settings_dashboard2, new CategoriesFragment());
			transaction.commit();
		}

		return layout;
	}

    private LayoutInflater inflater;

    /**
     * The category travels as an argument rather than a field so it is still there when the system
     * recreates the fragment; onCreateView checks for that key to pick the details mode.
     */
    public static AdvancedSettingsFragment newInstance(String categoryID) {
        AdvancedSettingsFragment advancedSettings = new AdvancedSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("categoryID", categoryID);
        advancedSettings.setArguments(bundle);
        return advancedSettings;
    }

    private String categoryId;
    private BaseAdapter adapter;

    /**
     * Builds the list for one category and returns it; the row adapter it creates stays in the
     * adapter field so the dialogs and the reset button can refresh the rows later.
     */
    private View onCreateDetailsView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup details = (ViewGroup) inflater.inflate(
                R.layout.fragment_settings_details_advanced_details, container, false);

        final String categoryId = getArguments().getString("categoryID");
        this.categoryId = categoryId;

        // Settings come from the printer configuration first; only when it has none for this
        // group, either null or empty, does the app-wide settings manager supply them.
        Collection<ISettingsManager.Setting> params = PrintersManager.getConfig().getSettingsByGroup(categoryId);
        if (params == null || params.isEmpty()) {
            params = PrintHand.getSettingsManager().getSettingsByGroup(categoryId);
        }

        // Hidden settings are dropped here, so row positions index this filtered list and not the
        // source collection; the click listener below relies on that by looking up
        // parameters.get(i).
        final List<ISettingsManager.Setting> parameters = new ArrayList<ISettingsManager.Setting>();
        for (ISettingsManager.Setting param : params) {
            if (!param.isHidden()) {
                parameters.add(param);
            }
        }

        ListView listView = (ListView) details.findViewById(R.id.parameters_list);
        adapter = new ParameterAdapter(parameters);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                ISettingsManager.Setting param = parameters.get(i);
                showSettingDialog(param);
            }
        });
        listView.setEmptyView(details.findViewById(R.id.parameters_list_empty_message));

        Button resetSettings = (Button) details.findViewById(R.id.reset_settings);
        resetSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group is reset in both stores because the list may have been filled from
                // either one; the adapter refresh then redraws the restored values.
                PrintersManager.getConfig().resetGroup(categoryId);
                PrintHand.getSettingsManager().resetGroup(categoryId);
                adapter.notifyDataSetChanged();
            }
        });

        // Kept for ParameterAdapter.getView, which inflates each new row with it.
        this.inflater = inflater;
        return details;
    }

    /**
     * Opens the editor for one setting. Booleans and string enums get a single-choice list that
     * saves on tap and closes; every other type gets a text field with Cancel and OK buttons.
     */
    private void showSettingDialog(final ISettingsManager.Setting setting) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_advanced_setting, null);
        TextView description = (TextView) dialogView.findViewById(R.id.setting_description);
        description.setText(setting.getDescription());

        if (setting.getType() == ISettingsManager.SettingType.BOOLEAN
                || setting.getType() == ISettingsManager.SettingType.STRING_ENUM) {
            BaseAdapter adapter;
            if (setting.getType() == ISettingsManager.SettingType.BOOLEAN) {
                // The current value is passed so the adapter can show which row is checked; a
                // boolean adapter lists false then true.
                adapter = new BooleanAdapter(getActivity(), (Boolean) setting.getValue());
            } else {
                adapter = new StringEnumAdapter(getActivity(), (List) setting.getOptions(),
                        (String) setting.getValue());
            }

            dialogView.findViewById(R.id.settings_separator).setVisibility(View.VISIBLE);
            ListView settings = (ListView) dialogView.findViewById(R.id.settings_list);
            settings.setVisibility(View.VISIBLE);
            settings.setAdapter(adapter);

            final BaseAdapter listAdapter = adapter;
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(setting.getTitle())
                    .setView(dialogView)
                    .create();

            settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    try {
                        // The tapped row's item is stored as the new value: for booleans row 0
                        // gives false and row 1 gives true, for enums the option string. If
                        // setValue rejects it, a toast is shown and the dialog stays open for
                        // another choice.
                        setting.setValue(listAdapter.getItem(i));
                    } catch (IllegalArgumentException ex) {
                        Toast.makeText(getActivity(),
                                R.string.settings_advanced_toast_parse_error,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Refreshes the outer settings list, not the dialog's own list adapter of the
                    // same name.
                    AdvancedSettingsFragment.this.adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else {
            final EditText editText = (EditText) dialogView.findViewById(R.id.setting_value);
            editText.setVisibility(View.VISIBLE);
            if (setting.getType() == ISettingsManager.SettingType.INTEGER) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            } else if (setting.getType() == ISettingsManager.SettingType.FLOAT) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // The field is pre-filled only when the value differs from the default; otherwise it
            // stays empty and the hint shows the default, so leaving it empty and pressing OK
            // means reset.
            if (!setting.getDefaultValue().equals(setting.getValue())) {
                editText.setText(setting.getValue().toString());
                editText.setSelection(editText.getText().length());
            }
            editText.setHint(setting.getDefaultValue().toString());
            DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface i, int which) {
                    // Empty text resets the setting. Otherwise the text is turned into the type's
                    // value: "12" becomes the Integer 12 for INTEGER and "1.5" the Float 1.5 for
                    // FLOAT. Parse failures throw NumberFormatException, a subclass of
                    // IllegalArgumentException, so they reach the same toast as a rejected string.
                    Object value = editText.getText().toString();
                    if ("".equals(value)) {
                        setting.reset();
                    } else {
                        try {
                            switch (setting.getType()) {
                                case FLOAT:
                                    value = Float.parseFloat((String) value);
                                    break;
                                case INTEGER:
                                    value = Integer.parseInt((String) value);
                                    break;
                                case STRING:
                                    // A STRING must be one or more ASCII letters or digits:
                                    // "abc123" passes, while "abc-1" or a space shows the parse
                                    // error toast and leaves the value unchanged.
                                    if (!((String) value).matches("[a-zA-Z0-9]+")) {
                                        throw new IllegalArgumentException();
                                    }
                                    break;
                                case STRING_ENUM:
                                case BOOLEAN:
                                default:
                                    value = null;
                                    break;
                            }
                            setting.setValue(value);
                        } catch (IllegalArgumentException ex) {
                            Toast.makeText(getActivity(),
                                    R.string.settings_advanced_toast_parse_error,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            };
            new AlertDialog.Builder(getActivity())
                    .setTitle(setting.getTitle())
                    .setView(dialogView)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_ok, ocl)
                    .show();
        }
    }

    public String getCategoryId() {
        return categoryId;
    }

    /**
     * Feeds the enum pick list: one row per option, with the row whose text equals the current
     * value shown as checked.
     */
    public class StringEnumAdapter extends BaseAdapter {

        private Context context;
        private List<String> values;
        private String selectedValue;

        public StringEnumAdapter(Context context, List<String> values, String selectedValue) {
            this.context = context;
            this.values = values;
            this.selectedValue = selectedValue;
        }

        @Override
        public int getCount() {
            return values.size();
        }

        @Override
        public Object getItem(int i) {
            return values.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            String value = values.get(i);
            if (view == null) {
                // A recycled row is updated in place instead of being rebuilt, so both its name
                // and its check mark must be reset for the new position.
                view = new ParameterValueView(context, value, value.equals(selectedValue));
            } else {
                ((ParameterValueView) view).setName(value);
                ((ParameterValueView) view).setChecked(value.equals(selectedValue));
            }
            return view;
        }
    }

    /**
     * Feeds the boolean pick list with exactly two rows, false at position 0 and true at position
     * 1; the row equal to the current value is checked.
     */
    public class BooleanAdapter extends BaseAdapter {

        private Context context;
        private boolean checked;

        public BooleanAdapter(Context context, boolean checked) {
            this.context = context;
            this.checked = checked;
        }

        @Override
        public Object getItem(int i) {
            return i > 0;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            boolean bool = i > 0;
            if (view == null) {
                view = new ParameterValueView(context, Boolean.toString(bool), bool == checked);
            } else {
                ((ParameterValueView) view).setName(Boolean.toString(bool));
                ((ParameterValueView) view).setChecked(bool == checked);
            }
            return view;
        }
    }

    /**
     * Draws one row per visible setting with its title, description and current value.
     */
    class ParameterAdapter extends BaseAdapter {

        List<ISettingsManager.Setting> parameters;

        @Override
        public Object getItem(int position) {
            return getParameter(position);
        }

        public ParameterAdapter(List<ISettingsManager.Setting> parameters) {
            this.parameters = parameters;
        }

        @Override
        public int getCount() {
            return parameters.size();
        }

        public ISettingsManager.Setting getParameter(int position) {
            return parameters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflater.inflate(R.layout.row_parameter_item, viewGroup, false);
                // Background and minimum height are set only when a row is first inflated;
                // recycled rows keep them.
                view.setBackgroundDrawable(getResources().getDrawable(
                        PrintHand.darkTheme
                        ? R.drawable.dashboard_button_bg_dark
                        : R.drawable.dashboard_button_bg
                ));
                view.setMinimumHeight((int) getResources().getDimension(R.dimen.simple_list_item_height));
            }
            ISettingsManager.Setting param = parameters.get(position);
            ((TextView) view.findViewById(R.id.parameter_name)).setText(param.getTitle());
            ((TextView) view.findViewById(R.id.parameter_description)).setText(param.getDescription());
            TextView value = (TextView) view.findViewById(R.id.parameter_value);
            value.setText(param.getValue().toString());
            // The typeface style is 0 for normal and 1 for bold, so a value that differs from its
            // default shows in bold.
            if (param.getValue().equals(param.getDefaultValue())) {
                value.setTypeface(null, 0);
            } else {
                value.setTypeface(null, 1);
            }
            return view;
        }
    }
}
