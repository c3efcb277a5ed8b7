/*
 * Job outcome that crosses process boundaries as three strings: the constant's name, its detail
 * ResultType name, and that type's message. The detail type is stored on the enum constant itself,
 * so it is shared by every holder of that constant until the next setType or parcel read.
 */
package com.torrofen.intentapi;

import android.os.Parcel;
import android.os.Parcelable;

public enum Result implements Parcelable {

	OK, CANCEL, DISCOVER_ERROR, PRINTING_ERROR, SETUP_ERROR, LICENSE_ERROR, RENDERING_ERROR;

	/**
	 * Starts as EMPTY until setType or a parcel read replaces it.
	 */
	private ResultType type = ResultType.EMPTY;
	
	public static final Parcelable.Creator<Result> CREATOR = new Parcelable.Creator<Result>() {
		public Result createFromParcel(Parcel parcel) {
			// Reads in the order writeToParcel writes; valueOf throws IllegalArgumentException if
			// a name is unknown on this side.
			Result result = Result.valueOf(parcel.readString());
			ResultType type = ResultType.valueOf(parcel.readString());
			type.setMessage(parcel.readString());
			result.setType(type);
			return result;
		}

		public Result[] newArray(int size) {
			return new Result[size]; 
		}
	};
	
	public void setType(ResultType type) {
		this.type = type;
	}
	
	public ResultType getType() {
		// OK always reports ResultType.OK, ignoring any stored type.
		switch (this) {
			case OK:
				return ResultType.OK;
			default:
				return this.type;
		}
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name());
		dest.writeString(getType().name());
		dest.writeString(getType().getMessage());
	}

	public void readFromParcel(Parcel source) {
		// The first string is the Result name, skipped because the constant is already chosen;
		// only the type and its message change.
		source.readString();
		ResultType type = ResultType.valueOf(source.readString());
		type.setMessage(source.readString());
		setType(type);
	}
	
}
