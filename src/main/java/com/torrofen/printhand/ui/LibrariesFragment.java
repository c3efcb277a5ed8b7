/*
 * Builds the list of components shown on a library settings screen and hands it to a
 * LibrariesAdapter. onActivityCreated adds entries in a fixed order: the render library, extra
 * fonts, each driver pack, then each SANE library. Each group is added only when its
 * DeviceAvailability check passes. Sizes come from integer resources looked up by name through
 * loadSizeKb and switch to megabytes above 1024 kB. Driver pack names come from string resources
 * found by reflection, falling back to the raw pack key.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.services.DeviceAvailability;
import com.torrofen.printhand.ui.widget.LibrariesAdapter;
import com.torrofen.printhand.ui.widget.LibraryInfo;
import com.torrofen.printservice.core.backends.SaneLib;
import com.google.android.collect.Lists;
import com.happy2print.premium.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

public class LibrariesFragment extends SettingsDetailsFragment {

    private ListView listView;
    /**
     * Rebuilt on every onActivityCreated; the order items are added here is the order the list
     * shows.
     */
    List<LibraryInfo> libraryItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_details_libraries, container, false);
        // The root of this layout is itself the ListView, so the inflated view is cast directly.
        listView = (ListView) view;
        return view;
    }

    /**
     * Reads a size stored as an integer resource named size_<key>, or size_<key>_<additionalKey>
     * when additionalKey is non-empty, and divides it by 1024. For key extra_fonts with a null
     * additionalKey the name is size_extra_fonts, and a stored 2048 gives 2.0. A missing resource
     * makes getIdentifier return 0, so getInteger throws, the exception is caught and the method
     * returns 0.
     */
    private double loadSizeKb(String key, String additionalKey) {
        StringBuilder keyBuilder = new StringBuilder();
        keyBuilder.append("size_") // NON-NLS
                .append(key);
        if (additionalKey != null && !additionalKey.equals("")) {
            keyBuilder.append("_") // NON-NLS
                    .append(additionalKey);
        }

        double size = 0;
        try {
            int integerId = getResources().getIdentifier(keyBuilder.toString(), "integer", getActivity().getPackageName());
            size = (double) getResources().getInteger(integerId);
            size = size / 1024; // in kB
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        libraryItems = Lists.newArrayList();
        if (DeviceAvailability.hasFilePermission()) {
            String versionKey = PrintHand.getPackAbi(PrintHand.getContext(), true, false);
            double size = loadSizeKb("k2render", versionKey);
            boolean hasMb = false;
            // Sizes above 1024 kB are shown in megabytes: 3072 kB becomes 3.0 with hasMb set.
            // Exactly 1024 stays in kB because the test is strict.
            if (size > 1024) {
                hasMb = true;
                size = size / 1024;
            }
            String key = "lib_k2render" + "|" + "1.24" + "|" + "libk2renderJNI.so";
            libraryItems.add(new LibraryInfo(key, getString(R.string.settings_button_library_render), size, hasMb, true, getActivity()));
        }

        if (DeviceAvailability.hasStoragePermission()) {
            double extraFontsSize = loadSizeKb("extra_fonts", null);
            boolean hasMb = false;
            if (extraFontsSize > 1024) {
                hasMb = true;
                extraFontsSize = extraFontsSize / 1024;
            }
            String extraFontsKey = "lib_extra_fonts" + "|" + "1.0.1";
            libraryItems.add(new LibraryInfo(extraFontsKey, getString(R.string.settings_button_library_fonts), extraFontsSize, hasMb, false, getActivity()));
        }

        if (DeviceAvailability.canUseAnyPrinterSource()) {
            for (String libInfo : PrintHand.printersManager.getDriverPacks()) {
                // Each pack string must hold at least one '|' and an underscore in its first
                // field. For lib_abc|x|y, libFileName is lib_abc|x, which is everything before the
                // last '|', and libKey is abc, the part after the first underscore of the first
                // field.
                String libFileName = libInfo.substring(0, libInfo.lastIndexOf("|")),
                        libKey = libInfo.split("\\|")[0].split("_")[1];
                String additionalKey = PrintHand.getPackAbi(PrintHand.getContext(), false, true);
                double size = loadSizeKb(libKey, additionalKey);
                boolean hasMb = false;
                if (size > 1024) {
                    hasMb = true;
                    size = size / 1024;
                }

                // The bare key is the label unless the reflection below finds a matching string;
                // when R.string has no such field, the exception is caught and this fallback
                // stays.
                String name = libKey;
                try {
                    // Looks up the library's display name by resource field name
                    Class<?> clazz = R.string.class;
                    Field field = clazz.getField("settings_button_library_" + libKey);
                    int resId = field.getInt(null);
                    name = getResources().getString(resId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                libraryItems.add(new LibraryInfo(libFileName, name, size, hasMb, true, getActivity()));
            }
        }

        if (DeviceAvailability.canUsePrinterState()) {
            try {
                // An IOException here drops every SANE entry, but items already added above are
                // kept and the adapter is still set.
                List<SaneLib> loadedLibs = SaneLib.loadAllLibs(getActivity());
                for (SaneLib lib : loadedLibs) {
                    // lib.getLibName() supplies both the second key field and the label's format
                    // argument.
                    String itemInfo = "SANE" + "|" + lib.getLibName() + "|" + lib.getKey() + "|" + lib.getDriverId();
                    // Basic libraries get the scan-library label and all others the scan-driver
                    // label. Their reported size is passed as is and never converted to megabytes.
                    String resourceFormat = getResources().getString(lib.isBasic() ? R.string.label_scan_library : R.string.label_scan_driver);
                    libraryItems.add(new LibraryInfo(itemInfo, String.format(resourceFormat, lib.getLibName()), lib.getSize(), false, true, getActivity()));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // This runs even when every group was skipped, leaving the list with an empty adapter.
        LibrariesAdapter adapter = new LibrariesAdapter((BaseActivity) getActivity(), libraryItems);
        listView.setAdapter(adapter);
    }

}
