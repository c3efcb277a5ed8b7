/*
 * A selectable setting keyed by a string. It holds parallel lists of stored values and label
 * resource ids, plus a selected index where -1 means nothing is selected. Labels are resolved
 * through the context. The Parcel constructor leaves that context null until setContext is called.
 * The shown subclasses pass their shared static lists in and supply the CREATOR that Parcel reads
 * need.
 */
package com.torrofen.printhand.rendering.options;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class Option implements Parcelable {

    private Context context;
    private String key;
    private int titleRes;
    private int selectedIndex = -1;
    private List<String> values;
    private List<Integer> labelResIds;

    public Option() {}

    protected Option(Context context, String key, int titleRes, List<String> values, List<Integer> labelResIds) {
        // Keeps the application context rather than the one passed in. setContext, by contrast,
        // stores whatever it is given.
        this.context = context.getApplicationContext();
        this.key = key;
        this.titleRes = titleRes;
        this.values = values;
        this.labelResIds = labelResIds;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void selectValue(String value) {
        // indexOf yields -1 for an unknown value, leaving the option unselected, so getValue then
        // returns null.
        selectedIndex = values.indexOf(value);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return context.getString(titleRes);
    }

    public String getValue() {
        return selectedIndex != -1 ? values.get(selectedIndex) : null;
    }

    public String getSelectedLabel() {
        // Reads the label at the same index as the value, so values and labelResIds must keep the
        // same length and order.
        return selectedIndex != -1 ? context.getString(labelResIds.get(selectedIndex)) : null;
    }

    public List<String> getValues() {
        return values;
    }

    public String getLabelAt(int index) {
        return context.getString(labelResIds.get(index));
    }

    public String getValueAt(int index) {
        return values.get(index);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(titleRes);
        dest.writeInt(selectedIndex);
        dest.writeStringList(values);
        dest.writeList(labelResIds);
    }

    protected Option(Parcel in) {
        this.key = in.readString();
        this.titleRes = in.readInt();
        this.selectedIndex = in.readInt();

        // Unparceled lists are new lists, not the subclass's shared static ones.
        this.values = in.createStringArrayList();
        this.labelResIds = new ArrayList<>();
        in.readList(labelResIds, Integer.class.getClassLoader());
    }
}
