// Stand-in for the OneCloud service SDK, which no registry serves: a file another cloud app hands over, carried as a parcel (name, MIME type, size and where its content is).
package com.onecloud.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class CloudFile2 implements Parcelable {

	private final String fileName;
	private final String mimeType;
	private final long size;
	private final String location;

	public CloudFile2(String fileName, String mimeType, long size, String location) {
		this.fileName = fileName;
		this.mimeType = mimeType;
		this.size = size;
		this.location = location;
	}

	protected CloudFile2(Parcel in) {
		fileName = in.readString();
		mimeType = in.readString();
		size = in.readLong();
		location = in.readString();
	}

	public String getFileName() {
		return fileName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public long getSize() {
		return size;
	}

	/**
	 * The content: a local path or a URL.
	 */
	public InputStream openStream() throws IOException {
		if (location.startsWith("/")) {
			return new FileInputStream(location);
		}
		return new URL(location).openStream();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(fileName);
		dest.writeString(mimeType);
		dest.writeLong(size);
		dest.writeString(location);
	}

	public static final Parcelable.Creator<CloudFile2> CREATOR = new Parcelable.Creator<CloudFile2>() {
		public CloudFile2 createFromParcel(Parcel in) {
			return new CloudFile2(in);
		}

		public CloudFile2[] newArray(int size) {
			return new CloudFile2[size];
		}
	};
}
