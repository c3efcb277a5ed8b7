/*
 * Shows the settings categories as a column of dashboard buttons and opens the one the user picks.
 * onActivityCreated builds the category list once from two settings sources and then fills the
 * layout. A button click goes through selectCategory, which either swaps a details fragment on the
 * same screen (dual pane) or starts a separate activity. The selected id and name are saved to the
 * instance state bundle and read back in onCreateView. populateCategories uses both categories and
 * categoryViews, so it is meant to run after onActivityCreated has set them.
 */
package com.torrofen.printhand.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.torrofen.CrashReporter;
import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.phone.ActivitySettingsAdvancedDetails;
import com.torrofen.printhand.ui.widget.DashboardButton;
import com.torrofen.printhand.util.ListFactory;
import com.torrofen.printhandutils.settings.ISettingsManager;
import com.torrofen.printservice.PrintersManager;
import com.happy2print.premium.R;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment {

    /**
     * Selected category id; restored from saved state, defaulted to the first category in dual
     * pane, and overwritten by every selectCategory call.
     */
    private String categoryId;
    private String categoryName;
    /**
     * Built only when null, so a retained instance whose view is recreated keeps its earlier list.
     */
    private List<ISettingsManager.SettingGroup> categories;
    private ArrayList<DashboardButton> categoryViews;

    /**
     * True when the activity has a visible view with id details; decides whether a selection fills
     * that pane or opens a new activity.
     */
    private boolean dualPane;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container nothing is inflated and rootView stays null, which the later
        // rootView checks rely on.
        if (container == null) {
            return null;
        }

        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString("curCategoryID");
            categoryName = savedInstanceState.getString("curCategoryName");
        }

        rootView = inflater.inflate(R.layout.fragment_settings_details_advanced_dashboard, container, false);
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds every button after a configuration change; checked states come back from
        // categoryId.
        if (rootView != null) {
            populateCategories();
        }
    }

    private void populateCategories() {
        LinearLayout categoriesHolder = (LinearLayout) rootView.findViewById(R.id.categories_holder);
        // Clearing both the list and the holder keeps categoryViews matching the buttons on
        // screen, so repeated calls never duplicate buttons.
        categoryViews.clear();
        categoriesHolder.removeAllViews();

        for (ISettingsManager.SettingGroup category : categories) {
            try {
                DashboardButton categoryButton = new DashboardButton(getActivity(),
                        0, category.getName(), "printer_dashboard");
                categoryButton.setTag(category);
                categoriesHolder.addView(categoryButton);
                categoryViews.add(categoryButton);
                categoryButton.setOnClickListener(categoryClickListener);
                // Only the button whose group id equals categoryId is checked; with a null
                // categoryId none is.
                categoryButton.setChecked(category.getId().equals(categoryId));
            } catch (Exception ex) {
                // A category that fails to build is reported and skipped, so the remaining buttons
                // still appear.
                CrashReporter.report(ex);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (categories == null) {
            categories = new ArrayList<>();

            // Printer configuration groups are added first, then app settings groups below; a
            // group is kept only if one of its settings is not hidden, so a group whose three
            // settings are all hidden gets no button.
            for (ISettingsManager.SettingGroup category : PrintersManager.getConfig().getGroups()) {
                ISettingsManager settingsManager = PrintersManager.getConfig();
                for (ISettingsManager.Setting setting : settingsManager.getSettingsByGroup(category.getId())) {
                    if (!setting.isHidden()) {
                        // category has at least 1 visible setting
                        categories.add(category);
                        break;
                    }
                }
            }

            for (ISettingsManager.SettingGroup category : PrintHand.getSettingsManager().getGroups()) {
                ISettingsManager settingsManager = PrintHand.getSettingsManager();
                for (ISettingsManager.Setting setting : settingsManager.getSettingsByGroup(category.getId())) {
                    if (!setting.isHidden()) {
                        // category has at least 1 visible setting
                        categories.add(category);
                        break;
                    }
                }
            }

            categoryViews = ListFactory.newArrayList();
        }

        if (rootView != null) {
            populateCategories();
        }

        View detailsFrame = getActivity().findViewById(R.id.details);
        // The details view must both exist and be visible; an inflated but hidden details view
        // still means single pane.
        dualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;

        if (dualPane && categories != null && categories.size() > 0) {
            // With no saved selection the first category is chosen, so the details pane opens with
            // content.
            if (categoryId == null) {
                categoryId = categories.get(0).getId();
                categoryName = categories.get(0).getName();
            }
            if (rootView != null) {
                selectCategory(categoryId, categoryName);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("curCategoryID", categoryId);
        outState.putString("curCategoryName", categoryName);
    }

    private View.OnClickListener categoryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set to the SettingGroup in populateCategories, which is why this cast
            // holds.
            ISettingsManager.SettingGroup category = (ISettingsManager.SettingGroup) v.getTag();

            selectCategory(category.getId(), category.getName());
        }
    };

    void selectCategory(String id, String name) {
        if (dualPane) {
            for (DashboardButton categoryView : categoryViews) {
                ISettingsManager.SettingGroup category = (ISettingsManager.SettingGroup) categoryView.getTag();
                categoryView.setChecked(category.getId().equals(id));
            }
            AdvancedSettingsFragment fragment = (AdvancedSettingsFragment)
                    getFragmentManager().findFragmentById(R.id.advanced_settings_details2);
            // A new details fragment replaces the old one only when none exists or it shows
            // another category; an existing one with the same id or a null id is kept, avoiding a
            // reload.
            if (fragment == null || (fragment.getCategoryId() != null
                    && !fragment.getCategoryId().equals(id))) {
                fragment = AdvancedSettingsFragment.newInstance(id);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.replace(R.id.advanced_settings_details2, fragment);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                ft.commit();
            }
        } else {
            // Single pane passes the choice to the details activity as the categoryID and
            // categoryName extras.
            Intent intent = new Intent();
            intent.setClass(getActivity(), ActivitySettingsAdvancedDetails.class);
            intent.putExtra("categoryID", id);
            intent.putExtra("categoryName", name);
            startActivity(intent);
        }

        // Stored in both modes so saved state and later rebuilt buttons reflect the last pick.
        categoryId = id;
        categoryName = name;
    }
}
