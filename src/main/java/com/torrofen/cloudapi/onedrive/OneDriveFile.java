/*
 * OneDrive entry that adds the service's item id to the base name, path and type, and carries that
 * id through equality checks and Parcel transport.
 */
package com.torrofen.cloudapi.onedrive;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrofen.cloudapi.CloudFile;

public class OneDriveFile extends CloudFile {

	/**
	 * Null for the root folder built by OneDriveService.getRoot.
	 */
	private String itemId;

	public OneDriveFile(String name, String path, OneDriveFile.Type type, String itemId) {
		super(name, path, type);
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof OneDriveFile)) {
			return false;
		}
		OneDriveFile file = (OneDriveFile) o;
		// Equal only when the base fields match and the item ids match, with two nulls counting as
		// equal.
		return super.equals(o) && (itemId == null ? file.itemId == null : itemId.equals(file.itemId));
	}
	
	// Parcelable implementation

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the superclass fields; the Parcel constructor must read them back in this
		// same order.
		dest.writeString(itemId);
	}
	
	/**
	 * Parcelable needs this to rebuild instances; it delegates to the protected Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<OneDriveFile> CREATOR = new Parcelable.Creator<OneDriveFile>() {

		@Override
		public OneDriveFile createFromParcel(Parcel source) {
			return new OneDriveFile(source);
		}

		@Override
		public OneDriveFile[] newArray(int size) {
			return new OneDriveFile[size];
		}

	};
	
	protected OneDriveFile(Parcel in) {
		super(in);
		itemId = in.readString();
	}

}
