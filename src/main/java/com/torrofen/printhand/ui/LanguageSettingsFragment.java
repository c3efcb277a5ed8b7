/*
 * Lists the language codes from R.array.languages, each shown by its own native name, and checks
 * the entry that matches the current configuration locale. Tapping an entry stores its code under
 * "locale", applies it through PrintHand.setLocale and finishes the activity. After that, either a
 * toast asks for a manual restart or ActivityMain is started with the "recreate" action.
 */
package com.torrofen.printhand.ui;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.ui.widget.ColoredParameterValueView;
import com.torrofen.printhand.util.VendorChecks;
import com.happy2print.premium.R;

import java.util.Locale;

public class LanguageSettingsFragment extends SettingsDetailsFragment {

    private ListView listView;
    private LanguageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = (ListView) inflater.inflate(R.layout.fragment_settings_details_language, null);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Application hostApplication = getActivity().getApplication();
        String[] values = getResources().getStringArray(R.array.languages);
        // The adapter is given the current configuration locale, which it uses to mark the active
        // entry.
        adapter = new LanguageAdapter(hostApplication, values, getResources().getConfiguration().locale);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                applyLanguage(adapter.getLanguageAt(position));
            }
        });
    }

    private void applyLanguage(String code) {
        // The choice is saved with commit, so it is already on disk before the activity is
        // finished.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                .putString("locale", code).commit();

        PrintHand.setLocale(code);

        getActivity().finish();

        // On builds that need a manual restart, only a toast is shown and nothing is relaunched.
        if (VendorChecks.needsManualRestart()) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.toast_settings_language_changed, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(getActivity(), ActivityMain.class);
            intent.setAction("recreate");
            startActivity(intent);
        }
    }

    /**
     * Turns each code into a display name and a checked state, comparing it against the locale
     * captured when the adapter was built.
     */
    public class LanguageAdapter extends BaseAdapter {

        private Context context;
        private String[] languages;
        private Locale locale;

        @Override
        public Object getItem(int position) {
            return getLanguageAt(position);
        }

        public LanguageAdapter(Context context, String[] languages, Locale locale) {
            this.context = context;
            this.languages = languages;
            this.locale = locale;
        }

        @Override
        public int getCount() {
            return languages.length;
        }

        public String getLanguageAt(int position) {
            return languages[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String code = languages[position];
            Locale lang;
            // Codes starting with "zh" and ending in "TW" map to the traditional Chinese locale.
            // Any other code is used whole as a language, so "de" becomes a Locale with language
            // "de".
            if (code.startsWith("zh") && code.endsWith("TW")) {
                lang = Locale.TRADITIONAL_CHINESE;
            } else {
                lang = new Locale(code);
            }
            // The name is rendered in the language itself, so "de" shows its German name rather
            // than the current UI language's name.
            String name = lang.getDisplayLanguage(lang);
            // Because both Chinese entries would share one language name, a fixed suffix is added
            // to the TW variant and a different one to every other zh code.
            if (code.startsWith("zh")) {
                if (code.endsWith("TW")) {
                    name = name + "(\u7e41\u9ad4)";
                } else {
                    name = name + "(\u7b80\u4f53)";
                }
            }

            boolean activated = false;
            // With zh_TW current, only the TW entry is checked. With any other zh locale, such as
            // zh_CN, only non-TW zh entries are checked.
            if (code.startsWith("zh")) {
                if (locale.equals(Locale.TRADITIONAL_CHINESE)) {
                    activated = code.endsWith("TW");
                } else {
                    activated = locale.getLanguage().equals("zh") && !code.endsWith("TW");
                }
            } else {
                // Other codes compare only the language part, so "en" is checked under an en_GB
                // locale.
                activated = lang.getLanguage().equals(locale.getLanguage());
            }

            ColoredParameterValueView view;
            // Recycled rows are updated in place, and a new view is only built when there is none
            // to reuse.
            if (convertView == null) {
                view = new ColoredParameterValueView(context, name, activated);
            } else {
                view = (ColoredParameterValueView) convertView;
                view.setName(name);
                view.setChecked(activated);
            }

            return view;
        }
    }
}
