/*
 * Shows a checklist of on/off options that are stored in the default shared preferences. The items
 * are assembled in onActivityCreated, and two of them are left out in restricted mode or
 * restricted builds. Each check mark is loaded from its preference, using the item's own default,
 * and all of them are written back in onStop.
 */
package com.torrofen.printhand.ui;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.SettingItem;
import com.torrofen.printhand.ui.widget.SettingsItemAdapter;
import com.torrofen.printhand.util.VendorChecks;
import com.google.android.collect.Lists;
import com.happy2print.premium.R;

import java.util.ArrayList;

public class DialogSettingsFragment extends SettingsDetailsFragment {

    private View rootView;
    private ListView listView;
    private ArrayList<SettingItem> settingItems;
    private SharedPreferences prefs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_settings_details_dialogs, null);
        // The inflated layout's root is the ListView itself.
        listView = (ListView) rootView;
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        settingItems = Lists.newArrayList();

        settingItems.add(new SettingItem(getString(R.string.settings_keep_screen_on), "keep_sreen_on", true));
        // Both the print-result and welcome dialog options are hidden in restricted mode or a
        // restricted build, and the welcome option also depends on the vendor check.
        if (!PrintHand.restrictedMode && !VendorChecks.isRestrictedBuild()) {
            settingItems.add(new SettingItem(getString(R.string.settings_print_result_dialog), "dontshowprintsuccess", false));
            if (!VendorChecks.hidesWelcomeDialog()) {
                settingItems.add(new SettingItem(getString(R.string.settings_welcome_screen_dialog), "DontAskSetupPrinter", false));
            }
        }

        settingItems.add(new SettingItem(getString(R.string.settings_turn_wifi_dialog), "dont_show_ethernet_check_dialog", false));

        SettingsItemAdapter adapter = new SettingsItemAdapter(getActivity(), settingItems);
        listView.setAdapter(adapter);

        // List position i matches settingItems index i, so the order of the items is also the
        // order of their keys.
        for (int i = 0; i < settingItems.size(); i++) {
            listView.setItemChecked(i, prefs.getBoolean(settingItems.get(i).getKey(), settingItems.get(i).getDefaultValue()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // All the items are written together with a synchronous commit each time the screen stops.
        Editor editor = prefs.edit();
        for (int i = 0; i < settingItems.size(); i++) {
            editor.putBoolean(settingItems.get(i).getKey(), listView.getCheckedItemPositions().valueAt(i));
        }
        editor.commit();
    }
}
