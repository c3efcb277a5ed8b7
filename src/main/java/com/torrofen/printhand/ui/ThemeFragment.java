/*
 * Lets the user pick an app theme from the names in the themes string array, with the current one
 * checked. Tapping a different theme saves its index under the theme preference, updates the
 * global theme fields in PrintHand and finishes the activity. Outside custom builds it then starts
 * ActivityMain with the recreate action; custom builds only show a toast.
 */
package com.torrofen.printhand.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ColoredParameterValueView;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

public class ThemeFragment extends SettingsDetailsFragment {

    private ListView listView;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the root's XML are not applied here.
        listView = (ListView) inflater.inflate(R.layout.fragment_settings_details_theme, null);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Application application = getActivity().getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(application);
        ThemeAdapter themeAdapter = new ThemeAdapter(application, getResources().getStringArray(R.array.themes), PrintHand.currentTheme);
        listView.setAdapter(themeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the theme already active does nothing, so no restart happens.
                if (position != PrintHand.currentTheme) {
                    applyTheme(position);
                }
            }
        });
    }

    private void applyTheme(int position) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("theme", position);
        // commit writes synchronously, so the new index is stored before the activity is finished
        // and restarted.
        editor.commit();

        PrintHand.currentTheme = position;
        // Index 1 is the only dark theme; every other index sets darkTheme to false.
        PrintHand.darkTheme = (position == 1);

        // The current activity is finished in both branches; only non-custom builds start a fresh
        // ActivityMain.
        getActivity().finish();
        if (VendorChecks.isCustomBuild()) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_theme_changed, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getActivity(), ActivityMain.class);
            intent.setAction("recreate"); // NON-NLS
            startActivity(intent);
        }
    }

    public class ThemeAdapter extends BaseAdapter {

        private Context context;
        private String[] items;
        private String selectedItem;

        /**
         * index must be a valid position in items. The selection is kept by name, so the check
         * mark follows string equality, and another item with the same name would also show as
         * checked.
         */
        public ThemeAdapter(Context context, String[] items, int index) {
            this.context = context;
            this.items = items;
            this.selectedItem = items[index];
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String item = items[position];
            View view;
            // A new row view is built only when none is recycled; a recycled one is cast back and
            // reset with this row's name and checked state.
            if (convertView == null) {
                view = new ColoredParameterValueView(context, item,
                        item.equals(selectedItem));
            } else {
                ColoredParameterValueView tempView = (ColoredParameterValueView) convertView;
                tempView.setName(item);
                tempView.setChecked(item.equals(selectedItem));
                view = tempView;
            }
            return view;
        }
    }

}
