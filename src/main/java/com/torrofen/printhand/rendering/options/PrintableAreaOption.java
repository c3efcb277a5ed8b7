/*
 * An option choosing whether a page fits the whole paper or only the printable area, under key
 * "printableArea". Values pair by index with label ids: "fit_paper" is 0 and "fit_printable_area"
 * is 1. A stored "fit_printable_area" therefore selects index 1, and no stored value selects
 * "fit_paper".
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;

import com.torrofen.printhand.rendering.ResourceIds.StringIds;

import java.util.ArrayList;
import java.util.List;

public class PrintableAreaOption extends Option {

    /**
     * Filled once in the static block and shared by every instance. Values and labels must be
     * added in matching pairs.
     */
    private static final List<String> values2 = new ArrayList<>();
    private static final List<Integer> labelResIds2 = new ArrayList<>();

    static {
        values2.add("fit_paper");
        labelResIds2.add(StringIds.option_printable_area_fit_to_paper_size);

        values2.add("fit_printable_area");
        labelResIds2.add(StringIds.option_printable_area_fit_to_printable_area);
    }

    public PrintableAreaOption(Context context) {
        super(context, "printableArea", StringIds.option_printable_area, values2, labelResIds2);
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
     * Required so a Parcel list read can recreate this subclass. It delegates to the protected
     * Parcel constructor.
     */
    public static final Creator<PrintableAreaOption> CREATOR = new Creator<PrintableAreaOption>() {

        @Override
        public PrintableAreaOption createFromParcel(Parcel source) {
            return new PrintableAreaOption(source);
        }

        @Override
        public PrintableAreaOption[] newArray(int size) {
            return new PrintableAreaOption[size];
        }
    };

    protected PrintableAreaOption(Parcel in) {
        super(in);
    }
}
