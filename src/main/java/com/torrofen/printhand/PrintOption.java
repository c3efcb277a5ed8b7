/*
 * Represents one print setting: a key, a display label, integer-keyed choice strings and the key
 * of the chosen one, and carries them across Parcels. The selection changes only through
 * selectKey, which accepts only keys that exist among the choices. The Parcel layout written by
 * writeToParcel is read back field by field, in the same order, by readFromParcel.
 */
package com.torrofen.printhand;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Comparator;

public class PrintOption implements Parcelable, Comparator {
	
	private String key;
	private String label;
	private SparseArray<String> choices;
	/**
	 * Starts at 0 until selectKey succeeds; if 0 is not a choice key, getSelectedValue returns
	 * null.
	 */
	private int selectedKey;

	public static final Parcelable.Creator<PrintOption> CREATOR = new Parcelable.Creator<PrintOption>() {
		public PrintOption createFromParcel(Parcel in) {
			return new PrintOption(in);
		}
		
		public PrintOption[] newArray(int size) {
			return new PrintOption[size];
		}
	};
	
	public PrintOption(String key, String label, SparseArray<String> choices) {
		this.key = key;
		this.label = label;
		int choicesCount = choices.size();
		// Copies the pairs into a new array so later edits to the caller's array do not change
		// this option.
		this.choices = new SparseArray<String>(choicesCount);
		for (int i = 0; i < choicesCount; i++) {
			int key1 = choices.keyAt(i); 
			this.choices.put(key1, choices.get(key1));
		}
	}

	public PrintOption(Parcel p) {
		// readFromParcel adds into the existing array rather than creating one, so the array must
		// exist before that call.
		choices = new SparseArray<String>();
		readFromParcel(p);
	}
	
	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public String getSelectedValue() {
		return choices.get(selectedKey);
	}

	public int getSelectedKey() {
		return selectedKey;
	}

	public SparseArray<String> getChoices() {
		return choices;
	}

	public void selectKey(int key) {
		if (choices.indexOfKey(key) >= 0) {
			selectedKey = key;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(key);
		dest.writeString(label);
		dest.writeInt(selectedKey);
		dest.writeInt(choices.size());
		int choicesCount = choices.size();
		for (int i = 0; i < choicesCount; i++) {
			int key1 = choices.keyAt(i); 
			dest.writeInt(key1);
			dest.writeString(choices.get(key1));
		}
	}

	public void readFromParcel(Parcel in) {
		key = in.readString();
		label = in.readString();
		selectedKey = in.readInt();
		int choicesCount = in.readInt();
		for (int i = 0; i < choicesCount; i++) {
			choices.put(in.readInt(), in.readString());
		}
	}
	
	@Override
	public int compare(Object object1, Object object2) {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		return ((PrintOption) o).key.equals(key);
	}

}
