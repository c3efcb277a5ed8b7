/*
 * Stores render option values as strings in a private SharedPreferences file named render_options_
 * plus optionsName, so each name keeps a separate set. attach must be called before getValue or
 * saveOption because the context is not parceled. Only optionsName crosses a Parcel, so a rebuilt
 * instance needs attach again.
 */
package com.torrofen.printhand.printjob;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.printhand.rendering.options.Option;
import com.torrofen.printhand.rendering.options.OptionStore;

public class PreferenceRenderOptions implements OptionStore {

    /**
     * Namespace for render option keys
     */
    private String optionsName;
    private Context context;

    public PreferenceRenderOptions(String optionsName) {
        this.optionsName = optionsName;
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public String getValue(Option option) {
        // Returns null for a key that was never saved.
        return context.getSharedPreferences("render_options_" + optionsName, Context.MODE_PRIVATE).getString(option.getKey(), null);
    }

    @Override
    public void saveOption(Option option) {
        // commit writes synchronously, so the value is on disk when the method returns.
        context.getSharedPreferences("render_options_" + optionsName, Context.MODE_PRIVATE)
                .edit()
                .putString(option.getKey(), option.getValue())
                .commit();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(optionsName);
    }

    protected PreferenceRenderOptions(Parcel in) {
        // The context stays null here until attach is called.
        this.optionsName = in.readString();
    }

    public static final Parcelable.Creator<PreferenceRenderOptions> CREATOR = new Parcelable.Creator<PreferenceRenderOptions>() {
        @Override
        public PreferenceRenderOptions createFromParcel(Parcel source) {
            return new PreferenceRenderOptions(source);
        }

        @Override
        public PreferenceRenderOptions[] newArray(int size) {
            return new PreferenceRenderOptions[size];
        }
    };
}
