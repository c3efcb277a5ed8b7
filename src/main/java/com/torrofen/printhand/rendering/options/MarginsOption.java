/*
 * A yes/no option for showing printable-area margins, stored under "show_pr_area_margins", the key
 * OptionFactory maps to this class. Its values pair by index with label ids. "no" is index 0, so
 * it is the default when no value has been saved.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;

import com.torrofen.printhand.rendering.ResourceIds.StringIds;

import java.util.ArrayList;
import java.util.List;

public class MarginsOption extends Option {

    /**
     * Filled once in the static block and shared by every instance. A new value needs a label id
     * added at the same position.
     */
    private static final List<String> values3 = new ArrayList<>();
    private static final List<Integer> labelResIds3 = new ArrayList<>();

    static {
        values3.add("no");
        labelResIds3.add(StringIds.option_show_printable_area_margins_no);

        values3.add("yes");
        labelResIds3.add(StringIds.option_show_printable_area_margins_yes);
    }

    public MarginsOption(Context context) {
        super(context, "show_pr_area_margins", StringIds.option_show_printable_area_margins, values3, labelResIds3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }


    /**
     * Lets Page's Parcel list read rebuild this subclass by delegating to the Parcel constructor.
     */
    public static final Creator<MarginsOption> CREATOR = new Creator<MarginsOption>() {

        @Override
        public MarginsOption createFromParcel(Parcel source) {
            return new MarginsOption(source);
        }

        @Override
        public MarginsOption[] newArray(int size) {
            return new MarginsOption[size];
        }
    };

    protected MarginsOption(Parcel in) {
        super(in);
    }
}
